// Stand-in for the native FFmpeg library an Android build bundles (an ffmpeg-kit-style
// "execute these ffmpeg arguments" call): here the arguments go to the system's ffmpeg program.
package ffmpeg;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs ffmpeg with an argument list (what follows "ffmpeg" on a command line) on a thread of its
 * own, and reports on that thread whether it succeeded (exit code 0).
 */
public final class FFmpegRunner {
    private static final String TAG = "FFmpegRunner";

    public interface Done {
        void onDone(boolean ok);
    }

    private FFmpegRunner() {
    }

    public static void execute(List<String> args, Done done) {
        new Thread(() -> done.onDone(run(args)), "ffmpeg").start();
    }

    private static boolean run(List<String> args) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-nostdin");
        command.addAll(args);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            }
            int code = process.waitFor();
            if (code != 0) Log.e(TAG, "ffmpeg " + args + " exited with " + code + ": " + output);
            return code == 0;
        } catch (Exception e) {
            Log.e(TAG, "ffmpeg " + args + " did not run: " + e);
            return false;
        }
    }
}
