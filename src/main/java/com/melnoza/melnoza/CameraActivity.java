/*
 * Shows a live camera preview in the VideoView, records it to an mp4 on external storage, can play
 * the last recording back, and hands its path back on Done. All four buttons branch on whether
 * recorder is set, which is the only recording flag. The camera is opened in onResume and released
 * in onPause; playback also releases it, and startRecording opens it again. Every way a recording
 * ends (record button, Done, onPause, the time limit) goes through stopRecording, which needs
 * camera still open.
 */
package com.melnoza.melnoza;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.melnoza.melnoza.utils.RLog;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * In-app video recorder, started for a result by MultiSourceMediaSetter. Done returns the path of
 * the recorded mp4 in the "file" extra; an empty value means nothing was recorded. A recording
 * stops by itself after 30 seconds, the longest video the app takes.
 */
public class CameraActivity extends Activity {

    /**
     * Open between openCamera and releaseCamera; null while paused, while a recording plays back,
     * and briefly during a camera switch.
     */
    private Camera camera;
    /**
     * Non-null from startRecording until stopRecording or a failed prepare; the button handlers
     * read it as "recording now".
     */
    private MediaRecorder recorder;
    /**
     * Passed to Camera.open; the switch button steps it and it survives pause and resume, so the
     * same camera reopens.
     */
    private int cameraId = 0;
    /**
     * Set to the new file's path before prepare, and set back to empty only when prepare fails.
     */
    private String videoPath = "";
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        videoView = (VideoView) findViewById(R.id.videoView);
        // The preview can start only once the surface exists.
        videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        findViewById(R.id.recordBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });

        findViewById(R.id.switchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recorder holds the camera while recording, so switching is ignored then.
                // With two cameras the id goes 0, 1, 0.
                if (recorder == null) {
                    releaseCamera();
                    cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
                    openCamera();
                }
            }
        });

        findViewById(R.id.playBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is released so the surface shows the file instead of the preview.
                if (recorder == null && !videoPath.isEmpty()) {
                    releaseCamera();
                    videoView.setVideoPath(videoPath);
                    videoView.start();
                }
            }
        });

        findViewById(R.id.doneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running recording is stopped first, so the returned path names a finished
                // file.
                if (recorder != null) {
                    stopRecording();
                }
                setResult(RESULT_OK, new Intent().putExtra("file", videoPath));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopRecording calls camera.lock, so it must run before releaseCamera sets camera to
        // null.
        if (recorder != null) {
            stopRecording();
        }
        releaseCamera();
    }

    private void openCamera() {
        camera = Camera.open(cameraId);
        // Starting the preview here covers a surface that already exists, as after a switch;
        // otherwise surfaceCreated starts it later.
        startPreview();
    }

    private void startPreview() {
        // surfaceCreated calls this whether or not a camera is open.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(videoView.getHolder());
                camera.startPreview();
            } catch (IOException e) {
                RLog.d("CAMERA", "No preview : " + e.getMessage());
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startRecording() {
        // After playing a recording the camera is opened again.
        videoView.stopPlayback();
        if (camera == null) {
            openCamera();
        }

        // Recordings go to a "Boardz" folder at the external storage root; mkdirs creates it when
        // it is missing.
        String dirToStore = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Boardz";
        new File(dirToStore).mkdirs();
        // The millisecond clock in the name gives each recording its own file.
        videoPath = dirToStore + File.separator + "vid" + new Date().getTime() + ".mp4";

        // The recorder can use the camera only once it is unlocked; it is locked again in
        // stopRecording or when prepare fails.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        // MediaRecorder needs the sources set before the output format, and the encoders after it.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 30 * 1000 ms is the 30-second cap; on reaching it the info listener below calls
        // stopRecording.
        recorder.setMaxDuration(30 * 1000);
        recorder.setOutputFile(videoPath);
        recorder.setPreviewDisplay(videoView.getHolder().getSurface());
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording();
                }
            }
        });
        try {
            recorder.prepare();
            recorder.start();
            ((ImageButton) findViewById(R.id.recordBtn)).setImageResource(R.drawable.btn_record_stop);
        } catch (IOException e) {
            // Everything startRecording changed is undone, so the buttons act as if no recording
            // was made.
            RLog.d("CAMERA", "Cannot record : " + e.getMessage());
            recorder.release();
            recorder = null;
            camera.lock();
            videoPath = "";
        }
    }

    private void stopRecording() {
        recorder.stop();
        recorder.release();
        recorder = null;
        camera.lock();
        ((ImageButton) findViewById(R.id.recordBtn)).setImageResource(R.drawable.btn_record_start);
    }
}
