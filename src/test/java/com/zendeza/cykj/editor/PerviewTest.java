/*
 * Exercises the fixed-template preview, its drawer trees, the watermark order and the export
 * upload. twoPhotoTemplate builds the same TempData input each time: two PNG photos of known
 * colours, image data pointing at the test server, and a cleared MainToken bitmap list.
 * ExportUtils.getVideoDrawer turns that input into a MainRenderer and fills the shared list, which
 * the preview test later reads by index. Front and uploaded() read WaterDrawer's private
 * isUploaded flag by reflection to detect when the watermark has been drawn. The export tests set
 * ExportActivity's companion inputs, build the activity, write a file at its output path, call
 * upData, then wait for VideoPlay2Activity.
 */
package com.zendeza.cykj.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.cj.videoeditor.drawer.IDrawer;
import com.example.cj.videoeditor.drawer.QiangKDrawer;
import com.example.cj.videoeditor.drawer.BitmapSDrawer;
import com.example.cj.videoeditor.drawer.VideoDrawer;
import com.example.cj.videoeditor.drawer.WaterDrawer;
import com.example.cj.videoeditor.renderer.MainRenderer;
import com.example.cj.videoeditor.temp.bufushig.GaosiDrawer;
import com.example.cj.videoeditor.temp.bufushig.ShanBaiDrawer;
import com.example.cj.videoeditor.utils.ExportUtils;
import com.zendeza.cykj.AppTestBase;
import com.zendeza.cykj.R;
import com.zendeza.cykj.activity.compound.VideoPlay2Activity;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.TempData;
import com.zendeza.editor.bean.TmpDetailData;
import com.zendeza.editor.bean.UpFileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;


/** The fixed-template preview (PerviewActivity), its drawer tree and watermark, and the export's upload. */
@RunWith(RobolectricTestRunner.class)
public class PerviewTest extends AppTestBase {

    /** A two-photo full-frame template as the picker hands it to TemplateActivity: one red photo, one blue. */
    static TempData twoPhotoTemplate(String name) throws Exception {
        TempData tmp = new TempData();
        // The template's name is the fifth constructor argument, and it is what ExportUtils picks
        // drawers by.
        tmp.setTmpDetail(new TmpDetailData("", "103", "", "", name, 0, 0));
        tmp.getTmpDetail().setFrame("25");
        List<TempData.Matter> matters = new ArrayList<>();
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            // The first two arguments are 0 and 2000 for the red photo, and 2000 and 4000 for the
            // blue, so together they cover the 4000 used as the duration below. Index i ties each
            // matter to its colour.
            TempData.Matter m = new TempData.Matter(i * 2000L, (i + 1) * 2000L, 72, 128, i);
            // Files are named by index, so every call rewrites photo0.png and photo1.png instead
            // of adding new ones.
            File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + i + ".png");
            Bitmap bmp = Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            m.setImg(photo.getPath());
            matters.add(m);
        }
        tmp.setMatter(matters);
        UpFileData img = new UpFileData();
        // server comes from AppTestBase, so the share image URL points at the local test server.
        img.setKoutu_share_img_url(server.baseUrl() + "/none.png");
        tmp.setImgData(img);
        // A full-frame template keeps the photos whole.
        tmp.setFull(true);
        // MainToken's list is a shared singleton that getVideoDrawer fills; clearing it keeps one
        // test's bitmaps out of the next, and index 0 or 1 then means red or blue.
        MainToken.INSTANCE.getMBitS().clear();
        return tmp;
    }

    /** ExportUtils picks the drawers by the template's name; an unknown name falls back to QiangKDrawer. */
    @Test
    public void drawerTreeFollowsTheTemplateName() throws Exception {
        MainRenderer blur = ExportUtils.INSTANCE.getVideoDrawer(twoPhotoTemplate("bufushiguang"), "", MainToken.INSTANCE.getMBitS(), false);
        assertTrue(blur instanceof VideoDrawer);
        List<IDrawer> d = blur.getDrawers();
        // Two photos give four drawers, alternating GaosiDrawer and BitmapSDrawer.
        assertEquals(4, d.size());
        assertTrue(d.get(0) instanceof GaosiDrawer);
        assertTrue(d.get(1) instanceof BitmapSDrawer);
        assertTrue(d.get(2) instanceof GaosiDrawer);
        assertTrue(d.get(3) instanceof BitmapSDrawer);
        assertEquals(1, blur.getBeforeDrawers().size());
        assertTrue(blur.getBeforeDrawers().get(0) instanceof ShanBaiDrawer);

        // An unknown name gives one QiangKDrawer per photo (two here) and no before-drawers.
        MainRenderer other = ExportUtils.INSTANCE.getVideoDrawer(twoPhotoTemplate("no_such_template"), "", MainToken.INSTANCE.getMBitS(), false);
        assertEquals(2, other.getDrawers().size());
        for (IDrawer drawer : other.getDrawers()) assertTrue(drawer instanceof QiangKDrawer);
        assertTrue(other.getBeforeDrawers().isEmpty());
    }

    private static boolean uploaded(WaterDrawer water) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, which fails every
        // test that reads the flag.
        Field f = WaterDrawer.class.getDeclaredField("isUploaded");
        f.setAccessible(true);
        return f.getBoolean(water);
    }

    /** A front drawer that notes whether the watermark had been drawn before it. */
    static class Front extends ExportTest.TestLayer {
        final MainRenderer renderer;
        /**
         * This stays null until draw runs, so assertFalse on it unboxes null and throws
         * NullPointerException. The assertion therefore also proves that the front drawer was
         * drawn.
         */
        Boolean waterBefore;
        Front(MainRenderer renderer) { this.renderer = renderer; }
        @Override public void draw(long time) {
            try {
                waterBefore = uploaded(renderer.getWaterDrawer());
            } catch (Exception e) {
                // draw cannot throw checked exceptions, so reflection failures are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    private static void frame(MainRenderer r) {
        // Calls follow the GL surface lifecycle with null GL handles: create, size to 720x1280,
        // set time 1000, then draw one frame.
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 720, 1280);
        r.time(1000);
        r.onDrawFrame(null);
    }

    /** With the watermark on, it is drawn after every other drawer; off, it is not made or not drawn. */
    @Test
    public void watermarkIsDrawnLastOnlyWhenOn() throws Exception {
        MainRenderer on = ExportUtils.INSTANCE.getVideoDrawer(twoPhotoTemplate("qiangsheng"), "", MainToken.INSTANCE.getMBitS(), true);
        assertNotNull(on.getWaterDrawer());
        Front front = new Front(on);
        on.addbeforeIDrawer(front);
        frame(on);
        // The flag was still false when the front drawer ran, and the next line shows it true
        // after the frame, so the watermark was drawn after it.
        assertFalse(front.waterBefore);
        assertTrue(uploaded(on.getWaterDrawer()));

        MainRenderer off = ExportUtils.INSTANCE.getVideoDrawer(twoPhotoTemplate("qiangsheng"), "", MainToken.INSTANCE.getMBitS(), false);
        // Passing false as the last argument builds no watermark drawer at all.
        assertNull(off.getWaterDrawer());

        on.setWater(false);
        // A fresh WaterDrawer starts with its flag false, so a true left over from the first frame
        // cannot hide whether setWater(false) skipped drawing.
        on.setWaterDrawer(new WaterDrawer(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        frame(on);
        assertFalse(uploaded(on.getWaterDrawer()));
    }

    /** TemplateActivity opens the preview with the picked template: the slot list shows the user's photos. */
    @Test
    public void previewShowsThePickedPhotos() throws Exception {
        TempData tmp = twoPhotoTemplate("qiangsheng");
        String bgVideo = RuntimeEnvironment.getApplication().getExternalFilesDir("template") + "/qiangsheng/db.mp4";
        // The shadow player needs media info for the template's background video path; 4000
        // matches the two 2000 spans.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bgVideo), new ShadowMediaPlayer.MediaInfo(4000, 0));
        PerviewActivity.Companion.openMain(RuntimeEnvironment.getApplication(), tmp, null);
        // openMain only starts an intent from the application context, so the test takes that
        // intent and builds the activity from it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PerviewActivity.class.getName(), started.getComponent().getClassName());
        PerviewActivity perview = Robolectric.buildActivity(PerviewActivity.class, started).setup().get();
        // Idling the main looper runs the work the activity posted during setup.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, perview.getMDrawer().getDrawers().size());
        RecyclerView slots = perview.findViewById(R.id.review_res);
        // The RecyclerView needs a measure and layout pass before it creates view holders; without
        // it, findViewHolderForAdapterPosition finds none.
        slots.measure(1000, 300);
        slots.layout(0, 0, 1000, 300);
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            ImageView shown = slots.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.iv_show);
            Bitmap bmp = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            // The slot must show the same bitmap instance that the drawer tree put in MainToken's
            // list, and the centre pixel confirms it is the right colour.
            assertSame(MainToken.INSTANCE.getMBitS().get(i), bmp);
            assertEquals(colors[i], bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2));
        }
    }

    /** ExportActivity as PerviewActivity.export() starts it; the test's input has no video track, so the encoder stops at once. */
    private ExportActivity startExport() throws Exception {
        signIn("13800000070");
        // Picasso's own provider gives it the context, as the manifest declares it.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".com.squareup.picasso");
        TempData tmp = twoPhotoTemplate("qiangsheng");
        // ExportActivity takes its inputs through companion fields, so every one is set before
        // setup() creates the activity.
        ExportActivity.Companion.setMPath(new File(RuntimeEnvironment.getApplication().getCacheDir(), "db.mp4").getPath());
        ExportActivity.Companion.setNative_path("");
        // Watermark on, so the export renderer has a WaterDrawer, as in
        // watermarkIsDrawnLastOnlyWhenOn.
        ExportActivity.Companion.setVideoDrawer(ExportUtils.INSTANCE.getVideoDrawer(tmp, "", MainToken.INSTANCE.getMBitS(), true));
        ExportActivity.Companion.setVideoDuration(4000);
        ExportActivity.Companion.setTmpConfig(tmp);
        ExportActivity.Companion.setBgPath(tmp.getMatter().get(0).getImg());
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // _zfm.mp4 is the same suffix the JSON template render uses in FFmpegTest.
        assertTrue(export.getOutputPath().endsWith("_zfm.mp4"));
        return export;
    }

    private static File writeMp4(ExportActivity export) throws Exception {
        File mp4 = new File(export.getOutputPath());
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            // 2048 zero bytes make a non-empty file at the output path, enough for the upload step
            // tested here.
            out.write(new byte[2048]);
        }
        return mp4;
    }

    public static Intent awaitPlay(ExportActivity export) throws InterruptedException {
        // await polls getNextStartedActivity until it returns an intent or 4 runs out.
        Intent play = await("VideoPlay2Activity is opened after the upload", 4, () -> shadowOf(export).getNextStartedActivity());
        assertEquals(VideoPlay2Activity.class.getName(), play.getComponent().getClassName());
        return play;
    }

    /** Once the export has written its mp4, ExportActivity uploads it and opens VideoPlay2Activity on it. */
    @Test
    public void exportedVideoIsUploadedAndPlayed() throws Exception {
        ExportActivity export = startExport();
        File mp4 = writeMp4(export);
        // upData is called directly, as if the encoder had finished writing the mp4.
        export.upData();
        Intent play = awaitPlay(export);
        assertEquals(mp4.getPath(), play.getStringExtra("path"));
        // A non-empty id shows the upload's response was passed on to the player screen.
        assertFalse(play.getStringExtra("id").isEmpty());
        assertTrue(export.isFinishing());
    }
}
