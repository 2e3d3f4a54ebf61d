// Replacement for org.ffmpeg.android (android-ffmpeg-java) for this app's local runs:
// a media file as FfmpegController reads and writes it.
package org.ffmpeg.android;

public class Clip {

    public String path;
    /** Seconds; -1 until FfmpegController.getInfo fills it. concat keeps only this much of a clip when it is > 0. */
    public double duration = -1;
}
