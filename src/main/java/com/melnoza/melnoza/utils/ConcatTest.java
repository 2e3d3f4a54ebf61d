/*
 * Builds one clip entry per mp4 file in a folder, reading each through FfmpegController and
 * shortening it. It then hands the list and an output clip to the controller's concat. The shell
 * output lines and the exit code only go to the log.
 */
package com.melnoza.melnoza.utils;

import org.ffmpeg.android.Clip;
import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Joins the mp4 clips of a folder into one video.
 */
public class ConcatTest {

    /**
     * Joins the .mp4 files of videoRoot, in name order, into fileOut. Each clip loses its last
     * fadeLen seconds.
     */
    public static void test(String videoRoot, String fileTmpPath, String fileOut, double fadeLen) throws Exception {
        FfmpegController fc = new FfmpegController(new File(fileTmpPath), new File(videoRoot));

        File[] files = new File(videoRoot).listFiles();
        // File sorts by its pathname, which within one folder is name order; the order of the
        // joined clips follows it.
        Arrays.sort(files);
        List<Clip> clips = new ArrayList<Clip>();
        for (File file : files) {
            // The suffix test is case-sensitive, so a file ending in .MP4 is left out.
            if (file.getName().endsWith(".mp4")) {
                Clip clip = new Clip();
                clip.path = file.getAbsolutePath();
                fc.getInfo(clip);
                // Plain subtraction on the duration read by getInfo: a 10 s clip with fadeLen 0.5
                // becomes 9.5 s.
                clip.duration = clip.duration - fadeLen;
                clips.add(clip);
            }
        }

        Clip out = new Clip();
        out.path = fileOut;
        fc.concat(clips, out, new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String shellLine) {
                RLog.d("FFMPEG", "CONCAT : " + shellLine);
            }

            @Override
            public void processComplete(int exitValue) {
                RLog.d("FFMPEG", "CONCAT COMPLETED : " + exitValue);
            }
        });
    }
}
