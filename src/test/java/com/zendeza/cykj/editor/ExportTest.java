package com.zendeza.cykj.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.view.Surface;

import com.example.cj.videoeditor.drawer.IDrawer;
import com.example.cj.videoeditor.mediacodec.VideoClipperAudio;
import com.example.cj.videoeditor.oneKey.OneKeyDrawer;
import com.example.cj.videoeditor.oneKey.OneKeyDrawer2;
import com.example.cj.videoeditor.renderer.MainRenderer;
import com.example.cj.videoeditor.utils.ExportUtils;
import com.example.cj.videoeditor.vap.VapRender;
import com.zendeza.cykj.AppTestBase;
import com.zendeza.cykj.R;
import com.zendeza.cykj.dialog.ExportMsgDialog;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.TempData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The export's encoder loop, a failed export and its retry, and the older preview/export copies. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest extends AppTestBase {

    /**
     * The host's part that Robolectric's extractor lacks: samples 40 ms apart (25 fps), as in a
     * real container (the shadow gives every sample the time 0).
     */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        private int sample;

        @Implementation
        @Override
        protected boolean advance() {
            boolean moved = super.advance();
            if (moved) sample++;
            return moved;
        }

        @Implementation
        protected long getSampleTime() {
            return sample * 40_000L;
        }
    }

    /**
     * The host's part that Robolectric's codecs lack: a frame the decoder renders reaches the
     * export renderer's SurfaceTexture, and the encoder ends its stream when told to.
     */
    @Implements(MediaCodec.class)
    public static class SurfaceCodec extends ShadowMediaCodec {
        static volatile MediaCodec encoder;
        @RealObject private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            encoder = codec;
            return null;
        }

        @Implementation
        @Override
        protected void releaseOutputBuffer(int index, boolean render) {
            super.releaseOutputBuffer(index, render);
            if (render) {
                SurfaceTexture texture = ExportActivity.Companion.getVideoDrawer().getSurfaceTexture();
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }

        @Implementation
        protected void signalEndOfInputStream() {
            codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    /** The host's part that Robolectric's EGL lacks: each swapped frame reaches the encoder's input surface as a 512-byte sample. */
    @Implements(EGL14.class)
    public static class SwapToEncoder extends ShadowEGL14 {
        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            MediaCodec encoder = SurfaceCodec.encoder;
            encoder.queueInputBuffer(encoder.dequeueInputBuffer(0), 0, 512, 0, 0);
            return true;
        }
    }

    /** A front layer that notes the time of every frame the renderer draws. */
    static class Frames extends TestLayer {
        final List<Long> times = Collections.synchronizedList(new ArrayList<>());
        @Override public void draw(long time) { times.add(time); }
    }

    /** A layer that the tests hand to the renderer: only its draw does anything. */
    abstract static class TestLayer implements IDrawer {
        @Override public void setWorldSize(int w, int h) { }
        @Override public void setVideoSize(int w, int h) { }
        @Override public void setTextureID(int id) { }
        @Override public void setTextureID(int id, int index) { }
        @Override public void translate(float dx, float dy) { }
        @Override public void getSurfaceTexture(Function1<? super SurfaceTexture, Unit> cb) { }
        @Override public void setAlpha(float alpha) { }
        @Override public void release() { }
        @Override public void upDataTextures(Bitmap bitmap, int index) { }
    }

    /** The template's background video where the download leaves it: 6 s of 25 fps video (512-byte samples). */
    public static String bgVideo(TempData tmp) {
        String path = RuntimeEnvironment.getApplication().getExternalFilesDir("template") + "/" + tmp.getTmpDetail().getName() + "/db.mp4";
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createVideoFormat("video/avc", 720, 1280), new byte[150 * 512]);
        return path;
    }

    /** ExportActivity with the statics PerviewActivity.export() sets for a 4 s template with the watermark. */
    private static ExportActivity startExport(TempData tmp, String bgVideo, IDrawer front) {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".com.squareup.picasso");
        ExportActivity.Companion.setMPath(bgVideo);
        ExportActivity.Companion.setNative_path(bgVideo);
        ExportActivity.Companion.setBgPath(tmp.getMatter().get(0).getImg());
        ExportActivity.Companion.setConfig(null);
        ExportActivity.Companion.setDel(false);
        MainRenderer drawer = ExportUtils.INSTANCE.getVideoDrawer(tmp, bgVideo, MainToken.INSTANCE.getMBitS(), true);
        if (front != null) drawer.addbeforeIDrawer(front);
        ExportActivity.Companion.setVideoDrawer(drawer);
        ExportActivity.Companion.setVideoDuration(4000);
        ExportActivity.Companion.setTmpConfig(tmp);
        return Robolectric.buildActivity(ExportActivity.class).setup().get();
    }

    /** Idles the main looper (the frames' arrival and the screens' callbacks run there) until no clip runs. */
    public static void awaitClips() throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!clipRunning()) {
                shadowOf(Looper.getMainLooper()).idle();
                // a finished clip may have started the next one from the main thread
                if (!clipRunning()) return;
            }
            Thread.sleep(5);
        }
        fail("the export's clip is still running");
    }

    private static boolean clipRunning() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("VideoClipper") && t.isAlive());
    }

    /**
     * The whole export: the encoder loop draws one frame per 40 ms of the template's 4 s (not of
     * the 6 s input), muxes each into the output file, which is then uploaded and played.
     */
    @Test
    @Config(shadows = {TimedExtractor.class, SurfaceCodec.class, SwapToEncoder.class})
    public void exportRendersTheTemplatesFrames() throws Exception {
        signIn("13800000070");
        TempData tmp = PerviewTest.twoPhotoTemplate("qiangsheng");
        Frames frames = new Frames();
        ExportActivity export = startExport(tmp, bgVideo(tmp), frames);
        awaitClips();
        assertEquals(101, frames.times.size());
        for (int i = 0; i < frames.times.size(); i++) {
            assertEquals(i * 40L, (long) frames.times.get(i));
        }
        // Every drawn frame reached the muxer as one sample of the output file.
        assertEquals(101 * 512, new File(export.getOutputPath()).length());
        Intent play = PerviewTest.awaitPlay(export);
        assertEquals(export.getOutputPath(), play.getStringExtra("path"));
    }

    /** A clip that fails (no decoded frame reaches the renderer) shows ExportMsgDialog; retry exports again, exit leaves. */
    @Test
    public void failedExportOffersRetry() throws Exception {
        TempData tmp = PerviewTest.twoPhotoTemplate("qiangsheng");
        ExportActivity export = startExport(tmp, bgVideo(tmp), null);
        VideoClipperAudio first = export.getClipper();
        awaitClips();
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(failed instanceof ExportMsgDialog);
        assertTrue(failed.isShowing());

        failed.findViewById(R.id.go).performClick();
        assertNotSame(first, export.getClipper());
        awaitClips();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(failed, again);
        assertTrue(again.isShowing());

        again.findViewById(R.id.close).performClick();
        assertTrue(export.isFinishing());
    }

    /**
     * The older copies: Perview2Activity, opened with its template, previews the two photos and
     * hands the export on to ExportActivity; Export2Activity, with the statics a one-key caller
     * sets, builds the one-key renderer (a pair of drawers per photo) after its warm-up clip.
     */
    @Test
    public void olderCopiesRun() throws Exception {
        TempData tmp = PerviewTest.twoPhotoTemplate("qiangsheng");
        String bg = bgVideo(tmp);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bg), new ShadowMediaPlayer.MediaInfo(4000, 0));
        Perview2Activity.Companion.openMain(RuntimeEnvironment.getApplication(), tmp);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<Perview2Activity> perview = Robolectric.buildActivity(Perview2Activity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, perview.get().getMDrawer().getDrawers().size());
        perview.get().findViewById(R.id.tv_export).performClick();
        Intent export = shadowOf(perview.get()).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        assertEquals(2, ExportActivity.Companion.getVideoDrawer().getDrawers().size());
        perview.destroy();

        Export2Activity.Companion.setVideoDrawer(null);
        Export2Activity.Companion.setDel(false);
        Export2Activity.Companion.setMPath(bg);
        Export2Activity.Companion.setNative_path("");
        Export2Activity.Companion.setTmpConfig(tmp);
        Export2Activity.Companion.setShowBits(MainToken.INSTANCE.getMBitS());
        Export2Activity.Companion.setVideoDuration(4000);
        ActivityController<Export2Activity> export2 = Robolectric.buildActivity(Export2Activity.class).setup();
        awaitClips();
        MainRenderer one = Export2Activity.Companion.getVideoDrawer();
        assertTrue(one instanceof VapRender);
        assertEquals(4, one.getDrawers().size());
        assertTrue(one.getDrawers().get(0) instanceof OneKeyDrawer2);
        assertTrue(one.getDrawers().get(1) instanceof OneKeyDrawer);
        // Its clip fails here as no frame reaches the surface, and the failure is offered for retry.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ExportMsgDialog);
        export2.destroy();
    }
}
