package com.zendeza.cykj.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.zendeza.cykj.AppTestBase;
import com.zendeza.editor.MainToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** One-click matting (KouActivity). */
@RunWith(RobolectricTestRunner.class)
public class KouTest extends AppTestBase {

    /**
     * Started as Home2Fragment starts it, with the downloaded cut-out as "path": the first matting
     * template is fetched, its archive downloaded and unzipped, its slot takes the cut-out cropped
     * to the slot's size (the face crop through OpenCV), and the preview lays the cut-out over the
     * template's video.
     */
    @Test
    public void cutOutIsPlacedOverTheFirstMattingTemplate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File cut = new File(app.getCacheDir(), "cut.png");
        Bitmap bmp = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(cut)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String bgVideo = app.getExternalFilesDir("template") + "/jian_koutu_chunri/main.mp4";
        ShadowMediaMetadataRetriever.addMetadata(bgVideo, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bgVideo), new ShadowMediaPlayer.MediaInfo(3000, 0));

        Intent intent = new Intent(app, KouActivity.class).putExtra("path", cut.getPath()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<KouActivity> controller = Robolectric.buildActivity(KouActivity.class, intent).setup();
        KouActivity kou = controller.get();
        await("the preview is built", 30, kou::getMDrawer);
        assertEquals("jian_koutu_chunri", kou.getCurrTemp().getTmpDetail().getName());
        assertEquals(cut.getPath(), kou.getTmpConfig().getMatter().get(0).getImg());
        Bitmap slot = MainToken.INSTANCE.getMBitMap().values().iterator().next();
        assertEquals(720, slot.getWidth());
        assertEquals(1280, slot.getHeight());
        assertEquals(3000, kou.getVideoDuration());
        assertEquals(1, kou.getPaster_view().getChildCount()); // the cut-out, over the video
        assertFalse(kou.getMBitmapMain().isRecycled()); // the slot's crop leaves the cut-out to the sticker
        controller.pause().stop().destroy();
    }
}
