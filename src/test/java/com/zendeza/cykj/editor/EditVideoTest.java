package com.zendeza.cykj.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import androidx.recyclerview.widget.RecyclerView;

import com.zendeza.cykj.AppTestBase;
import com.zendeza.cykj.MainActivity;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.MusicData;
import com.zendeza.editor.utlis.SpUtils;
import com.zendeza.editvideo.activity.MusicActivity;
import com.zendeza.editvideo.activity.SearchMusicActivity2;
import com.zendeza.editvideo.fragment.MusicFragment;
import com.zendeza.editvideo.view.DragView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The video editor opened from MainActivity's editor tab, its music library and music search. */
@RunWith(RobolectricTestRunner.class)
public class EditVideoTest extends AppTestBase {

    /** Runs the main looper (frames included) until the condition holds or about 5 s pass. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static List<String> names(List<MusicData> list) {
        List<String> names = new ArrayList<>();
        for (MusicData data : list) names.add(data.getFile_name());
        return names;
    }

    /** One tab and one MusicFragment per server category; a category's page lists its songs, durations in ms. */
    @Test
    public void musicLibraryShowsCategoriesAndTheirSongs() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicActivity.class).putExtra("time", 5);
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
        until(() -> music.getListFragment().size() == 2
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

    /** A search lists the matches and puts the word first in the history chips. */
    @Test
    public void searchListsMatchesAndRecordsTheWord() throws Exception {
        MainToken.INSTANCE.historyColse();
        SearchMusicActivity2 search = Robolectric.buildActivity(SearchMusicActivity2.class,
                new Intent().putExtra("time", 5)).setup().get();
        EditText box = search.findViewById(com.zendeza.editvideo.R.id.et_search);
        box.setText("开心");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> !search.getAdapter().getData().isEmpty());
        assertEquals(List.of("开心时刻"), names(search.getAdapter().getData()));
        assertEquals(2000, search.getAdapter().getData().get(0).getMusic_second());
        assertEquals("开心", MainToken.INSTANCE.getHistory().get(0));
        assertEquals(MainToken.INSTANCE.getHistory(), search.getHisAdapter().getData());
    }

    /** A blank query sends nothing and records nothing; a word with no match shows the empty state. */
    @Test
    public void blankAndFruitlessSearches() throws Exception {
        MainToken.INSTANCE.historyColse();
        SearchMusicActivity2 search = Robolectric.buildActivity(SearchMusicActivity2.class).setup().get();
        EditText box = search.findViewById(com.zendeza.editvideo.R.id.et_search);
        box.setText("   ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> false);
        assertTrue(MainToken.INSTANCE.getHistory().isEmpty());
        assertTrue(search.getAdapter().getData().isEmpty());

        View empty = search.findViewById(com.zendeza.editvideo.R.id.ll_display);
        box.setText("没有这首歌");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(com.zendeza.editvideo.R.id.ll_area).getVisibility());
        assertEquals(List.of("没有这首歌"), MainToken.INSTANCE.getHistory());
    }

    /** MainActivity's editor tab opens EidtVideoActivity with no clip; the player knows "" as a 5 s video. */
    private static EidtVideoActivity openEditor() {
        SpUtils.Companion.getInstance(RuntimeEnvironment.getApplication()).putBoolean("agree", false);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(""), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the tabs' 500 ms click guard
        main.findViewById(com.zendeza.cykj.R.id.tab3).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EidtVideoActivity.class.getName(), open.getComponent().getClassName());
        EidtVideoActivity editor = Robolectric.buildActivity(EidtVideoActivity.class, open).setup().get();
        assertEquals(5000, editor.getVideoDuration());
        return editor;
    }

    /** Editor tab: the text tab adds a text DragView, typing fills it, export bakes it into the text drawer. */
    @Test
    public void editorTabAddsTextAndExportsIt() throws Exception {
        EidtVideoActivity editor = openEditor();

        RecyclerView tabs = editor.findViewById(com.zendeza.cykj.R.id.recycler_tab);
        until(() -> tabs.findViewHolderForAdapterPosition(2) != null);
        tabs.findViewHolderForAdapterPosition(2).itemView.performClick();
        ViewGroup panel = editor.findViewById(com.zendeza.cykj.R.id.ll_area);
        until(() -> panel.findViewById(com.zendeza.editvideo.R.id.ll_3) != null);
        panel.findViewById(com.zendeza.editvideo.R.id.ll_3).performClick();

        ViewGroup pasters = editor.findViewById(com.zendeza.cykj.R.id.paster_view);
        assertEquals(1, pasters.getChildCount());
        DragView text = (DragView) pasters.getChildAt(0);
        assertEquals(0, text.getType());
        assertSame(text, editor.getCurrDragView());
        assertEquals(View.VISIBLE, editor.findViewById(com.zendeza.cykj.R.id.ll_bm).getVisibility());
        ((EditText) editor.findViewById(com.zendeza.cykj.R.id.et_text)).setText("生日快乐");
        assertEquals("生日快乐", text.getContent().getText().toString());

        until(() -> pasters.getWidth() > 0);
        editor.findViewById(com.zendeza.cykj.R.id.tv_export).performClick();
        assertNotNull(editor.getTextDrawer());
        assertEquals(ExportActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ExportActivity.Companion.getVideoDrawer().getDrawers().contains(editor.getTextDrawer()));
    }

    /** The music library gets the video's length in seconds; the song it hands back becomes the export's sound. */
    @Test
    public void editorTakesASongFromTheMusicLibrary() throws Exception {
        EidtVideoActivity editor = openEditor();
        RecyclerView entries = editor.findViewById(com.zendeza.cykj.R.id.ll_area).findViewById(com.zendeza.editvideo.R.id.reverse);
        until(() -> entries.findViewHolderForAdapterPosition(0) != null);
        entries.findViewHolderForAdapterPosition(0).itemView.findViewById(com.zendeza.editvideo.R.id.all).performClick();
        Intent library = shadowOf(editor).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), library.getComponent().getClassName());
        assertEquals(5, library.getIntExtra("time", 0));

        MusicData song = new MusicData();
        song.setId(2);
        song.setFile_name("开心时刻");
        song.setNative_path("/sdcard/Music/aac.aac");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getNative_path()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        shadowOf(editor).receiveResult(library, Activity.RESULT_OK, new Intent().putExtra("data", song));
        assertEquals("开心时刻", editor.getSelMusic().getFile_name());
        List<MusicData> selected = new ArrayList<>();
        for (MusicData entry : editor.getMusicLayout().adapter.getData()) if (entry.getSel()) selected.add(entry);
        assertEquals(List.of("开心时刻"), names(selected));

        editor.findViewById(com.zendeza.cykj.R.id.tv_export).performClick();
        assertEquals("/sdcard/Music/aac.aac", ExportActivity.Companion.getNative_path());
        assertEquals(2, ExportActivity.Companion.getTmpConfig().getMusic_id());
    }
}
