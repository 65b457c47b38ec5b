/*
 * Robolectric tests for the list screens that open templates (category, theme and topic) and for
 * TemplateActivity's version check, video preloading and WeChat share. Screens are started through
 * each activity's Companion.openMain, and started() pops the resulting intent from the application
 * shadow and builds the activity from it. pagedToTheEnd keeps scrolling a list until
 * BaseQuickAdapter's load-more end flag is set, then returns the ids in load order for comparison.
 * templateScreen fills TemplateActivity's static list before openMain, and detail and row find the
 * bound rows of its TemplateDetFragment. Every test takes the controllers it built through pause,
 * stop and destroy at its end.
 */
package com.zendeza.cykj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zendeza.cykj.AppTestBase;
import com.zendeza.cykj.R;
import com.zendeza.cykj.dialog.LoginDialog;
import com.zendeza.cykj.dialog.ShareDialog;
import com.zendeza.cykj.fragment.RecyFragment;
import com.zendeza.cykj.fragment.TemplateDetFragment;
import com.zendeza.editor.BaseView;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.TemplateBean;
import com.zendeza.editor.bean.TemplateData;
import com.zendeza.editor.bean.ThemeData;
import com.zendeza.editor.bean.TypeBean;
import com.zendeza.editor.http.CPresenter;
import com.zendeza.editor.listVideo.JzvdStdTikTok;
import com.zendeza.editor.utlis.MyFileNameGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The category, theme and topic lists, and the template screen's version gate, video cache and WeChat share. */
@RunWith(RobolectricTestRunner.class)
public class TemplateListsTest extends AppTestBase {
    /**
     * The Robolectric application, used by openMain calls, by the presenter, and by the shadow
     * that records started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() {
        // Every test starts with an empty token; the version test relies on this to reach the
        // login gate.
        MainToken.INSTANCE.setToken("");
    }

    private CPresenter presenter() {
        return new CPresenter(app);
    }

    /** The activity the caller's openMain started, created from the intent it sent. */
    private <A extends android.app.Activity> ActivityController<A> started(Class<A> type) {
        // Pops the next started intent and checks its target before building, so a wrong openMain
        // target fails on this assertion rather than later.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Scrolls the list to its end until the adapter has asked for the next page and been told there is none. */
    private static List<String> pagedToTheEnd(RecyclerView list, BaseQuickAdapter<TemplateData, ?> adapter) throws Exception {
        // mLoadMoreEnd is a field of BaseQuickAdapter reached by reflection; true means the
        // adapter has been told there is no further page.
        Field end = BaseQuickAdapter.class.getDeclaredField("mLoadMoreEnd");
        end.setAccessible(true);
        await("the last page", 6, () -> {
            // An empty adapter means the first page has not arrived, and scrolling then would ask
            // for position -1.
            if (adapter.getData().isEmpty()) return null;
            // Scrolling to the last item is what makes the adapter ask for the next page. Each
            // retry scrolls again, so pages keep loading until the end flag is set.
            list.scrollToPosition(adapter.getItemCount() - 1);
            try {
                return end.getBoolean(adapter) ? true : null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The ids are collected after the end is reached, so they cover every page in load order,
        // e.g. 101, 102, 107 in the category test.
        List<String> ids = new ArrayList<>();
        for (TemplateData t : adapter.getData()) ids.add(t.getId());
        return ids;
    }

    @Test
    public void aCategoryListsItsTemplatesPageByPage() throws Exception {
        // openMain only starts the activity; started() then builds CateActivity from that intent,
        // with its title and type "1".
        CateActivity.Companion.openMain(app, "热门", "1");
        ActivityController<CateActivity> screen = started(CateActivity.class);
        CateActivity cate = screen.get();
        assertEquals("热门", ((TextView) cate.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(List.of("101", "102", "107"), pagedToTheEnd(cate.findViewById(R.id.recycler), cate.getAdapter()));
        screen.pause().stop().destroy();
    }

    /**
     * RecommnedFragment opens a theme with the ThemeDataDTO the theme list gave it; a template tapped
     * there opens the template screen, which pages on through that theme.
     */
    @Test
    public void aThemeListsItsTemplatesPageByPage() throws Exception {
        ThemeData themes = call(v -> presenter().getThemeList(v));
        // The first theme from the server list is passed whole to openMain, as the theme list
        // passes it.
        ThemeActivity.Companion.openMain(app, themes.getData().get(0));
        ActivityController<ThemeActivity> themeScreen = started(ThemeActivity.class);
        ThemeActivity theme = themeScreen.get();
        assertEquals("夏日专题", ((TextView) theme.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(List.of("101", "102", "107"), pagedToTheEnd(theme.findViewById(R.id.recyclerView), theme.getAdapter()));
        RecyclerView grid = theme.findViewById(R.id.recyclerView);
        // Scrolling back to the top and idling the main looper gets position 0 bound again after
        // paging moved it away; its R.id.all click then starts TemplateActivity.
        grid.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.all).performClick();
        ActivityController<TemplateActivity> screen = started(TemplateActivity.class);
        row(screen.get(), 0);
        TemplateDetFragment det = detail(screen.get());
        // The template screen opened from the theme pages through the same three ids, so it keeps
        // paging that theme rather than a type.
        assertEquals(List.of("101", "102", "107"), pagedToTheEnd(det.requireView().findViewById(R.id.recycler), det.getAdapter()));
        screen.pause().stop().destroy();
        themeScreen.pause().stop().destroy();
    }

    @Test
    public void aTopicListsItsTemplatesPageByPage() throws Exception {
        TypeBean topics = call(v -> presenter().getTopicType(v));
        TopicListActivity.Companion.openMain(app, topics.getData().get(0));
        ActivityController<TopicListActivity> screen = started(TopicListActivity.class);
        TopicListActivity topic = screen.get();
        assertEquals("夏日回忆", ((TextView) topic.findViewById(R.id.tv_name)).getText().toString());
        // The topic's templates live in a RecyFragment, and the lambda yields null until one has a
        // view.
        RecyFragment page = await("the topic's list", 6, () -> {
            for (Fragment f : topic.getSupportFragmentManager().getFragments()) {
                if (f instanceof RecyFragment && f.getView() != null) return (RecyFragment) f;
            }
            return null;
        });
        // Here the list is R.id.review and the adapter is getWorkAdapter; this topic has two ids.
        assertEquals(List.of("101", "107"), pagedToTheEnd(page.requireView().findViewById(R.id.review), page.getWorkAdapter()));
        screen.pause().stop().destroy();
    }

    /** Opens the template screen on the given list as the list adapters do, showing the template at position. */
    private ActivityController<TemplateActivity> templateScreen(List<TemplateData> list, int position, String typeId) {
        // The list is copied into TemplateActivity's static list before openMain, because only the
        // position and the type id travel in the intent.
        TemplateActivity.Companion.setListData(new ArrayList<>(list));
        TemplateActivity.Companion.openMain(app, position, typeId);
        return started(TemplateActivity.class);
    }

    private static TemplateDetFragment detail(FragmentActivity host) {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof TemplateDetFragment && f.getView() != null) return (TemplateDetFragment) f;
        }
        return null;
    }

    private static View row(FragmentActivity host, int position) throws InterruptedException {
        // Yields the item view bound at position, or null while the fragment or that row is not
        // ready.
        return await("row " + position, 6, () -> {
            TemplateDetFragment det = detail(host);
            RecyclerView.ViewHolder h = det == null ? null : det.requireView().<RecyclerView>findViewById(R.id.recycler)
                    .findViewHolderForAdapterPosition(position);
            return h == null ? null : h.itemView;
        });
    }

    /**
     * A template for a newer app stops "use this template" with the update notice, before the login gate;
     * one for an older app (0.9.0 against the app's 1.1.9) goes on to the login gate.
     */
    @Test
    public void aTemplateForANewerAppAsksForTheUpdate() throws Exception {
        // The cast to BaseView<TemplateBean> fixes the lambda's type for call.
        List<TemplateData> list = call((BaseView<TemplateBean> v) -> presenter().getTmpData("", "2", v)).getData().getList();
        int newer = -1;
        // Finds the index of the template marked 1.2.0; if several match the last one wins, and
        // newer stays -1 if none does.
        for (int i = 0; i < list.size(); i++) if ("1.2.0".equals(list.get(i).getVersion_number())) newer = i;
        Field version = TemplateData.class.getDeclaredField("version_number");
        version.setAccessible(true);
        // 1 - newer is the other of the first two templates (newer is 0 or 1). Its version_number
        // field is set to 0.9.0 by reflection.
        version.set(list.get(1 - newer), "0.9.0");
        ActivityController<TemplateActivity> screen = templateScreen(list, newer, "2");
        row(screen.get(), newer).findViewById(R.id.ll_btn2).performClick();
        // The update toast appears at once. After idling, the absence of a LoginDialog and of any
        // started activity shows that the click stopped at the toast.
        assertTrue(ShadowToast.showedToast("使用新模版请更新APP最新版本"));
        idle(25);
        assertFalse(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertNull(shadowOf(app).getNextStartedActivity());

        RecyclerView pager = screen.get().findViewById(R.id.recycler);
        // Scrolling the pager to the older template binds its row, and its use click then reaches
        // the login gate because the token is empty.
        pager.scrollToPosition(1 - newer);
        row(screen.get(), 1 - newer).findViewById(R.id.ll_btn2).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog && login.isShowing());
        login.dismiss();
        screen.pause().stop().destroy();
    }

    /** The template screen preloads the next template's video; that row then plays the cached local copy. */
    @Test
    public void theNextTemplateVideoIsPreloadedAndPlayedFromTheCache() throws Exception {
        List<TemplateData> list = call((BaseView<TemplateBean> v) -> presenter().getTmpData("", "1", v)).getData().getList();
        ActivityController<TemplateActivity> screen = templateScreen(list, 0, "1");
        row(screen.get(), 0);
        String next = list.get(1).getTmpDetail().getVideo_path();
        // The expected cache file is named by MyFileNameGenerator from the next template's video
        // URL, inside video-cache under the external cache dir.
        File cached = new File(new File(app.getExternalCacheDir(), "video-cache"), new MyFileNameGenerator().generate(next));
        // Only row 0 has been shown, so this file appearing means the next video was fetched ahead
        // of time.
        until("the preloaded video", 6, () -> cached.isFile());
        RecyclerView pager = screen.get().findViewById(R.id.recycler);
        pager.scrollToPosition(1);
        JzvdStdTikTok player = row(screen.get(), 1).findViewById(R.id.jz_video);
        // Row 1's player is given the file: URI of the cached copy instead of the remote video
        // path.
        assertEquals(Uri.fromFile(cached).toString(), player.jzDataSource.getCurrentUrl().toString());
        screen.pause().stop().destroy();
    }

    /** Sharing to WeChat loads the share picture, then finds no WeChat on the device: it says so and sends nothing. */
    @Test
    public void wechatShareWithoutWechatSaysSo() throws Exception {
        List<TemplateData> list = call((BaseView<TemplateBean> v) -> presenter().getTmpData("", "1", v)).getData().getList();
        ActivityController<TemplateActivity> screen = templateScreen(list, 0, "1");
        row(screen.get(), 0).findViewById(R.id.jz_video_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareDialog && share.isShowing());
        share.findViewById(R.id.weixin).performClick();
        // Choosing weixin closes the share dialog first; the missing-WeChat toast only comes after
        // the share picture has loaded, so it is awaited.
        assertFalse(share.isShowing());
        until("the WeChat check", 6, () -> ShadowToast.showedToast("未发现微信"));
        assertNull(shadowOf(app).getNextStartedActivity());
        screen.pause().stop().destroy();
    }
}
