package com.zendeza.editor.utlis;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ffmpeg.FFmpegRunner;

/**
 * Audio and video cutting for the editor, done by FFmpeg. Audio results are AAC (".aac" files are
 * ADTS streams). Every job runs off the main thread and hands the output path to the callback on
 * the main thread; if FFmpeg fails, the callback gets the input path unchanged (saveSilentAudio:
 * ""), so the caller goes on with the untouched file. Times given in seconds unless the name says ms.
 */
public class FFmpegUtil {
    private static final String TAG = "FFmpegUtil";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Length of the track saveSilentAudio writes. */
    private static final int SILENT_SECONDS = 60;

    /**
     * Re-encodes any audio file (mp3, m4a, wav...) to AAC.
     */
    public static void audioMp3toAAC(String in, String out, ValueCallback<String> callback) {
        run(in, out, callback, "-i", in, "-vn", "-c:a", "aac", out);
    }

    /**
     * Cuts the part from start to end (seconds) out of an audio file, as AAC.
     */
    public static void subAudioSAE(String in, String out, int start, int end, ValueCallback<String> callback) {
        run(in, out, callback, "-ss", String.valueOf(start), "-i", in, "-t", String.valueOf(end - start),
                "-vn", "-c:a", "aac", out);
    }

    /**
     * Fits a clip of clipSeconds to needSeconds: the clip is repeated end to end and the result
     * cut at needSeconds (a longer clip is just cut). FFmpeg loops the clip at its own length.
     */
    public static void subAudio(String in, String out, int clipSeconds, int needSeconds, ValueCallback<String> callback) {
        run(in, out, callback, "-stream_loop", "-1", "-i", in, "-t", String.valueOf(needSeconds),
                "-vn", "-c:a", "aac", out);
    }

    /**
     * Writes a silent AAC track of SILENT_SECONDS.
     */
    public static void saveSilentAudio(String out, ValueCallback<String> callback) {
        run("", out, callback, "-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo",
                "-t", String.valueOf(SILENT_SECONDS), "-c:a", "aac", out);
    }

    /**
     * Copies durationMs of a video, from startMs on, into a new MP4 (re-encoded, so the cut is
     * frame exact).
     */
    public static void doClipUseGl1(int startMs, int durationMs, String in, String out, ValueCallback<String> callback) {
        run(in, out, callback, "-ss", startMs + "ms", "-i", in, "-t", durationMs + "ms", out);
    }

    private static void run(String in, String out, ValueCallback<String> callback, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("-y", "-v", "error"));
        command.addAll(Arrays.asList(args));
        FFmpegRunner.execute(command, ok -> {
            if (!ok) L.INSTANCE.e(TAG, "failed " + in + " -> " + out);
            final String path = ok ? out : in;
            MAIN.post(() -> callback.onReceiveValue(path));
        });
    }
}
