/*
 * Robolectric tests drive the drafts tab, the works, likes and collection lists, push-notification
 * routing, the works pager, WeChat pay results, the messages tab and the timeline preview's
 * save-as-draft, all through real activities and the app's Animals table in App.daoSession. Drafts
 * are inserted directly with draft() or templateDraft(). draftsTab() then opens MainActivity,
 * switches to the second tab and lays out its pager so the DraftsFragment children exist, and
 * rows() lays out a fragment's list so its rows can be read. Server-backed tests sign in under
 * their own number, create data through CPresenter inside call(), and open MyWorksActivity or
 * WorksActivity from the Intent that their openMain starts. Static state that the screens read is
 * set before use: WorksActivity's list data, MainToken's bitmap maps, Constants' template and
 * TempOpenUtil's draft.
 */
package com.zendeza.cykj.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import com.zendeza.cykj.editor.PerviewJianActivity;
import com.zendeza.cykj.utli.TempOpenUtil;
import com.zendeza.editor.bean.JianJson;
import com.zendeza.editor.bean.TemplateBean;
import com.zendeza.editor.eventbus.ZanEvent;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import android.Manifest;
import android.os.Bundle;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zendeza.cykj.activity.user.WorksActivity;
import com.zendeza.cykj.editor.PerviewActivity;
import com.zendeza.cykj.wxapi.WXPayEntryActivity;
import com.zendeza.editor.bean.TempData;
import com.zendeza.editor.bean.TemplateData;
import com.zendeza.editor.bean.TmpDetailData;
import com.zendeza.editor.utlis.Constants;
import com.zendeza.editor.utlis.GsonManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import java.util.ArrayList;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zendeza.cykj.App;
import com.zendeza.cykj.AppTestBase;
import com.zendeza.cykj.MainActivity;
import com.zendeza.cykj.R;
import com.zendeza.cykj.activity.TemplateActivity;
import com.zendeza.cykj.activity.compound.VideoPlayActivity;
import com.zendeza.cykj.activity.user.MyWorksActivity;
import com.zendeza.cykj.db.Animals;
import com.zendeza.cykj.editor.EidtVideoActivity;
import com.zendeza.cykj.jpush.CPushMessageReceiver;
import com.zendeza.editor.BaseBean;
import com.zendeza.editor.BaseView;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.UserBean;
import com.zendeza.editor.http.CPresenter;
import com.zendeza.editor.utlis.SpUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.List;

import cn.jpush.android.service.JPushMessageReceiver;

/** Drafts, my works, push. */
@RunWith(RobolectricTestRunner.class)
public class DraftsTest extends AppTestBase {

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views are attached and its start-up code has run before a test reads them.
     */
    private <A extends Activity> A open(ActivityController<A> screen) {
        return screen.setup().get();
    }

    private static <V extends View> V laidOut(V list) {
        // A view in a Robolectric window gets no real layout pass, so this measures it at exactly
        // 1080 by 1920 and lays it out. A RecyclerView or pager then creates and binds its child
        // views, which is what lets getChildAt return rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Inserts and returns a draft stamped with the current time, with empty video and image paths
     * and an empty JSON object as data. The tests use type 0 for template drafts and type 1 for
     * edit drafts, and the insert gives the row the id that later assertions compare.
     */
    private static Animals draft(int type, String text) {
        Animals a = new Animals();
        a.setType(type);
        a.setTime(System.currentTimeMillis());
        a.setText(text);
        a.setVideoUrl("");
        a.setImgUrl("");
        a.setData("{}");
        App.daoSession.getAnimalsDao().insert(a);
        return a;
    }

    /** The home screen's second tab (DynamicFragment) and its DraftsFragment for the given type. */
    private DraftsFragment draftsTab(int option) {
        // Every MainActivity test here stores agree as false in the shared preferences before the
        // activity is created.
        SpUtils.Companion.getInstance(RuntimeEnvironment.getApplication()).putBoolean("agree", false);
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
        // MainActivity ignores taps within 500 ms of the last one, on the (paused) clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.tab2).performClick();
        // The second wait lets the tab switch and its fragment transaction finish before
        // getDynamicFragment is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment dynamic = main.getDynamicFragment();
        assertNotNull(dynamic);
        // The pager creates its child DraftsFragments only once it is laid out; the idle that
        // follows runs the transactions that add them.
        laidOut(dynamic.requireView().findViewById(R.id.viewPager));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the child whose option matches the request, for example 0 for the template
        // drafts or 1 for the edit drafts; if no child matches, the helper fails instead of
        // returning null.
        for (Fragment f : dynamic.getChildFragmentManager().getFragments()) {
            if (f instanceof DraftsFragment && ((DraftsFragment) f).getOption() == option) return (DraftsFragment) f;
        }
        throw new AssertionError("no drafts tab " + option);
    }

    private static RecyclerView rows(DraftsFragment tab) {
        // Lays out the fragment's list so that its bound rows become readable children.
        return laidOut(tab.requireView().findViewById(R.id.review));
    }

    /** A saved Animals row shows up in its own tab of the drafts, with title and the update time bound by number. */
    @Test
    public void savedDraftIsListedInItsTab() {
        // Starts from an empty table so that the counts below see only this test's rows.
        App.daoSession.getAnimalsDao().deleteAll();
        draft(0, "生日快乐");
        // A type-1 draft sits beside the type-0 one; the tab-0 adapter holding exactly 1 item
        // proves the list filters by type.
        draft(1, "剪辑一");
        // Pins the generated id to the number that the row lookup below uses.
        assertEquals(2131362723, R.id.tv_update_time);
        DraftsFragment templates = draftsTab(0);
        RecyclerView list = rows(templates);
        assertEquals(1, templates.getWorkAdapter().getData().size());
        View row = list.getChildAt(0);
        assertEquals("生日快乐", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        // Only the prefix is checked, because the time that follows it is whatever draft()
        // stamped.
        assertTrue(((TextView) row.findViewById(2131362723)).getText().toString().startsWith("更新于 "));
    }

    /** The row's more button: copy inserts a new row, delete removes one, from the database and the list. */
    @Test
    public void draftsMoreDialogCopiesAndDeletes() {
        App.daoSession.getAnimalsDao().deleteAll();
        draft(0, "模板草稿");
        DraftsFragment templates = draftsTab(0);
        rows(templates).getChildAt(0).findViewById(R.id.iv_more).performClick();
        // Copy works through the dialog that the row's more button opens; the idle runs the
        // resulting database write and list refresh.
        ShadowDialog.getLatestDialog().findViewById(R.id.copy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Animals> saved = App.daoSession.getAnimalsDao().loadAll();
        assertEquals(2, saved.size());
        // The copy is a new row with its own id, not a second reference to the same row.
        assertTrue(!saved.get(0).getId().equals(saved.get(1).getId()));
        assertEquals(2, templates.getWorkAdapter().getData().size());

        // After the copy, row 0 may hold either draft; deleting either one must leave exactly 1
        // row in the database and 1 in the adapter.
        rows(templates).getChildAt(0).findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_det).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, App.daoSession.getAnimalsDao().loadAll().size());
        assertEquals(1, templates.getWorkAdapter().getData().size());
    }

    /** A tap on an edit draft reopens the editor on its video; a draft whose video is gone says so. */
    @Test
    public void editDraftReopensInTheEditor() throws Exception {
        App.daoSession.getAnimalsDao().deleteAll();
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "draft.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Sixteen zero bytes are enough, because the branch checked below depends only on the
            // path naming a file that exists.
            out.write(new byte[16]);
        }
        Animals kept = draft(1, "剪辑草稿");
        kept.setVideoUrl(video.getPath());
        // Only this draft gets the video path; the next one keeps the empty path that draft()
        // gives it, which makes it the failing case.
        App.daoSession.getAnimalsDao().update(kept);
        draft(1, "丢了视频");
        DraftsFragment edits = draftsTab(1);
        RecyclerView list = rows(edits);
        // The order of the rows is not assumed, so each row's title decides which outcome to
        // expect.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean hasVideo = "剪辑草稿".equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString());
            row.findViewById(R.id.all).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity consumes the Intent, so each row sees only the start that its
            // own tap caused.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (hasVideo) {
                assertEquals(EidtVideoActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(video.getPath(), next.getStringExtra("path"));
            } else {
                // A null here means the tap started no activity.
                assertEquals(null, next);
                assertEquals("数据解析失败", ShadowToast.getTextOfLatestToast());
            }
        }
        // Neither tap removes a row.
        assertEquals(2, list.getChildCount());
    }

    private static Intent opened(String extras) {
        Application app = RuntimeEnvironment.getApplication();
        // Sends the receiver the JPush broadcast for an opened notification, with the extras JSON
        // under "extras"; the assertion makes every case require that some activity was started.
        new CPushMessageReceiver().onReceive(app, new Intent(JPushMessageReceiver.ACTION)
                .putExtra(JPushMessageReceiver.EXTRA_TYPE, "notification_opened").putExtra("extras", extras));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** Opening a "detail" notification starts TemplateActivity with the notification's id. */
    @Test
    public void openedDetailNotificationStartsTheTemplate() {
        Intent next = opened("{\"type\":\"detail\",\"id\":\"42\"}");
        assertEquals(TemplateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("42", next.getStringExtra("id"));
        // The receiver starts the activity from a non-activity context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** "index" goes to MainActivity with the id; other types and unreadable extras go to MainActivity. */
    @Test
    public void otherNotificationsStartMainActivity() {
        Intent index = opened("{\"type\":\"index\",\"id\":\"7\"}");
        assertEquals(MainActivity.class.getName(), index.getComponent().getClassName());
        assertEquals("7", index.getStringExtra("id"));
        // An unknown type and extras that are not JSON both fall back to MainActivity.
        assertEquals(MainActivity.class.getName(), opened("{\"type\":\"news\"}").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), opened("not json").getComponent().getClassName());
    }

    private static CPresenter presenter() {
        // Each call builds a fresh presenter on the application context.
        return new CPresenter(RuntimeEnvironment.getApplication());
    }

    /** Uploads a 2048-byte video as the signed-in user's work made from the template. */
    private static UserBean uploadWork(String templateId) throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "work.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The 2048 bytes give worksPagerDownloadsSharesAndDeletes a length to compare after
            // its download.
            out.write(new byte[2048]);
        }
        // The empty lambda ignores the presenter's intermediate callback; call() returns the bean
        // from the final result.
        return call((BaseView<UserBean> v) -> presenter().upDataView(video, templateId, "", 0, (w, t, d) -> { }, v));
    }

    /** An uploaded work is listed by MyWorksActivity; its player deletes it on the server. */
    @Test
    public void myWorksListsAnUploadAndDeletesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each test signs in with a different number, which keeps its works and likes apart from
        // the other tests' on the server.
        signIn("13800000111");
        // A code of 0 is what the upload returns on success here.
        assertEquals(0, uploadWork("").getCode());

        // Option 0 opens the user's works; likesListStopsAfterItsLastPage uses 1 and
        // collectionReloadStartsAgainFromTheFirstPage uses 2.
        MyWorksActivity.Companion.openMain(app, 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        MyWorksActivity works = Robolectric.buildActivity(MyWorksActivity.class, open).setup().get();
        // The list loads from the server after setup, so the test waits for the single upload to
        // arrive.
        until("the uploaded work", 5, () -> works.getAdapter().getData().size() == 1);
        RecyclerView list = laidOut(works.findViewById(R.id.review));
        list.getChildAt(0).findViewById(R.id.all).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        // The row hands the player the work's server id as the extra "id".
        assertEquals(works.getAdapter().getData().get(0).getId(), play.getStringExtra("id"));

        Activity player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
        player.findViewById(R.id.ll_del).performClick();
        // The delete asks for confirmation first; go is the confirming button.
        ShadowDialog.getLatestDialog().findViewById(R.id.go).performClick();
        // The player closes itself once the delete has gone through; the server listing is then
        // checked directly.
        until("the delete", 5, player::isFinishing);
        TemplateBean left = call((BaseView<TemplateBean> v) -> presenter().getMyWorks("", v));
        assertEquals(0, left.getData().getList().size());
    }

    /** No works: the empty text shows; deleting a work the server no longer has shows its message and stays. */
    @Test
    public void myWorksEmptyAndDeletingAMissingWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("13800000112");
        MyWorksActivity.Companion.openMain(app, 0);
        MyWorksActivity works = Robolectric.buildActivity(MyWorksActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // dispaly is the view shown when the list comes back empty.
        until("the empty state", 5, () -> works.findViewById(R.id.dispaly).getVisibility() == View.VISIBLE);
        assertEquals(0, works.getAdapter().getData().size());

        // 99999 is an id that this user's works do not contain, so the delete request fails on the
        // server.
        VideoPlayActivity.start(works, server.baseUrl() + "/files/none.mp4", "99999", "", "", "", 0, false);
        Activity player = Robolectric.buildActivity(VideoPlayActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        player.findViewById(R.id.ll_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.go).performClick();
        // String.valueOf turns a missing toast into "null", so the comparison never throws while
        // waiting.
        until("the missing-work toast", 5, () -> "作品不存在".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A failed delete leaves the player open.
        assertTrue(!player.isFinishing());
    }

    /** A template draft as PerviewJianActivity's DraftsDialog "保存" stores it: type 0, the template as JSON. */
    private static Animals templateDraft(String title, String name) {
        TempData tmp = new TempData();
        TmpDetailData detail = new TmpDetailData("", "", "", "", name, 0, 0);
        // The archive URL is built from the name, so a name with no archive on the server, such as
        // no_such_template, makes the download fail.
        detail.setMaterials_url(server.baseUrl() + "/files/templates/" + name + "/" + name + ".zip");
        tmp.setTmpDetail(detail);
        tmp.setTmp_title(title);
        TempData.Matter slot = new TempData.Matter(0L, 2000L, 72, 128, 0);
        // The slot's image path points at a file that is never created.
        slot.setImg("/none.png");
        tmp.setMatter(new ArrayList<>(List.of(slot)));
        tmp.setFull(true);
        Animals a = draft(0, title);
        // Replaces the empty JSON that draft() stored with the template, which is what a tap on
        // the row parses.
        a.setData(GsonManager.getInstance().toJson(tmp));
        App.daoSession.getAnimalsDao().update(a);
        return a;
    }

    /** A tap on a template draft downloads and unzips its materials, then opens PerviewActivity on it; a failed download says so. */
    @Test
    public void templateDraftReopensThroughItsMaterials() throws Exception {
        App.daoSession.getAnimalsDao().deleteAll();
        Application app = RuntimeEnvironment.getApplication();
        // Deletes any cached archive so that the tap must download and unzip it again.
        new File(app.getExternalFilesDir("template_zip"), "xiari_220609.zip").delete();
        Animals kept = templateDraft("夏日草稿", "xiari_220609");
        templateDraft("坏草稿", "no_such_template");
        DraftsFragment templates = draftsTab(0);
        RecyclerView list = rows(templates);
        // The failing draft is tapped first, and the loop waits for its download dialog to close
        // before the good draft is tapped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!"坏草稿".equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) continue;
            row.findViewById(R.id.all).performClick();
            until("the bad-draft toast", 5, () -> "数据解析失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            until("the download dialog to close", 5, () -> !templates.getZIpDialog().isShowing());
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!"夏日草稿".equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) continue;
            row.findViewById(R.id.all).performClick();
        }
        // The download and unzip run off the main thread, so the started Intent is awaited rather
        // than read at once.
        Intent next = await("the preview", 5, () -> shadowOf(app).getNextStartedActivity());
        assertEquals(PerviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("xiari_220609", ((TempData) next.getSerializableExtra("PerviewActivity")).getTmpDetail().getName());
        // The draft travels as JSON under "animals"; matching ids show the same row is reopened
        // rather than a copy.
        assertEquals(kept.getId(), GsonManager.getInstance().convert(next.getStringExtra("animals"), Animals.class).getId());
        // db.mp4 comes out of the unzipped archive.
        assertTrue(new File(app.getExternalFilesDir("template"), "xiari_220609/db.mp4").isFile());
        // One bitmap entry, as the draft has one slot.
        assertEquals(1, MainToken.INSTANCE.getMBitS().size());
        until("the download dialog to close", 5, () -> !templates.getZIpDialog().isShowing());
    }

    /** The likes list (MeFragment's "我的喜欢"): newest like first; its next page comes back empty and paging stops there. */
    @Test
    public void likesListStopsAfterItsLastPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("13800000113");
        // Liked in this order, so the newest-first list below reads the same two ids reversed.
        for (String id : List.of("Tpl101xr", "Tpl103gq")) {
            call((BaseView<BaseBean> v) -> presenter().add_likes(id, false, v));
        }
        MyWorksActivity.Companion.openMain(app, 1);
        MyWorksActivity likes = open(Robolectric.buildActivity(MyWorksActivity.class, shadowOf(app).getNextStartedActivity()));
        // Option 1 is the likes list, as its title confirms.
        assertEquals("我的喜欢", ((TextView) likes.findViewById(R.id.tvTitle)).getText().toString());
        until("the first page of likes", 5, () -> likes.getAdapter().getData().size() == 2);
        RecyclerView list = laidOut(likes.findViewById(R.id.review));
        // Reaching page 2 with the count still at 2 shows that the second page was requested and
        // came back empty.
        until("the end of the likes", 5, () -> likes.getPage() == 2 && likes.getAdapter().getItemCount() == 2);
        List<String> ids = new ArrayList<>();
        for (TemplateData t : likes.getAdapter().getData()) ids.add(t.getTemplate_id());
        assertEquals(List.of("Tpl103gq", "Tpl101xr"), ids);

        // Rebinding the last row and laying out again gives the list another chance to ask for
        // more; page and count staying at 2 show that no third page is requested.
        likes.getAdapter().notifyItemChanged(1);
        laidOut(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, likes.getPage());
        assertEquals(2, likes.getAdapter().getItemCount());
    }

    /** The collection list (option 2) pages by number: after its last page, a reload on return starts again from page 1. */
    @Test
    public void collectionReloadStartsAgainFromTheFirstPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("13800000116");
        // The upload names a template, which puts the work into the collection list opened with
        // option 2.
        uploadWork("Tpl101xr");
        MyWorksActivity.Companion.openMain(app, 2);
        ActivityController<MyWorksActivity> screen = Robolectric.buildActivity(MyWorksActivity.class, shadowOf(app).getNextStartedActivity());
        MyWorksActivity works = open(screen);
        until("the first page", 5, () -> works.getAdapter().getData().size() == 1);
        // Laying out the list lets it request the next page, which comes back empty.
        laidOut((RecyclerView) works.findViewById(R.id.review));
        until("the empty second page", 5, () -> works.getPage() == 2 && works.getAdapter().getData().size() == 1);

        EventBus.getDefault().post(new ZanEvent(new TemplateData()));
        // The event is posted first, then pause and resume bring the screen back; the wait passes
        // once the reload shows the single work again.
        screen.pause().resume();
        until("the reload", 5, () -> works.getAdapter().getData().size() == 1);
    }

    /** WorksActivity, the full-screen pager over my works: download into the gallery, share (no WeChat here), delete. */
    @Test
    public void worksPagerDownloadsSharesAndDeletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("13800000114");
        uploadWork("Tpl101xr");
        TemplateBean mine = call((BaseView<TemplateBean> v) -> presenter().getMyWorks("", v));
        // WorksActivity reads its pages from this static list, so the list is filled from the
        // server before opening and cleared at the end for the other tests.
        WorksActivity.Companion.getListData().clear();
        WorksActivity.Companion.getListData().addAll(mine.getData().getList());
        WorksActivity.Companion.openMain(app, 0, "");
        WorksActivity works = open(Robolectric.buildActivity(WorksActivity.class, shadowOf(app).getNextStartedActivity()));
        View page = laidOut((RecyclerView) works.findViewById(R.id.recycler)).getChildAt(0);

        TemplateData work = mine.getData().getList().get(0);
        // The saved name is the last segment of the work's URL path, for example ".../v/abc.mp4"
        // gives "abc.mp4".
        File saved = new File(Constants.INSTANCE.getVIDEO_DIR(), work.getPath().substring(work.getPath().lastIndexOf('/') + 1));
        // Removes any earlier copy so that the length check sees this download.
        saved.delete();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.findViewById(R.id.ll_down).performClick();
        until("the saved toast", 5, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("作品保存成功"));
        // The same 2048 bytes that uploadWork wrote.
        assertEquals(2048, saved.length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));

        page.findViewById(R.id.rel_download).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.weixin).performClick();
        // With no WeChat installed in the test environment, sharing stops at this toast, yet the
        // share URL is still set and no activity starts.
        until("the WeChat check", 5, () -> "未发现微信".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(work.getShare_app_url(), works.getUrl());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        page.findViewById(R.id.ll_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.go).performClick();
        until("the delete", 5, works::isFinishing);
        // Closing the pager follows the server delete, which the empty listing confirms.
        assertEquals(0, call((BaseView<TemplateBean> v) -> presenter().getMyWorks("", v)).getData().getList().size());
        WorksActivity.Companion.getListData().clear();
    }

    /** The pay result as the WeChat app sends it to WXPayEntryActivity (the SDK's own message format). */
    private static Intent payResult(int errCode) {
        Application app = RuntimeEnvironment.getApplication();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        // The PayResp's fields go into the bundle in the SDK's own format, so the activity parses
        // it as a real result.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=" + Constants.INSTANCE.getWX_ID();
        args.bundle = bundle;
        // send() starts WXPayEntryActivity through the SDK; the Intent it started is returned for
        // the activity to be built from.
        assertTrue(MMessageActV2.send(app, args));
        return shadowOf(app).getNextStartedActivity();
    }

    /** Paid: App.share 3 and the page closes; cancelled (4) or failed (12): a toast too. */
    @Test
    public void wxPayEntryTakesThePayResult() {
        // Pairs each SDK error code with the value that App.share must take: 3 when paid, 4 when
        // cancelled and 12 on a communication error.
        int[][] cases = {{BaseResp.ErrCode.ERR_OK, 3}, {BaseResp.ErrCode.ERR_USER_CANCEL, 4}, {BaseResp.ErrCode.ERR_COMM, 12}};
        for (int[] c : cases) {
            // Share and the toasts are reset for each case so that one case's outcome cannot
            // satisfy the next.
            App.Companion.setShare(0);
            ShadowToast.reset();
            Activity page = open(Robolectric.buildActivity(WXPayEntryActivity.class, payResult(c[0])));
            assertEquals(c[1], App.Companion.getShare());
            assertTrue(page.isFinishing());
            // A successful payment shows no toast; the other two show the same error text.
            assertEquals(c[0] == BaseResp.ErrCode.ERR_OK ? null : "支付错误", ShadowToast.getTextOfLatestToast());
        }
    }

    /** The third tab shows MsgFragment; as the code has it, its list starts empty (the seeded notices are cleared). */
    @Test
    public void messagesTabShowsItsList() {
        SpUtils.Companion.getInstance(RuntimeEnvironment.getApplication()).putBoolean("agree", false);
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
        // Waits past MainActivity's 500 ms tap guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.tab3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MsgFragment msg = main.getMsgFragment();
        assertTrue(msg.isVisible());
        assertEquals(0, msg.getAdapter().getData().size());
        // The fragment's list shows the same adapter that the fragment exposes.
        assertTrue(((RecyclerView) msg.requireView().findViewById(R.id.review)).getAdapter() == msg.getAdapter());
    }

    /**
     * The served timeline template as the photo picker (MatisseJIanActivity) leaves it for
     * PerviewJianActivity: each slot's img is an own photo of its own colour, its path the segment's.
     */
    private static final int[] SLOT_COLORS = {0xFFFF0000, 0xFF0000FF};

    /**
     * Turns template 105 into what PerviewJianActivity expects after the picker. Every segment of
     * every replaceable track becomes a slot whose tag is its index and whose path and size are
     * the segment's, with a 72 by 128 PNG in the colour at that index, and the same bitmap is
     * stored in MainToken under the segment id. SLOT_COLORS has two entries, so the template must
     * have at most two replaceable segments.
     */
    private static TempData pickedJianTemplate() throws Exception {
        TempData tmp = openJianTemplate("105");
        JianJson jian = Constants.INSTANCE.toJianJson(tmp);
        ArrayList<JianJson.TracksDTO.SegmentsDTO> slots = new ArrayList<>();
        ArrayList<TempData.Matter> matters = new ArrayList<>();
        // Cleared first so that only this template's slots are in the map.
        MainToken.INSTANCE.getMBitMap().clear();
        for (JianJson.TracksDTO track : jian.getTracks()) {
            if (!track.isReplace()) continue;
            for (JianJson.TracksDTO.SegmentsDTO seg : track.getSegments()) {
                slots.add(seg);
                TempData.Matter slot = new TempData.Matter();
                slot.setSegments_id(seg.getId());
                slot.setTag(matters.size());
                slot.setPath(seg.getPath());
                slot.setW((int) seg.getMatter().getWidth());
                slot.setH((int) seg.getMatter().getHeight());
                Bitmap photo = Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888);
                photo.eraseColor(SLOT_COLORS[matters.size()]);
                File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), seg.getId() + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                slot.setImg(file.getPath());
                matters.add(slot);
                MainToken.INSTANCE.getMBitMap().put(seg.getId(), photo);
            }
        }
        // The chosen segments are stored on the timeline as well as the Matter list, each in the
        // same order.
        jian.setChekMatter(slots);
        tmp.setMatter(matters);
        return tmp;
    }

    /**
     * PerviewJianActivity's back button asks through DraftsDialog: "放弃" leaves no draft, "保存"
     * stores the template as a type-0 draft. Tapped in the drafts tab, the draft reopens in
     * PerviewJianActivity with its own photos; back there updates the same row.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void jianPreviewBackSavesATemplateDraft() throws Exception {
        App.daoSession.getAnimalsDao().deleteAll();
        Application app = RuntimeEnvironment.getApplication();
        TempData tmp = pickedJianTemplate();
        String main = app.getExternalFilesDir("template") + "/jian_shiguang/main.mp4";
        // The metadata and media-player shadows give main.mp4 a 1000 ms duration, so the preview
        // can read its length and prepare its player.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(main), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Constants.INSTANCE.setTempData(tmp);
        // With no current draft, saving inserts a new row instead of updating one.
        TempOpenUtil.INSTANCE.setAnimals(null);
        // Runs the back dialog twice: close discards and go saves, so exactly 1 row must remain
        // afterwards.
        for (int go : new int[]{R.id.close, R.id.go}) {
            PerviewJianActivity.Companion.openMain(app, tmp, null);
            PerviewJianActivity preview = open(Robolectric.buildActivity(PerviewJianActivity.class, shadowOf(app).getNextStartedActivity()));
            preview.findViewById(R.id.iv_back).performClick();
            ShadowDialog.getLatestDialog().findViewById(go).performClick();
            until("the preview to close", 5, preview::isFinishing);
        }
        List<Animals> saved = App.daoSession.getAnimalsDao().loadAll();
        assertEquals(1, saved.size());
        assertEquals(0, (int) saved.get(0).getType());
        assertEquals(tmp.getTmp_title(), saved.get(0).getText());
        TempData stored = GsonManager.getInstance().convert(saved.get(0).getData(), TempData.class);
        assertEquals("jian_shiguang", stored.getTmpDetail().getName());
        assertEquals(tmp.getTmpDetail().getMaterials_url(), stored.getTmpDetail().getMaterials_url());

        long savedTime = saved.get(0).getTime();
        // Clearing the map means that the colours checked after reopening must come from the files
        // stored with the draft.
        MainToken.INSTANCE.getMBitMap().clear();
        rows(draftsTab(0)).getChildAt(0).findViewById(R.id.all).performClick();
        Intent reopen = await("the draft's preview", 10, () -> shadowOf(app).getNextStartedActivity());
        assertEquals(PerviewJianActivity.class.getName(), reopen.getComponent().getClassName());
        PerviewJianActivity preview = open(Robolectric.buildActivity(PerviewJianActivity.class, reopen));
        for (int i = 0; i < tmp.getMatter().size(); i++) {
            Bitmap shown = MainToken.INSTANCE.getMBitMap().get(tmp.getMatter().get(i).getSegments_id());
            // The centre pixel of each slot's bitmap must be the colour written for that slot.
            assertEquals(SLOT_COLORS[i], shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }
        preview.findViewById(R.id.iv_back).performClick();
        until("the preview to close", 5, preview::isFinishing);
        List<Animals> updated = App.daoSession.getAnimalsDao().loadAll();
        assertEquals(1, updated.size());
        assertEquals(saved.get(0).getId(), updated.get(0).getId());
        // Back from the reopened draft updates the same row in place and moves its time forward.
        assertTrue(updated.get(0).getTime() > savedTime);
    }
}
