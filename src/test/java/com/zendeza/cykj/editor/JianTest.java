/*
 * Checks the JSON template flow end to end under Robolectric, using the polling and template
 * helpers inherited from AppTestBase. Template "105" is turned into a JianJson model, which then
 * feeds ExportJianUtils with per-segment bitmaps to build the drawer tree. The photo tools get a
 * real PNG from photo() and are polled until their result bitmap arrives. The zip check first
 * plants a wrong file, then re-downloads through EasyHttp and compares MD5s. Constants.INSTANCE
 * holds state that toJianJson fills, so getMainTracksTime is only read after the conversion.
 */
package com.zendeza.cykj.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.cj.videoeditor.drawer.VideoDrawer;
import com.example.cj.videoeditor.renderer.MainRenderer;
import com.example.cj.videoeditor.utils.ExportJianUtils;
import com.lorritix.samples.renderer.FrameBufferDrawer;
import com.zendeza.cykj.AppTestBase;
import com.zendeza.cykj.R;
import com.zendeza.cykj.tool.WeddingActivity;
import com.zendeza.editor.bean.JianJson;
import com.zendeza.editor.bean.TempData;
import com.zendeza.editor.bean.UpMdBean;
import com.zendeza.editor.http.CPresenter;
import com.zendeza.editor.utlis.Constants;
import com.zendeza.editor.utlis.FileSizeUtil;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.DownloadProgressCallBack;
import com.zhouyou.http.exception.ApiException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/** JSON ("jian") templates: the model, the drawer tree, and the photo tools that upload and poll. */
@RunWith(RobolectricTestRunner.class)
public class JianTest extends AppTestBase {

    /** A real PNG on disk, as the picker hands over (written with ImageIO: the server reads it). */
    private static File photo(String name) throws Exception {
        // The file sits in the app's cache dir under the caller's name, so a second call with the
        // same name overwrites it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The single fillRect covers the whole 120x160 image, so every pixel has the same colour.
        BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x33, 0x66, 0x99));
        g.fillRect(0, 0, 120, 160);
        // The Graphics2D is released before ImageIO encodes the image.
        g.dispose();
        ImageIO.write(img, "png", file);
        return file;
    }

    /** The served template parses into the model: config flags copied, segments joined to their materials. */
    @Test
    public void templateJsonParsesIntoTheModel() throws Exception {
        TempData tmp = openJianTemplate("105");
        // toJianJson both returns the model and stores it on the TempData, which the assertSame
        // below relies on.
        JianJson jian = Constants.INSTANCE.toJianJson(tmp);
        assertSame(jian, tmp.getJianJson());
        assertEquals("jian_shiguang", jian.getName());
        assertEquals("2", jian.getConfig().getPhoto());
        assertFalse(tmp.isKoutu());
        assertEquals(3, jian.getMaterials().getVideos().size());

        JianJson.TracksDTO main = jian.getTracks().get(0);
        assertTrue(main.isMain_tracks());
        assertEquals("video", main.getSegments().get(0).getType());
        assertEquals("main.mp4", main.getSegments().get(0).getMatter().getPath());
        // This value is read from Constants, not from the model, and it is set by the toJianJson
        // call above. It uses the same units as the target time ranges, where photo2 starts at
        // 500000.
        assertEquals(1000000L, Constants.INSTANCE.getMainTracksTime());

        // This is the second segment of the second track, which is a replace track, so it is one
        // of the photo slots.
        JianJson.TracksDTO.SegmentsDTO photo2 = jian.getTracks().get(1).getSegments().get(1);
        assertTrue(jian.getTracks().get(1).isReplace());
        assertEquals("v_photo2", photo2.getMaterialId());
        assertEquals("photo", photo2.getMatter().getType());
        assertEquals(500000, (int) photo2.getTargetTimerange().getStart());
        assertEquals(2, (int) photo2.getRenderIndex());
    }

    /** ExportJianUtils: the main video is the root, each replaced photo a FrameBufferDrawer in render order. */
    @Test
    public void drawerTreeHasALayerPerReplacedPhoto() throws Exception {
        TempData tmp = openJianTemplate("105");
        JianJson jian = Constants.INSTANCE.toJianJson(tmp);
        // The slots, as the picker (MatisseJIanActivity) sets them, and the user's photos by segment id.
        ArrayList<JianJson.TracksDTO.SegmentsDTO> slots = new ArrayList<>();
        // The bitmaps are keyed by segment id, and ExportJianUtils matches them to slots through
        // those keys; the bits.remove below shows this.
        HashMap<String, Bitmap> bits = new HashMap<>();
        for (JianJson.TracksDTO track : jian.getTracks()) {
            if (!track.isReplace()) continue;
            for (JianJson.TracksDTO.SegmentsDTO seg : track.getSegments()) {
                // Inserting at index 0 builds the slot list in the reverse of the order the
                // segments are met across the replace tracks.
                slots.add(0, seg);
                // Each slot gets a blank 72x128 bitmap, since only the presence of a bitmap
                // matters to the layer count here.
                bits.put(seg.getId(), Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888));
            }
        }
        jian.setChekMatter(slots);

        MainRenderer tree = ExportJianUtils.INSTANCE.getVideoDrawer(RuntimeEnvironment.getApplication(), jian, bits, false, false);
        assertTrue(tree instanceof VideoDrawer);
        // Two drawers means one layer per replaced photo, and the next two lines check their order
        // by matter id.
        assertEquals(2, tree.getDrawers().size());
        assertEquals("s_photo1", ((FrameBufferDrawer) tree.getDrawers().get(0)).getMMatter().getId());
        assertEquals("s_photo2", ((FrameBufferDrawer) tree.getDrawers().get(1)).getMMatter().getId());
        assertTrue(tree.getBeforeDrawers().isEmpty());
        assertNotNull(tree.getWaterDrawer());

        // The cut-out screen draws its own photo: no photo layers; a slot without a photo gets none either.
        jian.setKou(true);
        // With kou set, no photo layers are built even though every slot still has a bitmap.
        assertTrue(ExportJianUtils.INSTANCE.getVideoDrawer(RuntimeEnvironment.getApplication(), jian, bits, true, false).getDrawers().isEmpty());
        // Kou is cleared again so that the next check varies only the bitmap map.
        jian.setKou(false);
        // Removing s_photo1's bitmap leaves one slot without a photo, which drops exactly one
        // layer (2 becomes 1).
        bits.remove("s_photo1");
        assertEquals(1, ExportJianUtils.INSTANCE.getVideoDrawer(RuntimeEnvironment.getApplication(), jian, bits, true, false).getDrawers().size());
    }

    /** Old-photo restore, started as Home2Fragment starts it: upload, then the restored photo under the slider. */
    @Test
    public void repairUploadsAndShowsTheRestoredPhoto() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RepairActivity.class)
                .putExtra("path", photo("old.png").getPath()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RepairActivity screen = Robolectric.buildActivity(RepairActivity.class, intent).setup().get();
        // The upload and the restored download complete asynchronously, so the test polls until
        // the second bitmap is set rather than asserting at once.
        until("restored photo", 20, () -> screen.getMBitmap2() != null);
        assertFalse(screen.getDownloadDialog().isShowing());
        // The restored bitmap must be the very instance shown in imgBg, not a copy.
        assertSame(screen.getMBitmap2(), ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imgBg)).getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.seekBar).getVisibility());
    }

    /** Wedding photo: the first style is sent as an AI task, polled on task_info until done, and shown. */
    @Test
    public void weddingPollsTheAiTaskAndShowsTheResult() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeddingActivity.class)
                .putExtra("path", photo("me.png").getPath()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WeddingActivity screen = Robolectric.buildActivity(WeddingActivity.class, intent).setup().get();
        // The limit is wider than for the repair because the AI task is polled repeatedly on
        // task_info before its result exists.
        until("AI result", 30, () -> screen.getMBitmap2() != null);
        assertFalse(screen.getDownloadDialog().isShowing());
        // A non-empty selImg shows that a style was chosen and sent.
        assertFalse(screen.getSelImg().isEmpty());
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0);
        assertSame(screen.getMBitmap2(), ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imgBg)).getDrawable()).getBitmap());
    }


    /**
     * KouActivity's template check: a zip whose FileSizeUtil MD5 differs from CPresenter's is downloaded
     * again as downMatter does, and then matches; a download that fails reaches onError.
     */
    @Test
    public void templateZipIsCheckedByMd5AndAFailedDownloadReportsAnError() throws Exception {
        String url = openJianTemplate("104").getTmpDetail().getMaterials_url();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("template_zip");
        // This is the same file name that download() saves to, so the download overwrites the
        // planted file.
        File zip = new File(dir, "jian_koutu_chunri.zip");
        // Planting wrong bytes guarantees that the first MD5 comparison differs, forcing a
        // re-download.
        Files.write(zip.toPath(), "not the template".getBytes());
        // call() turns the presenter's callback into a returned value.
        UpMdBean md5 = call(v -> new CPresenter(RuntimeEnvironment.getApplication()).getFileMd5(url, v));
        assertFalse(md5.getData().getMd5().isEmpty());
        assertNotEquals(md5.getData().getMd5(), FileSizeUtil.getFileMD5(zip.getPath()));

        assertNotEquals("error", download(url, dir));
        assertEquals(md5.getData().getMd5(), FileSizeUtil.getFileMD5(zip.getPath()));
        // Only the URL's file name changes, so the server has no such file and the callback must
        // end in onError.
        assertEquals("error", download(url.replace("jian_koutu_chunri.zip", "missing.zip"), dir));
    }

    private static String download(String url, File dir) throws InterruptedException {
        // The reference stays null until onComplete or onError sets it, and await polls it until
        // it is non-null or 10 runs out.
        AtomicReference<String> done = new AtomicReference<>();
        EasyHttp.downLoad(url).savePath("/" + dir + "/").saveName("jian_koutu_chunri.zip")
                .execute(new DownloadProgressCallBack<String>() {
                    @Override public void update(long bytesRead, long contentLength, boolean finished) { }
                    @Override public void onStart() { }
                    @Override public void onComplete(String path) { done.set(path); }
                    // "error" cannot be a saved path, which lets callers tell failure from success
                    // by comparing strings.
                    @Override public void onError(ApiException e) { done.set("error"); }
                });
        return await("download", 10, done::get);
    }
}
