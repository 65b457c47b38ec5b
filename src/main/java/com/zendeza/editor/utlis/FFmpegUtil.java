package com.zendeza.editor.utlis;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Audio and video cutting for the editor, done with the platform's MediaCodec / MediaMuxer.
 * Audio results are AAC-LC in an ADTS stream (".aac" files). Every call works on a background
 * thread and hands the output path to the callback on the main thread; if the work fails, the
 * callback gets the input path unchanged (saveSilentAudio: ""), so the caller goes on with the
 * untouched file. Times given in seconds unless the name says ms.
 */
public class FFmpegUtil {
    private static final String TAG = "FFmpegUtil";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long TIMEOUT_US = 10000;
    private static final int AAC_BIT_RATE = 128000;
    private static final int SILENT_SAMPLE_RATE = 44100;
    private static final int SILENT_CHANNELS = 2;
    /** Length of the track saveSilentAudio writes. */
    private static final int SILENT_SECONDS = 60;
    private static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * Re-encodes any audio file (mp3, m4a, wav...) to AAC.
     */
    public static void audioMp3toAAC(String in, String out, ValueCallback<String> callback) {
        run(in, out, callback, () -> transcode(in, out, 0, Long.MAX_VALUE, 0));
    }

    /**
     * Cuts the part from start to end (seconds) out of an audio file, as AAC.
     */
    public static void subAudioSAE(String in, String out, int start, int end, ValueCallback<String> callback) {
        run(in, out, callback, () -> transcode(in, out, start * 1000000L, end * 1000000L, 0));
    }

    /**
     * Fits a clip of clipSeconds to needSeconds: the clip is repeated end to end and the result
     * cut at needSeconds (a longer clip is just cut).
     */
    public static void subAudio(String in, String out, int clipSeconds, int needSeconds, ValueCallback<String> callback) {
        run(in, out, callback, () -> transcode(in, out, 0, clipSeconds * 1000000L, needSeconds * 1000000L));
    }

    /**
     * Writes a silent AAC track of SILENT_SECONDS.
     */
    public static void saveSilentAudio(String out, ValueCallback<String> callback) {
        run("", out, callback, () -> encodePcm(null, SILENT_SAMPLE_RATE, SILENT_CHANNELS,
                bytesFor(SILENT_SECONDS * 1000000L, SILENT_SAMPLE_RATE, SILENT_CHANNELS), out));
    }

    /**
     * Copies durationMs of a video, from startMs on, into a new MP4 without re-encoding. The cut
     * starts at the key frame at or before startMs.
     */
    public static void doClipUseGl1(int startMs, int durationMs, String in, String out, ValueCallback<String> callback) {
        run(in, out, callback, () -> clip(in, out, startMs * 1000L, (startMs + (long) durationMs) * 1000L));
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void run(String in, String out, ValueCallback<String> callback, Job job) {
        new Thread(() -> {
            String result = out;
            try {
                job.run();
            } catch (Exception e) {
                L.INSTANCE.e(TAG, "failed " + in + " -> " + out + " " + e);
                result = in;
            }
            final String path = result;
            MAIN.post(() -> callback.onReceiveValue(path));
        }).start();
    }

    /**
     * Decodes [startUs, endUs) of the first audio track to PCM, then encodes it to AAC. With
     * targetUs > 0 the PCM is repeated until targetUs is filled.
     */
    private static void transcode(String in, String out, long startUs, long endUs, long targetUs) throws IOException {
        File pcm = File.createTempFile("audio_", ".pcm");
        try {
            int[] format = decodeToPcm(in, startUs, endUs, pcm);
            long total = targetUs > 0 ? bytesFor(targetUs, format[0], format[1]) : pcm.length();
            encodePcm(pcm, format[0], format[1], total, out);
        } finally {
            pcm.delete();
        }
    }

    private static long bytesFor(long us, int sampleRate, int channels) {
        return us * sampleRate / 1000000L * 2 * channels;
    }

    /**
     * Writes 16-bit PCM of the wanted part to pcm; returns {sampleRate, channelCount}.
     */
    private static int[] decodeToPcm(String in, long startUs, long endUs, File pcm) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(pcm))) {
            extractor.setDataSource(in);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) throw new IOException("no audio track in " + in);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            if (startUs > 0) extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            byte[] chunk = new byte[0];
            while (true) {
                if (!inputDone) {
                    int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(inIndex);
                        int size = extractor.readSampleData(buffer, 0);
                        long time = extractor.getSampleTime();
                        if (size < 0 || time >= endUs) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, time, 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = decoder.getOutputFormat();
                    sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (outIndex >= 0) {
                    if (info.size > 0 && info.presentationTimeUs >= startUs && info.presentationTimeUs < endUs) {
                        ByteBuffer buffer = decoder.getOutputBuffer(outIndex);
                        if (chunk.length < info.size) chunk = new byte[info.size];
                        buffer.position(info.offset);
                        buffer.get(chunk, 0, info.size);
                        os.write(chunk, 0, info.size);
                    }
                    decoder.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            return new int[]{sampleRate, channels};
        } finally {
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            extractor.release();
        }
    }

    /**
     * Encodes totalBytes of 16-bit PCM to an ADTS AAC file. The PCM comes from pcm, read again
     * from its start whenever it runs out; with pcm null it is silence.
     */
    private static void encodePcm(File pcm, int sampleRate, int channels, long totalBytes, String out) throws IOException {
        if (pcm != null && pcm.length() == 0) throw new IOException("no audio decoded");
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_RATE);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        InputStream source = null;
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            if (pcm != null) source = new BufferedInputStream(new FileInputStream(pcm));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long fed = 0;
            boolean inputDone = false;
            byte[] chunk = new byte[0];
            while (true) {
                if (!inputDone) {
                    int inIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = encoder.getInputBuffer(inIndex);
                        buffer.clear();
                        int want = (int) Math.min(buffer.remaining(), totalBytes - fed);
                        want -= want % (2 * channels);
                        long timeUs = fed / (2L * channels) * 1000000L / sampleRate;
                        if (want <= 0) {
                            encoder.queueInputBuffer(inIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            if (chunk.length < want) chunk = new byte[want];
                            int got = 0;
                            if (source == null) {
                                Arrays.fill(chunk, 0, want, (byte) 0);
                                got = want;
                            } else {
                                while (got < want) {
                                    int n = source.read(chunk, got, want - got);
                                    if (n < 0) {
                                        source.close();
                                        source = new BufferedInputStream(new FileInputStream(pcm));
                                    } else {
                                        got += n;
                                    }
                                }
                            }
                            buffer.put(chunk, 0, got);
                            encoder.queueInputBuffer(inIndex, 0, got, timeUs, 0);
                            fed += got;
                        }
                    }
                }
                int outIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer buffer = encoder.getOutputBuffer(outIndex);
                        byte[] packet = new byte[info.size + 7];
                        writeAdtsHeader(packet, packet.length, sampleRate, channels);
                        buffer.position(info.offset);
                        buffer.get(packet, 7, info.size);
                        os.write(packet);
                    }
                    encoder.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
        } finally {
            if (source != null) source.close();
            encoder.stop();
            encoder.release();
        }
    }

    /**
     * The 7-byte ADTS header (no CRC) in front of one AAC-LC frame of packetLength bytes in all.
     */
    private static void writeAdtsHeader(byte[] packet, int packetLength, int sampleRate, int channels) {
        int profile = 2; // AAC LC
        int freqIndex = 4;
        for (int i = 0; i < ADTS_SAMPLE_RATES.length; i++) {
            if (ADTS_SAMPLE_RATES[i] == sampleRate) freqIndex = i;
        }
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;
        packet[2] = (byte) (((profile - 1) << 6) + (freqIndex << 2) + (channels >> 2));
        packet[3] = (byte) (((channels & 3) << 6) + (packetLength >> 11));
        packet[4] = (byte) ((packetLength & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLength & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    /**
     * Copies every track's samples between the video key frame at or before startUs and endUs
     * into a new MP4, shifted so the copy starts at 0. Samples are read in file order, so the
     * tracks stay interleaved.
     */
    private static void clip(String in, String out, long startUs, long endUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(in);
            int trackCount = extractor.getTrackCount();
            muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] muxerTracks = new int[trackCount];
            int bufferSize = 1024 * 1024;
            long baseUs = startUs;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                muxerTracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
                if (mime != null && mime.startsWith("video/")) {
                    if (format.containsKey("rotation-degrees")) {
                        muxer.setOrientationHint(format.getInteger("rotation-degrees"));
                    }
                    extractor.selectTrack(i);
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    if (extractor.getSampleTime() >= 0) baseUs = extractor.getSampleTime();
                    extractor.unselectTrack(i);
                }
            }
            for (int i = 0; i < trackCount; i++) {
                extractor.selectTrack(i);
            }
            extractor.seekTo(baseUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean[] finished = new boolean[trackCount];
            int finishedCount = 0;
            muxer.start();
            while (finishedCount < trackCount) {
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) break;
                int track = extractor.getSampleTrackIndex();
                long time = extractor.getSampleTime();
                if (time >= endUs) {
                    if (!finished[track]) {
                        finished[track] = true;
                        finishedCount++;
                    }
                } else if (time >= baseUs) {
                    info.set(0, size, time - baseUs,
                            (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    muxer.writeSampleData(muxerTracks[track], buffer, info);
                }
                extractor.advance();
            }
            muxer.stop();
        } finally {
            if (muxer != null) muxer.release();
            extractor.release();
        }
    }
}
