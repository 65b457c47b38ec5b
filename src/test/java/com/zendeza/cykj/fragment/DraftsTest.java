package com.zendeza.cykj.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.zendeza.editor.bean.TemplateBean;
import com.zendeza.editor.bean.UserBean;
import com.zendeza.editor.http.CPresenter;
import com.zendeza.editor.utlis.SpUtils;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.model.HttpHeaders;

import org.junit.Test;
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
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cn.jpush.android.service.JPushMessageReceiver;

/** Issue 11: drafts, my works, push. */
@RunWith(RobolectricTestRunner.class)
public class DraftsTest extends AppTestBase {

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static <T> T call(java.util.function.Consumer<BaseView<T>> request) throws InterruptedException {
        AtomicReference<Object> value = new AtomicReference<>();
        request.accept(new BaseView<T>() {
            @Override public void result(T bean) { value.set(bean); }
            @Override public void error() { value.set("error"); }
        });
        idleUntil(() -> value.get() != null);
        assertTrue("error reply", value.get() != "error");
        @SuppressWarnings("unchecked") T bean = (T) value.get();
        return bean;
    }

    private static <V extends View> V laidOut(V list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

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
    private static DraftsFragment draftsTab(int option) {
        SpUtils.Companion.getInstance(RuntimeEnvironment.getApplication()).putBoolean("agree", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity ignores taps within 500 ms of the last one, on the (paused) clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.tab2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment dynamic = main.getDynamicFragment();
        assertNotNull(dynamic);
        laidOut(dynamic.requireView().findViewById(R.id.viewPager));
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : dynamic.getChildFragmentManager().getFragments()) {
            if (f instanceof DraftsFragment && ((DraftsFragment) f).getOption() == option) return (DraftsFragment) f;
        }
        throw new AssertionError("no drafts tab " + option);
    }

    private static RecyclerView rows(DraftsFragment tab) {
        return laidOut(tab.requireView().findViewById(R.id.review));
    }

    /** A saved Animals row shows up in its own tab of the drafts, with title and the update time bound by number. */
    @Test
    public void savedDraftIsListedInItsTab() {
        App.daoSession.getAnimalsDao().deleteAll();
        draft(0, "生日快乐");
        draft(1, "剪辑一");
        assertEquals(2131362723, R.id.tv_update_time);
        DraftsFragment templates = draftsTab(0);
        RecyclerView list = rows(templates);
        assertEquals(1, templates.getWorkAdapter().getData().size());
        View row = list.getChildAt(0);
        assertEquals("生日快乐", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((TextView) row.findViewById(2131362723)).getText().toString().startsWith("更新于 "));
    }

    /** The row's more button: copy inserts a new row, delete removes one, from the database and the list. */
    @Test
    public void draftsMoreDialogCopiesAndDeletes() {
        App.daoSession.getAnimalsDao().deleteAll();
        draft(0, "模板草稿");
        DraftsFragment templates = draftsTab(0);
        rows(templates).getChildAt(0).findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.copy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Animals> saved = App.daoSession.getAnimalsDao().loadAll();
        assertEquals(2, saved.size());
        assertTrue(!saved.get(0).getId().equals(saved.get(1).getId()));
        assertEquals(2, templates.getWorkAdapter().getData().size());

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
            out.write(new byte[16]);
        }
        Animals kept = draft(1, "剪辑草稿");
        kept.setVideoUrl(video.getPath());
        App.daoSession.getAnimalsDao().update(kept);
        draft(1, "丢了视频");
        DraftsFragment edits = draftsTab(1);
        RecyclerView list = rows(edits);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean hasVideo = "剪辑草稿".equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString());
            row.findViewById(R.id.all).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (hasVideo) {
                assertEquals(EidtVideoActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(video.getPath(), next.getStringExtra("path"));
            } else {
                assertEquals(null, next);
                assertEquals("数据解析失败", ShadowToast.getTextOfLatestToast());
            }
        }
        assertEquals(2, list.getChildCount());
    }

    private static Intent opened(String extras) {
        Application app = RuntimeEnvironment.getApplication();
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
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** "index" goes to MainActivity with the id; other types and unreadable extras go to MainActivity. */
    @Test
    public void otherNotificationsStartMainActivity() {
        Intent index = opened("{\"type\":\"index\",\"id\":\"7\"}");
        assertEquals(MainActivity.class.getName(), index.getComponent().getClassName());
        assertEquals("7", index.getStringExtra("id"));
        assertEquals(MainActivity.class.getName(), opened("{\"type\":\"news\"}").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), opened("not json").getComponent().getClassName());
    }

    private static CPresenter presenter() {
        return new CPresenter(RuntimeEnvironment.getApplication());
    }

    /** Signs in by SMS as the login screens do: keep the token, send it as Authorization. */
    private static void signIn(String phone) throws Exception {
        call((BaseView<BaseBean> v) -> presenter().sendSMS(phone, v));
        UserBean user = call((BaseView<UserBean> v) -> presenter().postLoginCode(phone, server.smsCode(phone), v));
        String token = user.getData().getToken();
        MainToken.INSTANCE.setToken(token);
        HttpHeaders headers = new HttpHeaders();
        headers.put("Authorization", token);
        EasyHttp.getInstance().addCommonHeaders(headers);
    }

    /** An uploaded work is listed by MyWorksActivity; its player deletes it on the server. */
    @Test
    public void myWorksListsAnUploadAndDeletesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("13800000111");
        File video = new File(app.getCacheDir(), "work.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[2048]);
        }
        UserBean up = call((BaseView<UserBean> v) -> presenter().upDataView(video, "", "", 0, (w, t, d) -> { }, v));
        assertEquals(0, up.getCode());

        MyWorksActivity.Companion.openMain(app, 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        MyWorksActivity works = Robolectric.buildActivity(MyWorksActivity.class, open).setup().get();
        idleUntil(() -> works.getAdapter().getData().size() == 1);
        RecyclerView list = laidOut(works.findViewById(R.id.review));
        list.getChildAt(0).findViewById(R.id.all).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(works.getAdapter().getData().get(0).getId(), play.getStringExtra("id"));

        Activity player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
        player.findViewById(R.id.ll_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.go).performClick();
        idleUntil(player::isFinishing);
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
        idleUntil(() -> works.findViewById(R.id.dispaly).getVisibility() == View.VISIBLE);
        assertEquals(0, works.getAdapter().getData().size());

        VideoPlayActivity.start(works, server.baseUrl() + "/files/none.mp4", "99999", "", "", "", 0, false);
        Activity player = Robolectric.buildActivity(VideoPlayActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        player.findViewById(R.id.ll_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.go).performClick();
        idleUntil(() -> "作品不存在".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(!player.isFinishing());
    }
}
