package com.zendeza.cykj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.example.cj.videoeditor.activity.VideoCropw3Activity;
import com.zendeza.cykj.activity.ImageActivity;
import com.zendeza.cykj.activity.user.UserActivity;
import com.zendeza.cykj.activity.user.WorksActivity;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.JianJson;
import com.zendeza.editor.bean.TempData;
import com.zendeza.editor.bean.TemplateData;
import com.zendeza.editor.bean.ThemeData;
import com.zendeza.editor.bean.TmpDetailData;
import com.zendeza.editor.bean.TypeData;
import com.zendeza.editor.utlis.GsonManager;
import com.zhihu.matisse.internal.model.SelectedItemCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Every activity the manifest declares starts, with the extras its callers put. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesStartTest extends AppTestBase {

    /** Activities left out: the reason stands beside each. */
    private static final Set<String> LEFT_OUT = Set.of(
            "com.example.cj.videoeditor.activity.TextureCropwActivity", // nothing starts it; it needs a real video's size and tracks, left in a static
            "com.zendeza.cykj.editor.ExportActivity", // encodes at once the drawer tree its caller leaves in statics (PerviewTest starts it so)
            "com.zendeza.cykj.editor.Export2Activity", // the same as ExportActivity, for Perview2Activity's tree
            "com.zendeza.cykj.editor.ExportJianActivity", // the same, for the JSON template's tree
            "com.zendeza.cykj.editor.PerviewJianActivity", // opens the JSON template its caller downloaded into Constants.tempData
            "com.zhihu.matisse.ui.MatisseJIanActivity"); // the same (PickerTest starts it so)

    /** The extras the app's callers put (and the statics they fill), for the activities whose onCreate reads them. */
    private static Map<String, Intent> callerIntents() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "start.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, Intent> m = new HashMap<>();
        for (String tool : new String[]{"editor.RepairActivity", "tool.BackActivity", "tool.WeddingActivity", "editor.KouActivity"}) {
            m.put("com.zendeza.cykj." + tool, new Intent().putExtra("path", photo.getPath()));
        }
        TempData template = new TempData();
        template.setTmpDetail(new TmpDetailData("", "103", "", "", "start", 0, 0));
        TempData.Matter slot = new TempData.Matter(0L, 4000L, 72, 128, 0);
        slot.setImg(photo.getPath());
        template.setMatter(new ArrayList<>(List.of(slot)));
        template.setFull(true); // a full-frame template: no slot crop
        String bgVideo = RuntimeEnvironment.getApplication().getExternalFilesDir("template") + "/start/db.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bgVideo), new ShadowMediaPlayer.MediaInfo(4000, 0));
        m.put("com.zendeza.cykj.editor.PerviewActivity", new Intent().putExtra("PerviewActivity", template));
        m.put("com.zendeza.cykj.editor.Perview2Activity", new Intent().putExtra("PerviewActivity", template));
        // The editor tab opens the editor with no clip, "" (a 5 s video to the player).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(""), new ShadowMediaPlayer.MediaInfo(5000, 0));
        m.put("com.zendeza.cykj.editor.EidtVideoActivity", new Intent().putExtra("path", ""));
        String clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // PerviewJianActivity hands the video crop its slot and the picked clip in statics.
        TempData.Matter picked = new TempData.Matter(0L, 2000L, 72, 128, 0);
        picked.setImg(clip);
        VideoCropw3Activity.Companion.setMMatter(picked);
        VideoCropw3Activity.Companion.setSegment(GsonManager.getInstance().convert("{\"target_timerange\":{\"duration\":2000000}}", JianJson.TracksDTO.SegmentsDTO.class));
        m.put("com.zendeza.cykj.editor.EidtTestActivity", new Intent().putExtra("path", clip).putExtra("tmpConfig", template));
        m.put("com.zendeza.cykj.activity.ThemeActivity", new Intent().putExtra("ThemeActivity", new ThemeData.ThemeDataDTO()));
        m.put("com.zendeza.cykj.activity.TopicListActivity", new Intent().putExtra("TopicListActivity", new TypeData()));
        m.put("com.zendeza.cykj.activity.CateActivity", new Intent().putExtra("name", "").putExtra("id", "1"));
        m.put("com.zendeza.cykj.activity.compound.SuccessActivity", new Intent().putExtra("SuccessActivity", "").putExtra("SuccessActivity1", photo.getPath()));
        WorksActivity.Companion.getListData().add(new TemplateData()); // its caller fills this list before opening it
        for (String play : new String[]{"VideoPlayActivity", "VideoPlay2Activity"}) {
            m.put("com.zendeza.cykj.activity.compound." + play, new Intent().putExtra("path", photo.getPath())
                    .putExtra("id", "1").putExtra("imgUrl", "").putExtra("template_title", "").putExtra("music_title", ""));
        }
        Bundle none = new Bundle();
        none.putParcelableArrayList(SelectedItemCollection.STATE_SELECTION, new ArrayList<>());
        m.put("com.zhihu.matisse.internal.ui.SelectedPreviewActivity", new Intent().putExtra("extra_default_bundle", none));
        m.put("com.zhihu.matisse.internal.ui.BasePreviewActivity$AlbumPreviewActivity", new Intent()
                .putExtra("albumStr", "{\"mId\":\"-1\",\"mDisplayName\":\"All\"}").putExtra("extra_item", "{\"id\":1,\"mimeType\":\"image/png\"}")
                .putExtra("extra_default_bundle", none));
        return m;
    }

    /** Each declared activity is created, started and resumed without an exception; all failures are reported together. */
    @Test
    public void everyDeclaredActivityStarts() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] declared = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        assertTrue(declared.length > 50);
        Map<String, Intent> intents = callerIntents();
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        // An exception escaping on another thread or from RxJava would reach the crash reporter, which ends the process.
        Thread.UncaughtExceptionHandler crashReporter = Thread.getDefaultUncaughtExceptionHandler();
        String[] current = {""};
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(current[0] + ": " + describe(e)));
        try {
            for (ActivityInfo info : declared) {
                if (LEFT_OUT.contains(info.name)) continue;
                current[0] = info.name;
                start(info.name, intents.getOrDefault(info.name, new Intent()), failures);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(crashReporter);
            WorksActivity.Companion.getListData().clear();
            VideoCropw3Activity.Companion.setMMatter(null);
            VideoCropw3Activity.Companion.setSegment(null);
            MainToken.INSTANCE.getMBitS().clear();
        }
        assertTrue(failures.size() + " failed to start:\n" + String.join("\n", failures), failures.isEmpty());
    }

    private static void start(String name, Intent intent, List<String> failures) {
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            if (type == ImageActivity.class) { // its caller fills MainToken.mBitS, one row a bitmap
                MainToken.INSTANCE.getMBitS().clear();
                for (int i = 0; i < 3; i++) MainToken.INSTANCE.getMBitS().add(Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888));
            }
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            if (type == ImageActivity.class) { // the list lays out a row for each of the three bitmaps
                RecyclerView rows = screen.get().findViewById(R.id.recycler);
                rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                rows.layout(0, 0, 1080, 1920);
                assertEquals(3, rows.getChildCount());
            }
            if (type == UserActivity.class) { // a page for each of its two titles
                assertEquals(2, ((ViewPager) screen.get().findViewById(R.id.viewPager)).getAdapter().getCount());
            }
            screen.pause().stop().destroy();
        } catch (Throwable t) {
            failures.add(name + ": " + describe(t));
        }
    }

    /** The root cause and the app's frame nearest to it. */
    private static String describe(Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().matches("com\\.(zendeza|example|zhihu|lzy)\\..*")) return t + " at " + e;
        }
        return t.toString();
    }
}
