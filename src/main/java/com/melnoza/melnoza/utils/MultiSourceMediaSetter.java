package com.melnoza.melnoza.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.CameraActivity;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.dialogs.SelectImageSourceDialog;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.MediaURLAndType;
import com.melnoza.melnoza.models.PictureOrVideoThumnail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ffmpeg.android.Clip;
import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

public class MultiSourceMediaSetter {
	/**
	 * Request codes sent with startActivityForResult and matched in the two result handlers;
	 * ACTIVITY_SELECT_CAMERA_VIDEO is the code the CameraActivity launch uses.
	 */
	public static final int ACTIVITY_SELECT_IMAGE = 0x1000;
	public static final int ACTIVITY_SELECT_CAMERA = 0x1001;
	public static final int ACTIVITY_SELECT_VIDEO = 2;
	public static final int ACTIVITY_SELECT_CAMERA_VIDEO = 123;
    /**
     * Target file of the latest camera start (a .png picture or .mp4 video path), later
     * overwritten by the 'file' extra of a camera-video result. It is static and shared by every
     * caller, so only one capture can be pending at a time.
     */
    private static String capturedMediaPath;


	/**
	 * Bitmap form of result handling. A gallery pick is resolved to a file path and decoded
	 * downsampled, while a camera result uses the bitmap in the 'data' extra. Either way the
	 * bitmap is shown in imageView when one is given, then passed to bitmapAction with the video
	 * flag false.
	 */
	public static void onActivityResult(final Activity act, final ImageView imageView, int requestCode, int resultCode, Intent data, final TAction<PictureOrVideoThumnail> bitmapAction) {
		switch (requestCode) {
		case ACTIVITY_SELECT_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					final Uri selectedImage = data.getData();
					// Asks the content resolver only for the file-system path column of the picked
					// item and reads the first row, so the query must yield a row.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = act.getContentResolver().query(
							selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					final String filePath = cursor.getString(columnIndex);
					cursor.close();
					// Paths ending in .mp4 stop here without any callback; only other files are
					// decoded.
					if(filePath != null && !filePath.endsWith(".mp4")) {
						new ImageLoaderUtils().loadPictureInSampleSize(act, "file://" + filePath, new TAction<Bitmap>() {
							@Override
							public void execute(Bitmap photo) {
								// imageView may be null; the callback still receives the bitmap.
								if(imageView != null)
								    imageView.setImageBitmap(photo);
								bitmapAction.execute(new PictureOrVideoThumnail(photo, false));
							}
						});
					}
				}
			}
			break;
		}
		// Checked after the switch and independent of it; data must be non-null and carry the
		// bitmap under the 'data' extra key.
		if (requestCode == ACTIVITY_SELECT_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bitmap photo = (Bitmap) data.getExtras().get("data");
					if(imageView != null)
					    imageView.setImageBitmap(photo);
					bitmapAction.execute(new PictureOrVideoThumnail(photo, false));
				}
			}
		}
	}

    public static void onActivityResultURL(final Activity act, final ImageView imageView, int requestCode, int resultCode, Intent data, final TAction<MediaURLAndType> imageUrlAction) {
        switch (requestCode) {
	        case ACTIVITY_SELECT_CAMERA_VIDEO:
		        if (data != null && data.getExtras() != null) {
			        // The recorded file's path comes from the 'file' extra of the CameraActivity
			        // result and replaces the one startCameraVideoCapture stored; this branch runs
			        // whatever resultCode is.
			        capturedMediaPath = data.getExtras().getString("file", "");
			        if(!capturedMediaPath.isEmpty()) {
				        // When no thumbnail can be made, no callback fires.
				        final String thumPath = createThumbNailForVideo(capturedMediaPath);
				        if (thumPath != null) {
					        // First argument is the thumbnail URL, second the video URL.
					        imageUrlAction.execute(new MediaURLAndType("file://" + thumPath, "file://" + capturedMediaPath));
				        }
			        }
		        }
				break;
            case ACTIVITY_SELECT_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        final Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = act.getContentResolver().query(
                                selectedImage, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String filePath = cursor.getString(columnIndex);
                        cursor.close();
                        // A null path means the item has no local file. The encoded URI path is
                        // URL-decoded, and each '/0/http' or '/1/http' is shortened to 'http', so
                        // a path like '/0/https%3A…' decodes to '/0/https:…' and becomes
                        // 'https:…'.
                        if (filePath == null) {
                            //Try to download
                            String decodedPath = null;
                            try {
                                decodedPath = URLDecoder.decode(selectedImage.getEncodedPath(), "UTF-8");
                                decodedPath = decodedPath.replaceAll("/0/http", "http");
                                decodedPath = decodedPath.replaceAll("/1/http", "http");
                                // Only a decoded path that now starts with 'http' is copied;
                                // anything else leaves the switch with no callback.
                                if (!decodedPath.startsWith("http")) {
                                    break;
                                }
                                // The bytes are read through the content resolver from the
                                // original URI, not fetched from the decoded URL, which only
                                // decides whether to try.
                                filePath = downloadImage(selectedImage);
                                RLog.d("OUTERNICE", "OUTERNICE - - - - " + filePath);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
	                    // A failed copy reports nothing.
	                    if (filePath == null) {
		                    break;
	                    }
	                    // Videos are recognised only by the .mp4 suffix.
	                    if(filePath.endsWith(".mp4")) {
		                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		                    retriever.setDataSource(filePath);

		                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		                    // The duration is in milliseconds and truncates to whole seconds. For
		                    // example, 31500 ms gives 31 s and is refused, while 30999 ms gives 30
		                    // s and is accepted.
		                    long timeInmillisec = Long.parseLong( time );
		                    if(TimeUnit.MILLISECONDS.toSeconds(timeInmillisec ) > 30) {
			                    Toast.makeText(MelnozaApplication.getContext(), MelnozaApplication.getContext().getResources().getString(R.string.select_video_under_30_seconds_txt), Toast.LENGTH_SHORT).show();
		                    }
		                    else {
			                    // Effectively-final copy so the anonymous callback can capture the
			                    // path.
			                    final String finalFilePath = filePath;
			                    try {
				                    // procVideo returns at once and later calls back on the UI
				                    // thread with the compressed file's path; the thumbnail is
				                    // still cut from the uncompressed source.
				                    procVideo(act, filePath, new TAction<String>() {
					                    @Override
					                    public void execute(String videoPath) {
						                    final String thumPath = createThumbNailForVideo(finalFilePath);
						                    if (thumPath != null) {
							                    imageUrlAction.execute(new MediaURLAndType("file://" + thumPath, "file://" + videoPath));
						                    }
					                    }
				                    });
			                    }
			                    catch (IOException e) {
				                    e.printStackTrace();
			                    }
			                    catch (InterruptedException e) {
				                    e.printStackTrace();
			                    }
		                    }
	                    }
	                    else {
		                    // Effectively-final copy for capture by the callback below.
		                    final String finalFilePath = filePath;
		                    // The callback reports the file path, not the decoded bitmap, and
		                    // fires only once decoding has finished.
		                    new ImageLoaderUtils().loadPictureInSampleSize(act, "file://" + filePath, new TAction<Bitmap>() {
                                @Override
                                public void execute(Bitmap photo) {
                                    imageUrlAction.execute(new MediaURLAndType("file://" + finalFilePath));
                                }
                            });
	                    }
                    }
                }
                break;
        }
        // Only a capture that returned RESULT_OK loads the path the last capture start stored.
        if (requestCode == ACTIVITY_SELECT_CAMERA && resultCode == Activity.RESULT_OK) {
                new ImageLoaderUtils().loadPictureInSampleSize(act, "file://" + capturedMediaPath, new TAction<Bitmap>() {
                    @Override
                    public void execute(Bitmap photo) {
                        imageUrlAction.execute(new MediaURLAndType("file://" + capturedMediaPath));
                    }
                });
        }
    }

    /**
     * Returns the stored PNG path, or null when the cache file cannot be created or written or any
     * step throws.
     */
    private static String createThumbNailForVideo(String path) {
	    // Becomes the stored path, or null when any step below throws.
	    String thumbPath = "";
	    try {
		    // MINI_KIND asks for a reduced-size frame. A null result for an unreadable video
		    // throws at getWidth, so the catch turns it into null.
		    Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);

		    BitmapFactory.Options options = new BitmapFactory.Options();
		    // The icon is decoded as ARGB_8888 so its transparent areas stay transparent when
		    // drawn over the frame.
		    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    Bitmap play = BitmapFactory.decodeResource(MelnozaApplication.getContext().getResources(), android.R.drawable.ic_media_play, options);
		    // The composite has the frame's exact size and, being RGB_565, no alpha channel.
		    Bitmap newBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);
		    Canvas canvas = new Canvas(newBitmap);
		    Paint paint = new Paint();
		    // The frame is drawn first at the origin so the icon lands on top of it. For a 512×384
		    // frame and a 48×48 icon, the centering below places the icon at (232, 168).
		    canvas.drawBitmap(bmp, 0, 0, paint);
		    // Draw the play icon centered over the video frame
		    canvas.drawBitmap(play, bmp.getWidth()/2 - play.getWidth()/2, bmp.getHeight()/2 - play.getHeight()/2, paint);

		    // storeImage yields null when the cache file cannot be made or written, and that null
		    // is returned as is.
		    thumbPath = storeImage(newBitmap);

		    // All three bitmaps are recycled only after the composite has been compressed to disk.
		    bmp.recycle();
		    newBitmap.recycle();
		    play.recycle();
	    }
	    catch(Exception e) {
		    thumbPath = null;
	    }

	    return thumbPath;
    }

    /**
     * Inserts the bitmap into the shared media store under the title 'Title' and parses the string
     * that insertImage returns as a URI.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Queries every column of the URI and returns the file-system path from the DATA column of the
     * first row.
     */
    public String getRealPathFromURI(Activity act, Uri uri) {
        Cursor cursor = act.getContentResolver().query(uri, null, null, null,
                null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        return cursor.getString(idx);
    }

    /**
     * Resizes the bitmap to the default size and shows it under the board_pic drawable. In a
     * LayerDrawable, layer 1 is drawn over layer 0, so the board image covers the picture. It
     * returns the resized bitmap, not the layered drawable.
     */
    private static Bitmap scalePicAndDisplay(Activity act, Bitmap bitmap, ImageView imageView) {
        Bitmap picToUpload = BitmapUtils.getResizedBitmapDefaultSize(bitmap);

        Resources resources = act.getResources();
        Drawable[] layers = new Drawable[2];
        layers[1] = resources.getDrawable(R.drawable.board_pic);

        layers[0] = new BitmapDrawable(picToUpload);

        LayerDrawable layerDrawable = new LayerDrawable(layers);

        imageView.setImageDrawable(layerDrawable);

        return picToUpload;
    }

	/**
	 * Reserves a path under the Boardz folder of external storage, named 'pic' plus the current
	 * time in milliseconds and '.png'. It stores that path in capturedMediaPath for the result
	 * handler and asks the camera app to write there via EXTRA_OUTPUT.
	 */
	private static void startCameraImageCapture(BaseAppFragment fragment) {
        String dirToStore = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Boardz";
        File dir = new File(dirToStore);
        dir.mkdirs();
        capturedMediaPath = dirToStore+ File.separator + "pic" + new Date().getTime() + ".png";
		File file = new File(capturedMediaPath);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // The fragment is flagged with setPreventUnbindDrawables(true) before the camera activity
        // is launched.
        fragment.setPreventUnbindDrawables(true);
		fragment.startActivityForResult(intent, ACTIVITY_SELECT_CAMERA);
	}

	/**
	 * Reserves a 'vid' plus millisecond time '.mp4' path the same way, then launches
	 * CameraActivity, but only when some installed app handles ACTION_VIDEO_CAPTURE. Otherwise
	 * nothing starts and no result comes back. The reserved path is replaced by the 'file' extra
	 * once the result arrives.
	 */
	private static void startCameraVideoCapture(BaseAppFragment fragment) {
		String dirToStore = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Boardz";
		File dir = new File(dirToStore);
		dir.mkdirs();
		capturedMediaPath = dirToStore+ File.separator + "vid" + new Date().getTime() + ".mp4";
		File file = new File(capturedMediaPath);

		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (takeVideoIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
			Intent cameraIntent = new Intent(fragment.getActivity(), CameraActivity.class);
			fragment.startActivityForResult(cameraIntent, ACTIVITY_SELECT_CAMERA_VIDEO);
		}
	}

    /**
     * Shows the source dialog with three actions in order: camera picture, camera video, and
     * gallery pick of images or videos. Their request codes are the ones onActivityResultURL
     * handles.
     */
    public static void initiateMediaSelection(final BaseAppFragment fragment) {
        new SelectImageSourceDialog(fragment.getActivity(), new Action() {
            @Override
            public void execute() {
                startCameraImageCapture(fragment);
            }
        }, new Action() {
	        @Override
	        public void execute() {
		        startCameraVideoCapture(fragment);
	        }
        }, new Action() {
            @Override
            public void execute() {
			    // The picture pickers, which offer videos too where they read EXTRA_MIME_TYPES
			    Intent intent = new Intent(Intent.ACTION_PICK);
			    intent.setType("image/*");
			    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
                fragment.setPreventUnbindDrawables(true);
                fragment.startActivityForResult(Intent.createChooser(intent, "Select Picture Or Videos"), ACTIVITY_SELECT_IMAGE);
            }
        }).show();
    }

    /**
     * Same dialog as initiateMediaSelection, but the video action is null and a trailing false is
     * passed. The gallery pick is limited to the external images collection.
     */
    public static void initiatePhotoOnlySelectionSelection(final BaseAppFragment fragment) {
        new SelectImageSourceDialog(fragment.getActivity(), new Action() {
            @Override
            public void execute() {
                startCameraImageCapture(fragment);
            }
        }, null, new Action() {
            @Override
            public void execute() {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                fragment.setPreventUnbindDrawables(true);
                fragment.startActivityForResult(Intent.createChooser(intent, "Select Picture Or Videos"), ACTIVITY_SELECT_IMAGE);
            }
        }, false).show();
    }


	/**
	 * Decodes a file downsampled by a power of two: the bounds are read first without pixels, then
	 * the scale doubles while both halved sides stay at least 70 px. For 1000×600, the scale goes
	 * 2, 4, then 8, where 1000/8/2 = 62 stops it, giving 125×75. Returns null when the file is
	 * missing.
	 */
	@SuppressWarnings("unused")
	private static Bitmap decodeFile(File f) {
		Bitmap b = null;

		int IMAGE_MAX_SIZE = 70;

		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(f), null, o);

			int scale = 1;
			while (o.outWidth / scale / 2 >= IMAGE_MAX_SIZE && o.outHeight / scale / 2 >= IMAGE_MAX_SIZE) {
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			b = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
		} catch (FileNotFoundException e) {
		}
		return b;
	}

    /**
     * Compresses an .mp4 with ffmpeg on a new thread while a modal dialog shows progress, then
     * calls doneProccessingAction on the UI thread with the output path. Any other path returns
     * without calling back. FfmpegController gets the app's data directory, or the bare package
     * name when the lookup fails.
     */
    private static void procVideo(final Activity act, final String fileVideo, final TAction<String> doneProccessingAction) throws IOException, InterruptedException {

        PackageManager m = act.getPackageManager();
        String s = act.getPackageName();
        try {
            PackageInfo p = m.getPackageInfo(s, 0);
            s = p.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("yourtag", "Error Package name not found ", e);
        }
        final File fileTmp = new File(fileVideo);
        final FfmpegController fc = new FfmpegController(fileTmp, new File(s));
        // Suffix test without the dot, unlike the caller's '.mp4' test.
        if(fileVideo.endsWith("mp4")) {
            final Clip clipIn = new Clip();
            clipIn.path = fileVideo;

            final Clip clipOut = new Clip();
            String timeStamp = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss").format(new Date());
            String videoName = "VIDEO_" + timeStamp + ".mp4";
            // The output name is appended to the whole input path, so '/x/a.mp4' yields
            // '/x/a.mp4VIDEO_<time>.mp4' in the same folder.
            clipOut.path = fileVideo.concat(videoName);
            // Must run before the thread starts, because it fills clipIn.duration, the divisor of
            // every percentage below.
            fc.getInfo(clipIn);
            final double duration = clipIn.duration;

            // Indeterminate spinner dialog; its message is replaced by the percentage as ffmpeg
            // reports progress.
            final ProgressDialog progress = ProgressDialog.show(act, "Video compression", "Compressing video...", true);
            Thread thrAction = new Thread(new Runnable() {
                public void run() {
                    try {
                        fc.compressFile(clipIn, clipOut, new ShellUtils.ShellCallback() {
                            @Override
                            public void shellOut(String shellLine) {
                                RLog.d("FFMPEG", "PROGRESS : " + shellLine);
                                // shellOut runs on the worker thread, so the dialog is updated via
                                // the UI thread.
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reads ffmpeg's 'time=HH:MM:SS.cc' field, which needs
                                        // whitespace after it. For example, 'time=00:01:05.50 ' is
                                        // 65.5 s, which against a 131 s clip shows '50.00%'. Lines
                                        // without the field leave the message unchanged.
                                        Pattern p = Pattern.compile(".?time=\\s*([0-9][0-9]:[0-9][0-9]:[0-9][0-9]\\.[0-9][0-9])\\s");
                                        Matcher m = p.matcher(shellLine);
                                        if (m.find()) {
                                            DecimalFormat df=new DecimalFormat("#.00");
                                            String[] hhmmss = m.group(1).split(":");
                                            int hours = Integer.parseInt(hhmmss[0]);
                                            int minutes = Integer.parseInt(hhmmss[1]);
                                            double seconds = Double.parseDouble(hhmmss[2]);
                                            double progressSec = (double)(minutes*60) + seconds + (double)(hours*3600);
                                            double percentProgress = (progressSec / duration) * 100.0;
                                            progress.setMessage(df.format(percentProgress) + "%");
                                        }
                                    }
                                });
                            }
                            @Override
                            public void processComplete(int exitValue) {
                                RLog.d("FFMPEG", "COMPLETED : " + exitValue);
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.hide();
                                        doneProccessingAction.execute(clipOut.path);
                                    }
                                });
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // Also ends the dialog when ffmpeg could not run; after a completed run it
                        // is already hidden.
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.hide();
                            }
                        });
                    }
                }
            });
            thrAction.start();
        }
    }

    /**
     * Writes the bitmap as PNG into a new cache file and returns its absolute path. PNG is
     * lossless, so the quality value 80 has no effect. Returns null when no file could be named or
     * the write failed.
     */
    private static String storeImage(Bitmap image) {
	    String path = null;
	    final String TAG = "WOW";
	    File pictureFile = getOutputMediaFile();

	    if (pictureFile == null) {
		    RLog.d(TAG,
				    "Error creating media file, check storage permissions: ");
		    return path;
	    }
	    try {
		    FileOutputStream fos = new FileOutputStream(pictureFile);
		    image.compress(Bitmap.CompressFormat.PNG, 80, fos);
		    fos.close();
		    path = pictureFile.getAbsolutePath();
	    }
	    catch (FileNotFoundException e) {
		    RLog.d(TAG, "File not found: " + e.getMessage());
	    }
	    catch (IOException e) {
		    RLog.d(TAG, "Error accessing file: " + e.getMessage());
	    }

	    return path;
    }

    /**
     * Names a file in the app cache directory as 'MI_' plus a timestamp down to milliseconds and
     * '.jpg', creating the directory if needed. Returns null only when that directory cannot be
     * created, and does not create the file itself.
     */
    private static File getOutputMediaFile() {

	    File mediaStorageDir  = MelnozaApplication.getContext().getCacheDir();

	    // Create the storage directory if it does not exist
	    if (!mediaStorageDir.exists()){
		    if (! mediaStorageDir.mkdirs()){
			    return null;
		    }
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmssSSS").format(new Date());
	    String mImageName="MI_"+ timeStamp +".jpg";
	    File mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
	    return mediaFile;
    }

    /**
     * Copies the content behind the URI into the fixed cache file downloaded_file.png, overwriting
     * any earlier copy. Returns its path, or null on any exception.
     */
    private static String downloadImage(Uri imageUri) {
        File f = new File(MelnozaApplication.getContext().getCacheDir(), "downloaded_file.png");
        try {
            InputStream is = MelnozaApplication.getContext().getContentResolver().openInputStream(imageUri);
            OutputStream os = new FileOutputStream(f);
            copyStream(is, os);
            return f.getAbsolutePath();
        } catch (Exception ex) {
            RLog.d("OUTERNICE", "Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; closing both streams stays with the
     * caller.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
}
