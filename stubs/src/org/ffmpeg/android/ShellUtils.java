// Replacement for org.ffmpeg.android (android-ffmpeg-java) for this app's local runs:
// holds the callback that receives the ffmpeg program's output lines and exit code.
package org.ffmpeg.android;

public class ShellUtils {

    public interface ShellCallback {
        void shellOut(String shellLine);

        void processComplete(int exitValue);
    }
}
