// Replacement for org.ffmpeg.android (android-ffmpeg-java) for this app's local runs:
// hands the video work on to the machine's `ffmpeg` program, each output line to the callback,
// then the exit code.
package org.ffmpeg.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FfmpegController {

    /** Neither file is needed: the program is the `ffmpeg` on the PATH. */
    public FfmpegController(File fileTemp, File fileAppRoot) throws FileNotFoundException, IOException {
    }

    /** Fills in.duration (seconds) from the "Duration:" line ffmpeg prints for the input. */
    public Clip getInfo(Clip in) throws IOException, InterruptedException {
        final Pattern p = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(\\.\\d+)?)");
        run(Arrays.asList("-i", in.path), new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String shellLine) {
                Matcher m = p.matcher(shellLine);
                if (m.find()) {
                    in.duration = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
                }
            }

            @Override
            public void processComplete(int exitValue) { }
        });
        return in;
    }

    /** Re-encodes in to out.path at a lower quality (H.264 + AAC); output lines carry "time=HH:MM:SS.ss". */
    public Clip compressFile(Clip in, Clip out, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        run(Arrays.asList("-i", in.path, "-c:v", "libx264", "-preset", "veryfast", "-crf", "30", "-c:a", "aac", "-b:a", "64k", out.path), sc);
        return out;
    }

    /** Joins the clips, in order, into out.path; a clip with duration > 0 is cut after that many seconds. */
    public Clip concat(List<Clip> clips, Clip out, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        File list = File.createTempFile("concat", ".txt");
        FileWriter writer = new FileWriter(list);
        for (Clip clip : clips) {
            writer.write("file '" + new File(clip.path).getAbsolutePath() + "'\n");
            if (clip.duration > 0) {
                writer.write("outpoint " + clip.duration + "\n");
            }
        }
        writer.close();
        try {
            run(Arrays.asList("-f", "concat", "-safe", "0", "-i", list.getPath(), "-c:v", "libx264", "-preset", "veryfast", "-c:a", "aac", out.path), sc);
        } finally {
            list.delete();
        }
        return out;
    }

    private void run(List<String> args, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-nostdin"));
        cmd.addAll(args);
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            sc.shellOut(line);
        }
        sc.processComplete(process.waitFor());
    }
}
