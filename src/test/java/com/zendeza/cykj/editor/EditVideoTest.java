/*
 * Robolectric tests for the video editor and its music parts. MusicActivity and
 * SearchMusicActivity2 are built directly to check category tabs, search results, MainToken's
 * search history and the result a used song returns. openEditor reaches EidtVideoActivity by
 * tapping MainActivity's third tab, after telling ShadowMediaPlayer that the empty path is 5000 ms
 * long. The editor tests then drive its text, music, sticker and font panels and read what export
 * left in ExportActivity's Companion. ShadowMediaPlayer needs media info for a path before that
 * path is prepared, so each test registers it before the action that plays it.
 */
package com.zendeza.cykj.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import androidx.fragment.app.Fragment;
import com.google.gson.JsonParser;
import com.zendeza.editor.BaseView;
import com.zendeza.editor.bean.MusicBean;
import com.zendeza.editor.http.CPresenter;
import com.zendeza.editvideo.fragment.FontFragment;
import com.zendeza.editvideo.fragment.SticjerFragment;
import com.zendeza.editvideo.view.FontLayout;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import androidx.recyclerview.widget.RecyclerView;

import com.zendeza.cykj.AppTestBase;
import com.zendeza.cykj.MainActivity;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.MusicData;
import com.zendeza.editor.utlis.Constants;
import com.zendeza.editor.utlis.SpUtils;
import com.zendeza.editor.view.MusicView;
import com.zendeza.editvideo.activity.MusicActivity;
import com.zendeza.editvideo.activity.SearchMusicActivity2;
import com.zendeza.editvideo.fragment.MusicFragment;
import com.zendeza.editvideo.view.DragView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The video editor opened from MainActivity's editor tab, its music library and music search. */
@RunWith(RobolectricTestRunner.class)
public class EditVideoTest extends AppTestBase {

    /**
     * setup() takes the activity through create, start and resume.
     */
    private <A extends Activity> A open(ActivityController<A> screen) {
        return screen.setup().get();
    }

    /**
     * The file names in list order, so lists can be compared by content.
     */
    private static List<String> names(List<MusicData> list) {
        List<String> names = new ArrayList<>();
        for (MusicData data : list) names.add(data.getFile_name());
        return names;
    }

    /** One tab and one MusicFragment per server category; a category's page lists its songs, durations in ms. */
    @Test
    public void musicLibraryShowsCategoriesAndTheirSongs() throws Exception {
        // The "time" extra of 5 is the video length the library works with; each MusicFragment is
        // expected to keep it as getNeedTime.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicActivity.class).putExtra("time", 5);
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
        // Waits for both category fragments and for a first adapter holding at least one song,
        // because the categories and the songs arrive separately.
        until("the music library", 5, () -> music.getListFragment().size() == 2
                && ((MusicFragment) music.getListFragment().get(0)).getAdapter() != null
                && ((MusicFragment) music.getListFragment().get(0)).getAdapter().getCount() > 0);
        assertEquals(2, music.getListFragment().size());
        MusicFragment first = (MusicFragment) music.getListFragment().get(0);
        assertEquals(1, first.getType());
        assertEquals(5, first.getNeedTime());
        List<MusicData> songs = first.getAdapter().getmData();
        assertEquals(List.of("夏日微风", "节日序曲"), names(songs));
        assertEquals(3000, songs.get(0).getMusic_second());
    }

    /** SearchMusicActivity2 for a 5 s video, once the word is searched and its matches are in. */
    private SearchMusicActivity2 searched(String word) throws Exception {
        // Built with time 5 as the library is; the editor action sets the search off, and a
        // non-empty adapter marks the results as in.
        SearchMusicActivity2 search = Robolectric.buildActivity(SearchMusicActivity2.class,
                new Intent().putExtra("time", 5)).setup().get();
        EditText box = search.findViewById(com.zendeza.editvideo.R.id.et_search);
        box.setText(word);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until("the search results", 5, () -> !search.getAdapter().getData().isEmpty());
        return search;
    }

    /** A search lists the matches and puts the word first in the history chips. */
    @Test
    public void searchListsMatchesAndRecordsTheWord() throws Exception {
        // historyColse is called first; blankAndFruitlessSearches shows the history is empty right
        // after, so the searched word must be the first history entry.
        MainToken.INSTANCE.historyColse();
        SearchMusicActivity2 search = searched("开心");
        assertEquals(List.of("开心时刻"), names(search.getAdapter().getData()));
        assertEquals(2000, search.getAdapter().getData().get(0).getMusic_second());
        assertEquals("开心", MainToken.INSTANCE.getHistory().get(0));
        assertEquals(MainToken.INSTANCE.getHistory(), search.getHisAdapter().getData());
    }

    /** A found song's "使用" cuts its range and hands it back in seconds; the row keeps its range in ms for the next use. */
    @Test
    public void aSearchedSongIsUsedAndItsRowKeepsItsRange() throws Exception {
        SearchMusicActivity2 search = searched("开心");
        MusicData song = search.getAdapter().getData().get(0);
        // The shadow player is told that the song's path is 2000 ms long, matching its served
        // length, so the cut can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getMusic_path()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The RecyclerView has no window here, so laidOut measures and lays it out to bind row 0.
        RecyclerView rows = laidOut(search.findViewById(com.zendeza.editvideo.R.id.recycler));
        // Tapping rel_all and laying the list out again binds the row's MusicView, whose button
        // does the use.
        rows.getChildAt(0).findViewById(com.zendeza.editvideo.R.id.rel_all).performClick();
        laidOut(rows);
        ((MusicView) rows.getChildAt(0).findViewById(com.zendeza.editvideo.R.id.music_view)).getBtn().performClick();
        // The activity finishes once the cut is done and the result is set; the cut gets the
        // longer limit of 20.
        until("the cut song", 20, search::isFinishing);
        MusicData used = (MusicData) shadowOf(search).getResultIntent().getSerializableExtra("data");
        // The result's end is in seconds, 2 for the 2000 ms song, and its native path is a real
        // file. The row's own MusicData keeps stat 0 and end 2000 in ms.
        assertEquals(2, used.getEnd());
        assertTrue(new File(used.getNative_path()).isFile());
        assertEquals(0, song.getStat());
        assertEquals(2000, song.getEnd());
    }

    /** A blank query sends nothing and records nothing; a word with no match shows the empty state. */
    @Test
    public void blankAndFruitlessSearches() throws Exception {
        MainToken.INSTANCE.historyColse();
        SearchMusicActivity2 search = Robolectric.buildActivity(SearchMusicActivity2.class).setup().get();
        EditText box = search.findViewById(com.zendeza.editvideo.R.id.et_search);
        box.setText("   ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A whitespace-only query followed by idle(250) leaves any request time to land, yet both
        // the history and the adapter stay empty.
        idle(250);
        assertTrue(MainToken.INSTANCE.getHistory().isEmpty());
        assertTrue(search.getAdapter().getData().isEmpty());

        View empty = search.findViewById(com.zendeza.editvideo.R.id.ll_display);
        // A word with no match makes ll_display visible, keeps ll_area visible, and is still
        // recorded as the only history entry.
        box.setText("没有这首歌");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until("the empty state", 5, () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(com.zendeza.editvideo.R.id.ll_area).getVisibility());
        assertEquals(List.of("没有这首歌"), MainToken.INSTANCE.getHistory());
    }

    /** MainActivity's editor tab opens EidtVideoActivity with no clip; the player knows "" as a 5 s video. */
    private EidtVideoActivity openEditor() {
        // Stores false under "agree" before MainActivity is built. The empty path gets 5000 ms
        // because the editor opens with no clip.
        SpUtils.Companion.getInstance(RuntimeEnvironment.getApplication()).putBoolean("agree", false);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(""), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the tabs' 500 ms click guard
        // tab3 starts EidtVideoActivity; the intent is taken from MainActivity's shadow, and the
        // editor is built from it.
        main.findViewById(com.zendeza.cykj.R.id.tab3).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EidtVideoActivity.class.getName(), open.getComponent().getClassName());
        EidtVideoActivity editor = open(Robolectric.buildActivity(EidtVideoActivity.class, open));
        // 5000 shows that the editor read the duration registered for the empty path.
        assertEquals(5000, editor.getVideoDuration());
        return editor;
    }

    /** The editor's text tab, then its add-text button. */
    private static void addText(EidtVideoActivity editor) throws InterruptedException {
        RecyclerView tabs = editor.findViewById(com.zendeza.cykj.R.id.recycler_tab);
        // Tab position 2 is the text tab. Its click puts the text panel into ll_area, where ll_3
        // adds a text layer.
        until("the editor's tabs", 5, () -> tabs.findViewHolderForAdapterPosition(2) != null);
        tabs.findViewHolderForAdapterPosition(2).itemView.performClick();
        ViewGroup panel = editor.findViewById(com.zendeza.cykj.R.id.ll_area);
        until("the text panel", 5, () -> panel.findViewById(com.zendeza.editvideo.R.id.ll_3) != null);
        panel.findViewById(com.zendeza.editvideo.R.id.ll_3).performClick();
    }

    /**
     * Editor tab: the text tab adds a text DragView, typing fills it, export bakes it into the text drawer;
     * once the text is deleted, the next export has no text layer.
     */
    @Test
    public void editorTabAddsTextAndExportsIt() throws Exception {
        EidtVideoActivity editor = openEditor();
        addText(editor);

        ViewGroup pasters = editor.findViewById(com.zendeza.cykj.R.id.paster_view);
        assertEquals(1, pasters.getChildCount());
        DragView text = (DragView) pasters.getChildAt(0);
        // Type 0 marks a text DragView; the sticker test expects 1 for an image.
        assertEquals(0, text.getType());
        assertSame(text, editor.getCurrDragView());
        assertEquals(View.VISIBLE, editor.findViewById(com.zendeza.cykj.R.id.ll_bm).getVisibility());
        ((EditText) editor.findViewById(com.zendeza.cykj.R.id.et_text)).setText("生日快乐");
        assertEquals("生日快乐", text.getContent().getText().toString());

        until("the paster layout", 5, () -> pasters.getWidth() > 0);
        editor.findViewById(com.zendeza.cykj.R.id.tv_export).performClick();
        // Export builds the text drawer and starts ExportActivity.
        assertNotNull(editor.getTextDrawer());
        assertEquals(ExportActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // the text layer is drawn once: a second copy would blend its semi-transparent edges twice
        assertEquals(List.of(editor.getTextDrawer()), ExportActivity.Companion.getVideoDrawer().getDrawers());

        // With the DragViews removed, the next export sets the drawer back to null and leaves
        // ExportActivity's drawer list empty, so nothing from the first export carries over.
        pasters.removeAllViews();
        editor.findViewById(com.zendeza.cykj.R.id.tv_export).performClick();
        assertNull(editor.getTextDrawer());
        assertTrue(ExportActivity.Companion.getVideoDrawer().getDrawers().isEmpty());
    }

    /** The music library gets the video's length in seconds; the song it hands back becomes the export's sound. */
    @Test
    public void editorTakesASongFromTheMusicLibrary() throws Exception {
        EidtVideoActivity editor = openEditor();
        // The music strip is the reverse recycler inside ll_area. Entry 0's R.id.all opens the
        // library with the time extra 5, the video's 5000 ms in seconds.
        RecyclerView entries = editor.findViewById(com.zendeza.cykj.R.id.ll_area).findViewById(com.zendeza.editvideo.R.id.reverse);
        until("the music entries", 5, () -> entries.findViewHolderForAdapterPosition(0) != null);
        entries.findViewHolderForAdapterPosition(0).itemView.findViewById(com.zendeza.editvideo.R.id.all).performClick();
        Intent library = shadowOf(editor).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), library.getComponent().getClassName());
        assertEquals(5, library.getIntExtra("time", 0));

        // The returned song is built by hand, and its native path is given a 5000 ms duration so
        // the editor can load it. receiveResult then delivers it with RESULT_OK as the library
        // would.
        MusicData song = new MusicData();
        song.setId(2);
        song.setFile_name("开心时刻");
        song.setNative_path("/sdcard/Music/aac.aac");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getNative_path()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        shadowOf(editor).receiveResult(library, Activity.RESULT_OK, new Intent().putExtra("data", song));
        assertEquals("开心时刻", editor.getSelMusic().getFile_name());
        List<MusicData> selected = new ArrayList<>();
        // Exactly one strip entry is marked selected, and it is the song just received.
        for (MusicData entry : editor.getMusicLayout().adapter.getData()) if (entry.getSel()) selected.add(entry);
        assertEquals(List.of("开心时刻"), names(selected));

        editor.findViewById(com.zendeza.cykj.R.id.tv_export).performClick();
        // Export passes the song's native path and its id, 2, on through ExportActivity's
        // Companion.
        assertEquals("/sdcard/Music/aac.aac", ExportActivity.Companion.getNative_path());
        assertEquals(2, ExportActivity.Companion.getTmpConfig().getMusic_id());
    }

    /** Two server tracks of the music strip, tapped one after the other: each is fetched, fitted and played, and its dialog closes. */
    @Test
    public void editorsMusicStripPlaysServerTracks() throws Exception {
        EidtVideoActivity editor = openEditor();
        // The path where a fitted track is expected, as Constants builds it for the music
        // directory and aac.aac.
        String fitted = com.zendeza.editor.utlis.Constants.INSTANCE.getPath(android.os.Environment.DIRECTORY_MUSIC, "aac.aac");
        // the track is not prepared: the playing editor's frame loop would keep the test's looper busy
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fitted), new ShadowMediaPlayer.MediaInfo(5000, -1));
        RecyclerView entries = editor.findViewById(com.zendeza.cykj.R.id.ll_area).findViewById(com.zendeza.editvideo.R.id.reverse);
        // Positions 2 and 3 are server tracks; waiting until position 3 is bound means both rows
        // exist.
        until("the server's tracks", 5, () -> entries.findViewHolderForAdapterPosition(3) != null);
        // Each tap fetches and fits its track. Once that track is selected, the download dialog
        // must be closed and the track's native path must be the fitted file, so both tracks end
        // with the same path.
        for (int position : new int[]{2, 3}) {
            MusicData track = editor.getMusicLayout().adapter.getData().get(position);
            entries.findViewHolderForAdapterPosition(position).itemView.findViewById(com.zendeza.editvideo.R.id.all).performClick();
            until("the track to play", 15, () -> editor.getSelMusic() == track);
            assertTrue(!editor.getDownloadDialog().isShowing());
            assertEquals(fitted, track.getNative_path());
        }
    }

    /** Lays a list out at a fixed size, so that its rows are bound. */
    private static RecyclerView laidOut(RecyclerView list) {
        // 1080 by 600, exactly, so the rows are measured and bound without a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        return list;
    }

    /**
     * Returns the first fragment of the type that has a view, or null, so callers can retry.
     */
    private static <F extends Fragment> F fragment(EidtVideoActivity editor, Class<F> type) {
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    /** The served use count ("stat") of a sticker, as the sticker page reads the list. */
    private static int stickerUses(int id) throws InterruptedException {
        // The callback fills the reference when the reply arrives. error() leaves it empty, so a
        // failed request never counts as a page.
        AtomicReference<MusicBean> page = new AtomicReference<>();
        new CPresenter(RuntimeEnvironment.getApplication()).getStickerList(0, 1, "", new BaseView<MusicBean>() {
            @Override public void result(MusicBean bean) { page.set(bean); }
            @Override public void error() { }
        });
        until("the sticker page", 5, () -> page.get() != null);
        // Looks the sticker up by id in a freshly fetched page; a missing id fails the test.
        for (MusicData d : page.get().getData()) if (d.getId() == id) return d.getStat();
        throw new AssertionError("no sticker " + id);
    }

    /**
     * Sticker tab: the first page ("推荐", type 0) lists every served sticker after the "add" entry, in one page;
     * a sticker tap counts its use on the server and puts it on the video as an image DragView; "add" opens the
     * single-photo picker, also while a template is in hand.
     */
    @Test
    public void stickerTabAddsAServerStickerAndCountsItsUse() throws Exception {
        EidtVideoActivity editor = openEditor();
        RecyclerView tabs = editor.findViewById(com.zendeza.cykj.R.id.recycler_tab);
        until("the editor's tabs", 5, () -> tabs.findViewHolderForAdapterPosition(1) != null);
        // Tab 1 is the sticker tab. Its first page must hold the add entry plus three stickers,
        // four in all.
        tabs.findViewHolderForAdapterPosition(1).itemView.performClick();
        until("the stickers", 5, () -> fragment(editor, SticjerFragment.class) != null
                && fragment(editor, SticjerFragment.class).getAdapter().getData().size() == 4);
        SticjerFragment page = fragment(editor, SticjerFragment.class);
        assertEquals(0, page.getType());
        // The add entry comes first, with an empty file name.
        assertEquals(List.of("", "笑脸", "爱心", "星星"), names(page.getAdapter().getData()));
        MusicData sticker = page.getAdapter().getData().get(2);
        // The use count before the tap, so the server's change can be checked as one more.
        int before = stickerUses(sticker.getId());

        RecyclerView row = laidOut(page.requireView().findViewById(com.zendeza.editvideo.R.id.reverse));
        assertEquals(4, page.getAdapter().getItemCount()); // fewer than 20: no next page is asked for
        // Tapping sticker 2's image places it as a DragView whose image carries the sticker's path
        // as its tag and has a loaded bitmap.
        row.findViewHolderForAdapterPosition(2).itemView.findViewById(com.zendeza.editvideo.R.id.iv_img).performClick();
        ViewGroup pasters = editor.findViewById(com.zendeza.cykj.R.id.paster_view);
        until("the placed sticker", 5, () -> pasters.getChildCount() == 1);
        DragView placed = (DragView) pasters.getChildAt(0);
        assertEquals(1, placed.getType());
        assertEquals(sticker.getPath(), placed.getContentImage().getTag());
        assertNotNull(((android.graphics.drawable.BitmapDrawable) placed.getContentImage().getDrawable()).getBitmap());
        assertEquals(before + 1, stickerUses(sticker.getId()));

        // With a JSON template put into Constants as temp data, entry 0 (add) must still open
        // MatisseActivity.
        Constants.INSTANCE.setTempData(openJianTemplate("105"));
        row.findViewHolderForAdapterPosition(0).itemView.findViewById(com.zendeza.editvideo.R.id.iv_img).performClick();
        assertEquals(com.zhihu.matisse.ui.MatisseActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    /** Text tab, font panel: a font is downloaded into the app's font folder and set on the text; the system font resets it. */
    @Test
    public void fontPanelDownloadsAFontAndSetsItOnTheText() throws Exception {
        EidtVideoActivity editor = openEditor();
        addText(editor);
        DragView text = editor.getCurrDragView();

        ((RadioButton) editor.findViewById(com.zendeza.cykj.R.id.ziti)).setChecked(true);
        until("the font page", 5, () -> fragment(editor, FontFragment.class) != null);
        FontFragment fonts = fragment(editor, FontFragment.class);
        File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("font"), "1.ttf");
        // The target file is deleted first, so its presence later proves a fresh download.
        saved.delete();
        RecyclerView grid = fonts.requireView().findViewById(com.zendeza.editvideo.R.id.reverse);
        // laidOut runs inside the wait, so the grid is bound again on each try. Entry 0 has id 0
        // and entry 1 has id 1.
        until("the fonts", 5, () -> laidOut(grid).findViewHolderForAdapterPosition(1) != null);
        assertEquals(0, fonts.getAdapter().getData().get(0).getId());
        assertEquals(1, fonts.getAdapter().getData().get(1).getId());
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The text's tag, a JSON object holding the font id, is set once the download completes.
        until("the downloaded font", 5, () -> text.getContent().getTag() != null);
        assertTrue(saved.isFile());
        assertEquals(1, JsonParser.parseString(text.getContent().getTag().toString()).getAsJsonObject().get("id").getAsInt());
        // The adapter entry records the saved path, and FontLayout's static selTypeface becomes 1.
        assertEquals(saved.getPath(), fonts.getAdapter().getData().get(1).getNative_url());
        assertEquals(1, FontLayout.selTypeface);

        until("the fonts", 5, () -> laidOut(grid).findViewHolderForAdapterPosition(0) != null);
        // Entry 0 (id 0) restores Typeface.DEFAULT and sets selTypeface back to 0, with no
        // download; the checks follow the click directly.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(0, JsonParser.parseString(text.getContent().getTag().toString()).getAsJsonObject().get("id").getAsInt());
        assertSame(android.graphics.Typeface.DEFAULT, text.getContent().getTypeface());
        assertEquals(0, FontLayout.selTypeface);
    }

    /** The older editor copy (EidtTestActivity) asks for the watermark on export; either choice goes on to the export. */
    @Test
    public void olderEditorAsksForTheWatermarkThenExports() throws Exception {
        // The shadow player is told this camera path is 5000 ms long, and each export is expected
        // to pass it on as mPath.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/storage/emulated/0/DCIM/Camera/555.mp4"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        EidtTestActivity.Companion.openMain(RuntimeEnvironment.getApplication(), "", new com.zendeza.editor.bean.TempData());
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        EidtTestActivity editor = open(Robolectric.buildActivity(EidtTestActivity.class, open));
        // The export popup is created after the editor has loaded, so it is awaited before the
        // loop.
        until("the export popup", 5, () -> editor.getExportPopup() != null);
        // Each round first sets the opposite watermark state, so only the popup's choice (btn_has
        // for true, btn_no for false) can make isWater equal water.
        for (boolean water : new boolean[]{false, true}) {
            editor.setWater(!water);
            editor.findViewById(com.zendeza.cykj.R.id.tv_export).performClick();
            editor.getExportPopup().findViewById(water ? com.zendeza.editor.R.id.btn_has : com.zendeza.editor.R.id.btn_no).performClick();
            assertEquals(water, editor.isWater());
            assertEquals(ExportActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
            assertEquals("/storage/emulated/0/DCIM/Camera/555.mp4", ExportActivity.Companion.getMPath());
        }
    }
}
