/*
 * Robolectric tests drive the image pickers end to end: ImagePicker's grid from the feedback and
 * avatar screens, the crop screen for template slots, and the Matisse pickers for timeline and
 * fixed templates, on through the preview and export. The test's MediaProvider serves as
 * MediaStore with an in-memory SQLite table, and setUp registers it along with Picasso's provider
 * and the storage and camera permissions. addPhoto writes a real JPEG and inserts its row, so
 * every grid lists files that exist. openPicker and pickTwoAndConfirm take a timeline template up
 * to the point where MatisseJIanActivity prepares it. The tests then follow the success,
 * missing-face and failed-download outcomes, and share their callers and Intents through fields.
 */
package com.zhihu.matisse.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.zendeza.cykj.AppTestBase;
import com.zendeza.cykj.activity.user.IdeaActivity;
import com.zendeza.editor.activity.ImageCropwActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The pickers: ImagePicker's grid, the crop screen, and the template's photo picker. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest extends AppTestBase {

    /** The device's MediaStore for the test: one table of files, as the media provider keeps it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Created in onCreate and used by every query and insert.
         */
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            // A null path gives an in-memory database, so the table is lost when the provider goes
            // away.
            db = SQLiteDatabase.create(null);
            // One table holds every media kind; its columns are the ones the pickers query and
            // addPhoto writes.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT,"
                    + " media_type INTEGER, _size INTEGER, duration INTEGER, width INTEGER, height INTEGER,"
                    + " bucket_id TEXT, bucket_display_name TEXT, _display_name TEXT, date_added INTEGER, date_modified INTEGER,"
                    + " title TEXT, title_key TEXT, artist TEXT)");
            return true;
        }

        /**
         * Maps the request URI to MediaStore's media type: a path containing /images/ gives 1,
         * /video/ gives 3, and anything else gives 0, which applies no type filter.
         */
        private static int mediaType(Uri uri) {
            String p = uri.getPath();
            return p.contains("/images/") ? 1 : p.contains("/video/") ? 3 : 0;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Wrapping the caller's selection in parentheses makes the added AND clauses apply to
            // all of it; a null selection becomes "1", which matches every row.
            String where = selection == null ? "1" : "(" + selection + ")";
            int type = mediaType(uri);
            if (type != 0) where += " AND media_type=" + type;
            String last = uri.getLastPathSegment();
            // A numeric last segment selects one row, for example .../images/media/5 adds _id=5.
            if (last != null && last.matches("\\d+")) where += " AND _id=" + last;
            return db.query("files", projection, where, args, null, null, order);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Copies the values so that the media type can be added without changing the caller's
            // object.
            ContentValues row = new ContentValues(values);
            if (!row.containsKey("media_type")) row.put("media_type", mediaType(uri));
            // The returned URI ends with the new row id; SQLiteDatabase.insert returns -1 on
            // failure, which would end up in the URI.
            return ContentUris.withAppendedId(uri, db.insert("files", null, row));
        }

        /**
         * The provider has no MIME type lookup, and its delete and update change nothing and
         * report 0 rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the provider under MediaStore's authority, so content-resolver calls for media
        // reach the test table.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Picasso's own provider gives it the context; on a device the merged manifest registers it.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Writes a real image file and adds it to MediaStore as the media scanner would. */
    private String addPhoto(String name, int width, int height, long time) throws Exception {
        // Photos go under DCIM in the app's external files directory, so the tests can rebuild
        // their paths from the names.
        File dir = new File(app.getExternalFilesDir(null), "DCIM");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Compressed to a real JPEG so that thumbnail loading and decoding in the pickers have
            // a file to read.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        values.put("duration", 0);
        // All photos share one bucket, so each picker shows them in a single folder.
        values.put("bucket_id", "dcim");
        values.put("bucket_display_name", "DCIM");
        // The time orders the grid, newest first: of 1000 and 2000, the 2000 photo comes first.
        values.put(MediaStore.MediaColumns.DATE_ADDED, time);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time);
        assertNotNull(app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        return file.getAbsolutePath();
    }

    /**
     * Searches depth first and returns the first RecyclerView at or below root, or null if there
     * is none.
     */
    private static RecyclerView recycler(View root) {
        if (root instanceof RecyclerView) return (RecyclerView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = recycler(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The feedback screen's add tile opens ImageGridActivity; a tapped photo comes back as its path. */
    @Test
    public void imageGridReturnsThePickedPhoto() throws Exception {
        addPhoto("old.jpg", 60, 40, 1000);
        String newest = addPhoto("new.jpg", 60, 40, 2000);
        IdeaActivity idea = Robolectric.buildActivity(IdeaActivity.class).setup().get();
        // Lets the feedback screen finish its start-up work before its tiles are read.
        idle(10);
        RecyclerView tiles = idea.findViewById(com.zendeza.cykj.R.id.recycler);
        // The first tile of the feedback screen's list opens the grid.
        tiles.getChildAt(0).findViewById(com.zendeza.cykj.R.id.iv).performClick();
        // Started for a result, so the reply can be handed back through receiveResult below.
        Intent open = shadowOf(idea).getNextStartedActivityForResult().intent;
        assertEquals(ImageGridActivity.class.getName(), open.getComponent().getClassName());

        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, open).setup().get();
        idle(10);
        RecyclerView cells = recycler(grid.getWindow().getDecorView());
        assertEquals(3, cells.getAdapter().getItemCount()); // the camera cell, then the photos newest first
        cells.getChildAt(1).performClick(); // the feedback screen allows five: a tap checks, "done" returns
        grid.findViewById(com.lzy.imagepicker.R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        Intent data = shadowOf(grid).getResultIntent();
        @SuppressWarnings("unchecked")
        ArrayList<ImageItem> items = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
        // The checked cell is the newest photo, new.jpg.
        assertEquals(newest, items.get(0).path);

        // Delivers the grid's result to the feedback screen as the system would, which adds the
        // path to its image list.
        shadowOf(idea).receiveResult(open, Activity.RESULT_OK, data);
        assertTrue(idea.getListImg().contains(newest));
    }

    /**
     * Me tab → avatar: ImageGridActivity (one photo, crop on) shows the photo's thumbnail through
     * Picasso, a tap fills the crop box, 完成 saves an 800×800 crop, and MeFragment uploads it as
     * the new avatar.
     */
    @Test
    public void avatarIsCroppedAndUploaded() throws Exception {
        // A 600 by 800 photo, so the 800 by 800 crop below is not simply the original size.
        addPhoto("me.jpg", 600, 800, 1000);
        signIn("13800000062");
        com.zendeza.editor.utlis.SpUtils.Companion.getInstance(app).putBoolean("agree", false);
        com.zendeza.cykj.MainActivity main = Robolectric.buildActivity(com.zendeza.cykj.MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // past the tabs' click guard
        main.findViewById(com.zendeza.cykj.R.id.tab5).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String before = com.zendeza.editor.MainToken.INSTANCE.getAvatar();
        // The avatar on the fifth tab opens the grid for a result.
        main.findViewById(com.zendeza.cykj.R.id.iv_face).performClick();
        Intent open = await("the image grid", 5, () -> shadowOf(main).getNextStartedActivityForResult()).intent;

        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, open).setup().get();
        RecyclerView cells = recycler(grid.getWindow().getDecorView());
        // Picasso loads the thumbnail asynchronously, so the wait checks that the drawable is set
        // on the first photo cell, after the camera cell.
        until("the thumbnail", 10, () -> cells.getChildCount() > 1 && ((android.widget.ImageView) cells.getChildAt(1)
                .findViewById(com.lzy.imagepicker.R.id.iv_thumb)).getDrawable() != null);
        cells.getChildAt(1).performClick();
        android.widget.ImageView box = grid.findViewById(com.lzy.imagepicker.R.id.cv_crop_image);
        until("the crop box", 10, () -> box.getDrawable() != null);
        // Confirming the crop writes the cropped file and finishes the grid with it as the result.
        grid.findViewById(com.lzy.imagepicker.R.id.btn_crop_ok).performClick();
        assertTrue(grid.isFinishing());
        Intent data = shadowOf(grid).getResultIntent();
        @SuppressWarnings("unchecked")
        ArrayList<ImageItem> items = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        // Decodes the bounds only, which is enough to check the crop's size.
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(items.get(0).path, size);
        assertEquals(800, size.outWidth);
        assertEquals(800, size.outHeight);

        shadowOf(main).receiveResult(open, Activity.RESULT_OK, data);
        // The avatar stored in MainToken changes once the upload succeeds; String.valueOf lets a
        // null earlier avatar be compared.
        until("the new avatar", 10, () -> !String.valueOf(before).equals(com.zendeza.editor.MainToken.INSTANCE.getAvatar()));
    }

    /** A template slot's photo is cropped to the slot's shape: 90% of the screen wide, the slot's ratio. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropKeepsTheSlotsSize() throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The crop screen takes its source bitmap from this static field rather than from the
        // Intent.
        ImageCropwActivity.Companion.setMBitmap(photo);
        AtomicReference<Bitmap> cropped = new AtomicReference<>();
        // The listener receives the cropped bitmap when the button is pressed.
        ImageCropwActivity.Companion.setListener(cropped::set);
        // 331 by 436 is the slot's size; only its ratio matters for the crop.
        ImageCropwActivity.Companion.openMain(app, 331, 436);
        Intent open = shadowOf(app).getNextStartedActivity();
        ImageCropwActivity crop = Robolectric.buildActivity(ImageCropwActivity.class, open).setup().get();
        idle(10);
        crop.findViewById(com.zendeza.editor.R.id.btn).performClick();

        int screen = app.getResources().getDisplayMetrics().widthPixels;
        Bitmap out = cropped.get();
        assertNotNull(out);
        // For a 320-pixel-wide screen, the width is (int)(320 × 0.9) = 288 and the height
        // (int)(288 × 436 / 331) = 379.
        assertEquals((int) (screen * 0.9), out.getWidth());
        assertEquals((int) (screen * 0.9 * 436 / 331), out.getHeight());
        // The centre pixel shows that the crop contains the photo and not a background.
        assertEquals(Color.BLUE, out.getPixel(out.getWidth() / 2, out.getHeight() / 2));
        assertEquals(Color.BLUE, out.getPixel(0, out.getHeight() - 1)); // the photo covers the whole box
        assertTrue(crop.isFinishing());
    }

    /**
     * These fields carry the calling activity, the picker Intent and the built template from
     * openPicker into the tests, because receiveResult needs the same Intent that was started.
     */
    private com.zendeza.cykj.activity.TemplateActivity caller;
    private com.zendeza.cykj.activity.Template2Activity jianCaller;
    private Intent pickerIntent;
    private com.zendeza.editor.bean.TempData config;

    /**
     * The server's two-slot JSON template (id 105) opens the picker as Template2Activity.openJianjson does, its
     * archive at materialsUrl (null: the server's own) and the face check on as the server's
     * check_face 0 turns it on. Two photos are in MediaStore; confirm stays off until one is picked.
     */
    private MatisseJIanActivity openPicker(String materialsUrl, boolean checkFace) throws Exception {
        addPhoto("a.jpg", 90, 160, 1000);
        addPhoto("b.jpg", 90, 160, 2000);
        // Template 105 comes from the test server; its name must be jian_shiguang, the folder the
        // later steps use.
        com.zendeza.editor.bean.TemplateBean list = call(v -> new com.zendeza.editor.http.CPresenter(app).getTemplatesDetails("105", v));
        com.zendeza.editor.bean.TemplateData template = list.getData().getList().get(0);
        assertEquals("jian_shiguang", template.getTmpDetail().getName());

        jianCaller = Robolectric.buildActivity(com.zendeza.cykj.activity.Template2Activity.class).setup().get();
        com.zendeza.editor.bean.TemplateData temp = template;
        // openJianying hands its callback the template's timeline JSON; the callback builds the
        // TempData passed to openJianjson, which starts the picker.
        com.zendeza.cykj.utli.TempOpenUtil.INSTANCE.openJianying(jianCaller, temp, json -> {
            config = new com.zendeza.editor.bean.TempData();
            config.setJianjson(json);
            config.setTmpDetail(temp.getTmpDetail());
            // A non-null URL replaces the server's archive location, which is how
            // aFailedTemplateDownloadKeepsThePicker makes the download fail.
            if (materialsUrl != null) config.getTmpDetail().setMaterials_url(materialsUrl);
            // The flag is inverted: a check_face of 0 turns the face check on and 1 turns it off.
            config.getTmpDetail().setCheck_face(checkFace ? 0 : 1);
            config.setMusic_title(temp.getMusic_title());
            config.setMusic_id(temp.getMusic_id());
            config.setTmp_title(temp.getTmp_title());
            config.setTmp_img(temp.getThumb_img());
            jianCaller.openJianjson(config);
            return kotlin.Unit.INSTANCE;
        });
        pickerIntent = await("the picker", 10, () -> shadowOf(jianCaller).getNextStartedActivityForResult()).intent;
        assertEquals(MatisseJIanActivity.class.getName(), pickerIntent.getComponent().getClassName());

        MatisseJIanActivity picker = Robolectric.buildActivity(MatisseJIanActivity.class, pickerIntent).setup().get();
        View confirm = picker.findViewById(com.zhihu.matisse.R.id.select_confirm_tv);
        assertTrue(!confirm.isEnabled()); // no photo picked yet: no confirm
        return picker;
    }

    /** Taps the two photos of the picker's grid (newest first) into the slots, then confirm. */
    private static android.app.Dialog pickTwoAndConfirm(MatisseJIanActivity picker) throws Exception {
        // Holds the grid so the waiting lambda can store it and the code after it can read it.
        AtomicReference<RecyclerView> grid = new AtomicReference<>();
        until("the photo grid", 10, () -> {
            grid.set(recycler(picker.findViewById(com.zhihu.matisse.R.id.container)));
            return grid.get() != null && grid.get().getChildCount() >= 3;
        });
        // Three items: the camera cell and the two photos from openPicker.
        assertEquals(3, grid.get().getAdapter().getItemCount()); // the camera cell and two photos
        // Taps b.jpg (newest) and then a.jpg, filling slots 0 and 1 in that order.
        grid.get().getChildAt(1).performClick();
        grid.get().getChildAt(2).performClick();
        View confirm = picker.findViewById(com.zhihu.matisse.R.id.select_confirm_tv);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // Confirming shows a progress dialog while the template is prepared; it is returned for
        // the tests to watch.
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        return progress;
    }

    /**
     * Two photos fill the template's two slots in tap order; confirm prepares the template (face
     * crops through OpenCV, archive download and unzip, text) and hands it back: Template2Activity
     * opens PerviewJianActivity, whose photo swap puts an own photo into slot 1.
     */
    @Test
    public void templatePickerReturnsTheFilledTemplateToItsCaller() throws Exception {
        // Uses the server's archive with the face check off, so preparation can run to the end.
        MatisseJIanActivity picker = openPicker(null, false);
        android.app.Dialog progress = pickTwoAndConfirm(picker);
        until("the filled template", 60, picker::isFinishing);
        progress.dismiss(); // stops the picker's progress thread
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        com.zendeza.editor.bean.TempData filled = (com.zendeza.editor.bean.TempData) result.getSerializableExtra("tempData");
        String newer = new File(app.getExternalFilesDir(null), "DCIM/b.jpg").getPath();
        String older = new File(app.getExternalFilesDir(null), "DCIM/a.jpg").getPath();
        // Slot 0 holds the first-tapped photo, b.jpg, and slot 1 holds a.jpg.
        assertEquals(newer, filled.getMatter().get(0).getPath());
        assertEquals(older, filled.getMatter().get(1).getPath());

        // Returns the filled template to Template2Activity, which then starts PerviewJianActivity.
        shadowOf(jianCaller).receiveResult(pickerIntent, Activity.RESULT_OK, result);
        // main.mp4 gets a 1000 ms duration so the preview's player can prepare.
        String main = app.getExternalFilesDir("template") + "/jian_shiguang/main.mp4";
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource(main),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(main),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        com.zendeza.cykj.editor.PerviewJianActivity jian = Robolectric.buildActivity(
                com.zendeza.cykj.editor.PerviewJianActivity.class, shadowOf(jianCaller).getNextStartedActivity()).setup().get();
        // d.jpg, at time 4000, is the newest photo, so pickOne's tap on the first photo cell
        // returns it.
        String own = addPhoto("d.jpg", 90, 160, 4000);
        String slot = filled.getMatter().get(0).getSegments_id();
        // The swap is detected by the map holding a different bitmap object for slot 0.
        Bitmap before = com.zendeza.editor.MainToken.INSTANCE.getMBitMap().get(slot);
        jian.change();
        Intent swap = shadowOf(jian).getNextStartedActivityForResult().intent;
        shadowOf(jian).receiveResult(swap, Activity.RESULT_OK, pickOne(swap));
        until("the swapped slot", 20, () -> com.zendeza.editor.MainToken.INSTANCE.getMBitMap().get(slot) != before);
        assertEquals(own, jian.getTmpConfig().getMatter().get(0).getImg());
    }

    /** The single-photo picker as the previews' swap opens it: a tap on the newest photo returns it. */
    private static Intent pickOne(Intent swap) throws Exception {
        // The swap opens the single-photo MatisseActivity.
        assertEquals(MatisseActivity.class.getName(), swap.getComponent().getClassName());
        MatisseActivity single = Robolectric.buildActivity(MatisseActivity.class, swap).setup().get();
        AtomicReference<RecyclerView> grid = new AtomicReference<>();
        until("the photo grid", 10, () -> {
            grid.set(recycler(single.findViewById(com.zhihu.matisse.R.id.container)));
            return grid.get() != null && grid.get().getChildCount() >= 2;
        });
        // Child 0 is the camera cell, so child 1 is the newest photo; with one photo allowed, the
        // tap finishes the picker at once.
        grid.get().getChildAt(1).performClick();
        assertTrue(single.isFinishing());
        return shadowOf(single).getResultIntent();
    }

    /**
     * With the face check on, a photo without a face stops the preparation and marks its slot;
     * emptying the slots again turns confirm off.
     */
    @Test
    public void aPhotoWithoutAFaceIsSentBack() throws Exception {
        // The face check is on, and addPhoto's photos are a solid colour, so no face is found.
        MatisseJIanActivity picker = openPicker(null, true);
        android.app.Dialog progress = pickTwoAndConfirm(picker);
        until("the progress dialog to close", 30, () -> !progress.isShowing());
        assertTrue("the face check closes the progress dialog", !progress.isShowing());
        assertEquals("第1未检测到人脸的图片，请重新选择", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!picker.isFinishing());
        RecyclerView slots = picker.findViewById(com.zhihu.matisse.R.id.select_rv);
        // The slot holding the photo without a face is marked as selected for replacement.
        until("the slot to replace", 5, () -> slots.getChildAt(0).findViewById(com.zhihu.matisse.R.id.all).isSelected());
        assertTrue(slots.getChildAt(0).findViewById(com.zhihu.matisse.R.id.all).isSelected()); // the slot to replace
        assertTrue(!slots.getChildAt(1).findViewById(com.zhihu.matisse.R.id.all).isSelected());
        // too few photos: once every slot is emptied again, confirm is off
        slots.getChildAt(0).findViewById(com.zhihu.matisse.R.id.select_delete_iv).performClick();
        // With one slot still filled, confirm stays on.
        assertTrue(picker.findViewById(com.zhihu.matisse.R.id.select_confirm_tv).isEnabled());
        slots.getChildAt(1).findViewById(com.zhihu.matisse.R.id.select_delete_iv).performClick();
        // Emptying the last slot turns confirm off.
        assertTrue(!picker.findViewById(com.zhihu.matisse.R.id.select_confirm_tv).isEnabled());
    }

    /** The template's archive is missing on the server: the download fails, the dialog closes with the error and the picker stays. */
    @Test
    public void aFailedTemplateDownloadKeepsThePicker() throws Exception {
        // The archive URL names a file that the server does not have.
        MatisseJIanActivity picker = openPicker(server.baseUrl() + "/files/no-such-template.zip", false);
        android.app.Dialog progress = pickTwoAndConfirm(picker);
        until("the progress dialog to close", 30, () -> !progress.isShowing());
        assertTrue("the download error closes the progress dialog", !progress.isShowing());
        // The toast text is not fixed here; only that an error was shown.
        assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!picker.isFinishing());
    }

    /**
     * A fixed template (no timeline JSON) from the home list: "use this template" opens
     * MatisseActivity; confirm is off until the slot is filled. A failed archive download keeps the
     * picker; then the photo is uploaded, the archive fetched and unpacked, and the filled template
     * goes back to TemplateActivity, which opens the preview; its export runs to the player.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = {com.zendeza.cykj.editor.ExportTest.TimedExtractor.class,
            com.zendeza.cykj.editor.ExportTest.SurfaceCodec.class, com.zendeza.cykj.editor.ExportTest.SwapToEncoder.class})
    public void aFixedTemplateIsFilledAndOpensThePreview() throws Exception {
        // c.jpg, at time 3000, is the newest photo in this test, so the first photo cell is it.
        String photo = addPhoto("c.jpg", 90, 160, 3000);
        signIn("13800000061");
        com.zendeza.editor.bean.TemplateBean list = call(v -> new com.zendeza.editor.http.CPresenter(app).getTmpData("", "1", v));
        ArrayList<com.zendeza.editor.bean.TemplateData> one = new ArrayList<>();
        // Keeps only the fixed template named 20030_KaiXinMeiYiTian from the home list.
        for (com.zendeza.editor.bean.TemplateData t : list.getData().getList()) {
            if ("20030_KaiXinMeiYiTian".equals(t.getTmpDetail().getName())) one.add(t);
        }
        // TemplateActivity reads its pages from this static list, and the extras give the start
        // position 0 and the second value "1".
        com.zendeza.cykj.activity.TemplateActivity.Companion.setListData(one);
        Intent intent = new Intent(app, com.zendeza.cykj.activity.TemplateActivity.class)
                .putExtra(com.zendeza.cykj.activity.TemplateActivity.Companion.getPOSITION(), 0)
                .putExtra(com.zendeza.cykj.activity.TemplateActivity.Companion.getPOSITION() + "1", "1");
        caller = Robolectric.buildActivity(com.zendeza.cykj.activity.TemplateActivity.class, intent).setup().get();
        // Awaits the first page's "use this template" button; null while the pager or row is not
        // yet bound keeps the wait going.
        View use = await("the template's row", 10, () -> {
            RecyclerView rows = recycler(caller.findViewById(com.zendeza.cykj.R.id.viewPager));
            RecyclerView.ViewHolder row = rows == null ? null : rows.findViewHolderForAdapterPosition(0);
            return row == null ? null : row.itemView.findViewById(com.zendeza.cykj.R.id.ll_btn2);
        });
        use.performClick();
        pickerIntent = await("the picker", 10, () -> shadowOf(caller).getNextStartedActivityForResult()).intent;
        assertEquals(MatisseActivity.class.getName(), pickerIntent.getComponent().getClassName());

        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, pickerIntent).setup().get();
        View confirm = picker.findViewById(com.zhihu.matisse.R.id.select_confirm_tv);
        AtomicReference<RecyclerView> grid = new AtomicReference<>();
        until("the photo grid", 10, () -> {
            grid.set(recycler(picker.findViewById(com.zhihu.matisse.R.id.container)));
            return grid.get() != null && grid.get().getChildCount() >= 2;
        });
        assertTrue(!confirm.isEnabled()); // the slot is empty
        // With the slot filled, confirm turns on.
        grid.get().getChildAt(1).performClick(); // after the camera cell
        assertTrue(confirm.isEnabled());

        // The picker reads the current template from Constants, so changing its archive URL here
        // makes the first confirm fail.
        com.zendeza.editor.bean.TmpDetailData detail = com.zendeza.editor.utlis.Constants.INSTANCE.getTempData().getTmpDetail();
        String archive = detail.getMaterials_url();
        detail.setMaterials_url(server.baseUrl() + "/files/no-such-template.zip");
        confirm.performClick();
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        until("the progress dialog to close", 10, () -> !progress.isShowing());
        // The failed download ends in this toast and keeps the picker open.
        assertEquals("数据解析失败", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!picker.isFinishing());

        // Restores the real archive, so the second confirm goes through upload, download and
        // unpack.
        detail.setMaterials_url(archive);
        confirm.performClick();
        until("the filled template", 30, picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        com.zendeza.editor.bean.TempData filled = (com.zendeza.editor.bean.TempData) result.getSerializableExtra("tempData");
        // The slot's image is the picked file.
        assertEquals(photo, filled.getMatter().get(0).getImg());
        assertTrue(!filled.getImgData().getKoutu_share_img_url().isEmpty()); // the upload's picture
        // db.mp4 is unpacked from the archive, and one bitmap is kept for the one slot.
        assertTrue(new File(app.getExternalFilesDir("template"), "20030_KaiXinMeiYiTian/db.mp4").isFile());
        assertEquals(1, com.zendeza.editor.MainToken.INSTANCE.getMBitS().size());

        // Hands the picker's result to TemplateActivity, which opens PerviewActivity with the
        // filled template.
        shadowOf(caller).receiveResult(pickerIntent, Activity.RESULT_OK, result);
        Intent next = shadowOf(caller).getNextStartedActivity();
        assertEquals(com.zendeza.cykj.editor.PerviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(photo, ((com.zendeza.editor.bean.TempData) next.getSerializableExtra("PerviewActivity")).getMatter().get(0).getImg());

        // The unpacked db.mp4 gets a 4000 ms duration so the preview's player can prepare.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                new File(app.getExternalFilesDir("template"), "20030_KaiXinMeiYiTian/db.mp4").getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(4000, 0));
        com.zendeza.cykj.editor.PerviewActivity perview = Robolectric.buildActivity(com.zendeza.cykj.editor.PerviewActivity.class, next).setup().get();

        // Exported as the picker left it (no swap): the export's codecs run and the uploaded
        // video opens in VideoPlay2Activity with the picker's uploaded picture.
        com.zendeza.cykj.editor.ExportTest.bgVideo(filled);
        shadowOf(app).clearNextStartedActivities(); // the pickers started before
        // export() starts ExportActivity, whose codecs come from the ExportTest shadows set on
        // this test.
        perview.export();
        com.zendeza.cykj.editor.ExportActivity export = Robolectric.buildActivity(
                com.zendeza.cykj.editor.ExportActivity.class, shadowOf(perview).getNextStartedActivity()).setup().get();
        com.zendeza.cykj.editor.ExportTest.awaitClips();
        Intent play = com.zendeza.cykj.editor.PerviewTest.awaitPlay(export);
        // The video opened after export carries the picture that the picker uploaded.
        assertEquals(filled.getImgData().getKoutu_share_img_url(), play.getStringExtra("imgUrl"));

        // The preview's photo swap opens the picker for one photo, which comes back as "path" and "type".
        perview.change();
        // The preview's swap opens the single-photo picker, and its reply carries the newest
        // photo, c.jpg.
        Intent picked = pickOne(shadowOf(perview).getNextStartedActivityForResult().intent);
        assertEquals(photo, picked.getStringExtra("path"));
        assertEquals("", picked.getStringExtra("type")); // a photo, as changeImage reads it
    }
}
