/*
 * Robolectric tests that drive the template-browsing screens end to end: MainActivity's home list,
 * TemplateActivity built from an intent, SearchActivity, and Template2Activity opened by id. Each
 * test builds its screen and waits through detailRow or await until a RecyclerView row is bound.
 * It then clicks views in that row and checks the started intent, the dialog shown, the adapter
 * data, or what the server reports through CPresenter. The @Before method clears the token, so
 * tests that need a login call signIn first. TemplateActivity's intent carries only a position and
 * a type id, so tests fill TemplateActivity.Companion's list before building the screen.
 */
package com.zendeza.cykj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zendeza.cykj.AppTestBase;
import com.zendeza.cykj.MainActivity;
import com.zendeza.cykj.R;
import com.zendeza.cykj.dialog.LoginDialog;
import com.zendeza.cykj.fragment.HomeFragment;
import com.zendeza.cykj.fragment.TemplateDetFragment;
import com.zendeza.cykj.fragment.TemplateFragment;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.SuccessBean;
import com.zendeza.editor.bean.TemplateBean;
import com.zendeza.editor.bean.TemplateData;
import com.zendeza.editor.http.CPresenter;
import com.zendeza.editor.utlis.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.function.Supplier;

/** Browsing templates: the home list, the template screen and its like, search, a shared link. */
@RunWith(RobolectricTestRunner.class)
public class TemplateBrowseTest extends AppTestBase {

    /**
     * Runs before each test: it stores false under "agree" and empties MainToken's token, so no
     * test inherits another test's preference or login.
     */
    @Before
    public void noAgreementPending() {
        SpUtils.Companion.getInstance(RuntimeEnvironment.getApplication()).putBoolean("agree", false);
        MainToken.INSTANCE.setToken("");
    }

    /**
     * A fresh CPresenter on the Robolectric application for each server call.
     */
    private static CPresenter presenter() {
        return new CPresenter(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the first fragment of the given type that currently has a view, or null. A fragment
     * that is still in the manager but whose view is gone is skipped, so a caller that retries on
     * null only gets one whose views can be searched.
     */
    private static <F extends Fragment> F fragment(FragmentActivity host, Class<F> type) {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    /** The row the template screen shows first, once its pager and list are laid out. */
    private static View detailRow(FragmentActivity host) throws InterruptedException {
        // The lambda yields null until the TemplateDetFragment has a view and its recycler has
        // bound position 0; null means the row is not there yet, and the bound item view is the
        // result.
        return await("the template's row", 6, () -> {
            TemplateDetFragment det = fragment(host, TemplateDetFragment.class);
            if (det == null) return null;
            RecyclerView.ViewHolder holder = det.requireView().<RecyclerView>findViewById(R.id.recycler)
                    .findViewHolderForAdapterPosition(0);
            return holder == null ? null : holder.itemView;
        });
    }

    @Test
    public void tappingATemplateInTheHomeListOpensTheTemplateScreen() throws Exception {
        // setup() takes MainActivity through create, start and resume, so HomeFragment is already
        // placed in R.id.content.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        // Searches HomeFragment's child fragments for a TemplateFragment with a view whose
        // recycler has bound position 0, and yields null otherwise. It is kept as a Supplier so
        // the same search can run again after the page is rebuilt.
        Supplier<View> firstRow = () -> {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                if (!(f instanceof TemplateFragment) || f.getView() == null) continue;
                RecyclerView.ViewHolder h = f.requireView().<RecyclerView>findViewById(R.id.recycler)
                        .findViewHolderForAdapterPosition(0);
                if (h != null) return h.itemView;
            }
            return null;
        };
        await("a template in the home list", 6, firstRow);
        ViewPager pages = home.requireView().findViewById(R.id.viewPager);
        // The test later moves to index 2, which needs at least these three pages.
        assertEquals("one page per template type", 3, pages.getAdapter().getCount());
        // the first page lets its view go two pages away and builds it again on the way back
        pages.setCurrentItem(2, false);
        pages.setCurrentItem(0, false);
        // The row is looked up again rather than reused, because the first item view belonged to
        // the page view that was let go.
        View row = await("the first page's templates again", 6, firstRow);
        String title = ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
        // The click on R.id.all only records a started intent. Robolectric does not launch it, so
        // the intent is read back from the application's shadow and TemplateActivity is built from
        // it by hand.
        row.findViewById(R.id.all).performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TemplateActivity.class.getName(), next.getComponent().getClassName());
        TemplateActivity screen = Robolectric.buildActivity(TemplateActivity.class, next).setup().get();
        View shown = detailRow(screen);
        // The template screen must show the same title the tapped home row showed, which checks
        // that the position sent in the intent points at the same template.
        assertEquals(title, ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void likingATemplateIsRecordedByTheServerAndUnlikingUndoesIt() throws Exception {
        // Signed in first, because a logged-out like only brings up the login dialog (see
        // aLoggedOutLikeIsSentAfterTheLogin).
        signIn("13800000051");
        // call turns the asynchronous presenter request into the TemplateBean it delivers; "1" is
        // the type id that the intent below also carries.
        TemplateBean page = call(v -> presenter().getTmpData("", "1", v));
        TemplateActivity.Companion.setListData(new ArrayList<>(page.getData().getList()));
        TemplateData item = TemplateActivity.Companion.getListData().get(0);
        // The id and the like count are read before the screen opens, so the checks compare
        // against what the server first reported.
        String templateId = item.getTmpDetail().getTemplate_id();
        int likes = item.getLikes_total();
        // The extras are keyed by the POSITION name and by that name with "1" appended; the second
        // key carries the type id "1".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateActivity.class)
                .putExtra(TemplateActivity.Companion.getPOSITION(), 0)
                .putExtra(TemplateActivity.Companion.getPOSITION() + "1", "1");
        TemplateActivity screen = Robolectric.buildActivity(TemplateActivity.class, intent).setup().get();
        View row = detailRow(screen);
        View like = row.findViewById(R.id.ll_zan);

        // Each click flips ll_zan's selected state once it takes effect. tv_zan moves by one, and
        // serverLike then reads "1" after the first click and "0" after the second.
        like.performClick();
        until("the like", 6, () -> like.isSelected());
        assertEquals(String.valueOf(likes + 1), ((TextView) row.findViewById(R.id.tv_zan)).getText().toString());
        assertEquals("1", serverLike(templateId));

        like.performClick();
        until("the unlike", 6, () -> !like.isSelected());
        assertEquals(String.valueOf(likes), ((TextView) row.findViewById(R.id.tv_zan)).getText().toString());
        assertEquals("0", serverLike(templateId));
    }

    /** The template screen pages on after the last template it was given (last_id), and stops at the end. */
    @Test
    public void theTemplateScreenLoadsTheNextPagesAfterItsLastTemplate() throws Exception {
        TemplateBean page = call(v -> presenter().getTmpData("", "1", v));
        java.util.List<TemplateData> all = page.getData().getList();
        assertTrue(all.size() > 1);
        // Only the first template is handed to the screen, so every later item in the adapter must
        // come from paging on after it.
        TemplateActivity.Companion.setListData(new ArrayList<>(all.subList(0, 1)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateActivity.class)
                .putExtra(TemplateActivity.Companion.getPOSITION(), 0)
                .putExtra(TemplateActivity.Companion.getPOSITION() + "1", "1");
        TemplateActivity screen = Robolectric.buildActivity(TemplateActivity.class, intent).setup().get();
        detailRow(screen);
        TemplateDetFragment det = fragment(screen, TemplateDetFragment.class);
        // Waits for at least the whole served page. For example, with three templates served, that
        // is the one given plus two fetched.
        until("the next page", 6, () -> det.getAdapter().getData().size() >= all.size());
        // idle(20) leaves room for further requests, so the exact size check below fails if a page
        // or an item is appended again after the end.
        idle(20);
        assertEquals(all.size(), det.getAdapter().getData().size());
        // Order is checked item by item: item i must be the server's item i, so fetched items
        // follow the given one with no gap or reshuffle.
        for (int i = 0; i < all.size(); i++) {
            assertEquals(all.get(i).getId(), det.getAdapter().getData().get(i).getId());
        }
    }

    /** "Use this template": logged out, the login dialog comes up; logged in, the photo picker opens. */
    @Test
    public void useThisTemplateAsksForALoginThenOpensThePicker() throws Exception {
        TemplateBean page = call(v -> presenter().getTmpData("", "1", v));
        TemplateActivity.Companion.setListData(new ArrayList<>(page.getData().getList()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateActivity.class)
                .putExtra(TemplateActivity.Companion.getPOSITION(), 0)
                .putExtra(TemplateActivity.Companion.getPOSITION() + "1", "1");
        TemplateActivity screen = Robolectric.buildActivity(TemplateActivity.class, intent).setup().get();
        View use = detailRow(screen).findViewById(R.id.ll_btn2);

        // Logged out, the click must show a LoginDialog and start no activity.
        use.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoginDialog && dialog.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        dialog.dismiss();
        signIn("13800000052");
        // After the dialog is dismissed and the user signs in, the same button is clicked again.
        // The picker intent may arrive later, so it is awaited rather than read at once.
        use.performClick();
        Intent picker = await("the photo picker", 6, () -> shadowOf(screen).getNextStartedActivity());
        assertEquals(com.zhihu.matisse.ui.MatisseActivity.class.getName(), picker.getComponent().getClassName());
    }

    /** A logged-out like asks for a login first; once logged in, the like is sent for that template. */
    @Test
    public void aLoggedOutLikeIsSentAfterTheLogin() throws Exception {
        TemplateBean page = call(v -> presenter().getTmpData("", "1", v));
        TemplateActivity.Companion.setListData(new ArrayList<>(page.getData().getList()));
        String templateId = TemplateActivity.Companion.getListData().get(0).getTmpDetail().getTemplate_id();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateActivity.class)
                .putExtra(TemplateActivity.Companion.getPOSITION(), 0)
                .putExtra(TemplateActivity.Companion.getPOSITION() + "1", "1");
        TemplateActivity screen = Robolectric.buildActivity(TemplateActivity.class, intent).setup().get();
        // The logged-out like shows the login dialog instead of reaching the server.
        detailRow(screen).findViewById(R.id.ll_zan).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoginDialog && dialog.isShowing());

        signIn("13800000053");
        // Signing in alone sends nothing; the server still reports no like until the LoginEvent
        // below is posted.
        assertEquals("0", serverLike(templateId));
        // The screen reacts to LoginEvent(1) on the default EventBus: the dialog is already closed
        // when the post returns, and the held like then goes out.
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.zendeza.editor.eventbus.LoginEvent(1));
        assertFalse(dialog.isShowing());
        // await takes any non-null value as success, so false is mapped to null. serverLike's
        // checked InterruptedException is rethrown unchecked because a Supplier cannot throw it.
        await("the like after the login", 6, () -> {
            try {
                return "1".equals(serverLike(templateId)) ? true : null;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Asks the server through getTmpLike for the signed-in user's like state on the template; the
     * tests compare is_like with the strings "1" and "0".
     */
    private static String serverLike(String templateId) throws InterruptedException {
        SuccessBean judged = call(v -> presenter().getTmpLike(templateId, v));
        return judged.getData().is_like();
    }

    @Test
    public void searchingAWordShowsTheMatchingTemplates() throws Exception {
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText field = screen.findViewById(R.id.et_search);
        field.setText("相册");
        // onEditorAction with IME_ACTION_SEARCH plays the keyboard's search key, with the text set
        // just before as the query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty adapter is mapped to null so the results are awaited. Exactly one match with
        // the expected title is then required.
        java.util.List<TemplateData> found = await("search results", 6,
                () -> screen.getAdapter().getData().isEmpty() ? null : screen.getAdapter().getData());
        assertEquals(1, found.size());
        assertEquals("青春相册", found.get(0).getTmp_title());
        // The query is also kept in MainToken's template search history, and ll_display is hidden
        // once results are shown.
        assertTrue(MainToken.INSTANCE.getHistoryTemp().contains("相册"));
        assertEquals(View.GONE, screen.findViewById(R.id.ll_display).getVisibility());
    }

    /** A JSON template's "use": its timeline JSON is fetched and Template2Activity opens the JSON picker. */
    @Test
    public void aJsonTemplateOpensTheJsonTemplatePicker() throws Exception {
        signIn("13800000054");
        // With a login and the storage and camera permissions granted up front, the use click is
        // not stopped by a login dialog or a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        Intent link = new Intent(RuntimeEnvironment.getApplication(), Template2Activity.class).putExtra("id", "105");
        Template2Activity screen = Robolectric.buildActivity(Template2Activity.class, link).setup().get();
        detailRow(screen).findViewById(R.id.ll_btn2).performClick();
        // The JSON picker is started for a result, so it is read with
        // getNextStartedActivityForResult. Its request code and target class are checked, and the
        // JSON fetched for template 105 is left in Constants' temp data.
        org.robolectric.shadows.ShadowActivity.IntentForResult picker =
                await("the JSON picker", 6, () -> shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(3333, picker.requestCode);
        assertEquals(com.zhihu.matisse.ui.MatisseJIanActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals("jian_shiguang", com.zendeza.editor.utlis.Constants.INSTANCE.getTempData().getJianJson().getName());
    }

    @Test
    public void aSharedLinkOpensThatTemplate() throws Exception {
        // Opened the way a shared link arrives, with only the "id" extra; the screen loads that
        // template itself and stays open.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), Template2Activity.class).putExtra("id", "103");
        Template2Activity screen = Robolectric.buildActivity(Template2Activity.class, link).setup().get();
        View row = detailRow(screen);
        assertFalse(screen.isFinishing());
        assertEquals("国旗合影", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        // The loaded template becomes entry 0 of Template2Activity's own static list.
        assertEquals("103", Template2Activity.Companion.getListData().get(0).getId());

        Template2Activity.Companion.openMain(RuntimeEnvironment.getApplication(), "103");
        // openMain puts the id under the same "id" extra that the link intent above uses.
        assertEquals("103", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("id"));
    }
}
