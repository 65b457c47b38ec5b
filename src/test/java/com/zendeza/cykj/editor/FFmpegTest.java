package com.zendeza.cykj.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import com.zendeza.cykj.AppTestBase;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.MusicData;
import com.zendeza.editor.dialog.ZIpDialog;
import com.zendeza.editor.utlis.Constants;
import com.zendeza.editor.view.MusicView;
import com.zendeza.editvideo.activity.AudioSelectActivity;
import com.zendeza.editvideo.activity.MusicActivity;
import com.zendeza.editvideo.fragment.MusicFragment;
import com.zhihu.matisse.ui.PickerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Ref;

/** FFmpegUtil's jobs as the music library and the JSON template's edit path run them. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegTest extends AppTestBase {

    private static String ffmpeg(String... args) throws Exception {
        Process p = new ProcessBuilder(List.of(args)).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /** Seconds of media in the file, by decoding it all. */
    private static double seconds(String path) throws Exception {
        Matcher m = Pattern.compile("time=(\\d+):(\\d+):([\\d.]+)")
                .matcher(ffmpeg("ffmpeg", "-nostdin", "-nostats", "-i", path, "-f", "null", "-"));
        double s = -1;
        while (m.find()) s = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
        return s;
    }

    /**
     * The music library opened for a 5 s video ("time" in seconds): a song of the first category,
     * its part 1 s..3 s chosen, plays on from 1 s, then is downloaded, converted, cut to those 2 s and
     * looped to the video's 5 s.
     */
    @Test
    public void aChosenPartOfASongIsCutThenFittedToTheVideo() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicActivity.class).putExtra("time", 5);
        org.robolectric.android.controller.ActivityController<MusicActivity> screen = Robolectric.buildActivity(MusicActivity.class, intent).setup();
        MusicActivity music = screen.get();
        until("the songs", 15, () -> !music.getListFragment().isEmpty()
                && ((MusicFragment) music.getListFragment().get(0)).getAdapter() != null
                && ((MusicFragment) music.getListFragment().get(0)).getAdapter().getCount() > 0);
        MusicFragment first = (MusicFragment) music.getListFragment().get(0);
        MusicData song = first.getAdapter().getmData().get(0);
        assertEquals(3000, song.getMusic_second());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getMusic_path()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ListView list = first.requireView().findViewById(com.zendeza.editvideo.R.id.recycler);
        until("the rows", 15, () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(com.example.cj.videoeditor.R.id.rel_all).performClick();
        MusicView row = list.getChildAt(0).findViewById(com.example.cj.videoeditor.R.id.music_view);
        until("the song's preview", 5, () -> music.getMediaPlayer().isPlaying());
        row.getRangeView().getOnRangeChanged().invoke(1000, 3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, music.getMediaPlayer().getCurrentPosition()); // the preview goes on from the part's start
        row.getBtn().performClick();

        until("the fitted song", 15, music::isFinishing);
        MusicData back = (MusicData) shadowOf(music).getResultIntent().getSerializableExtra("data");
        assertEquals(Activity.RESULT_OK, shadowOf(music).getResultCode());
        assertEquals(Constants.INSTANCE.getPath(Environment.DIRECTORY_MUSIC, "aac.aac"), back.getNative_path());
        // decoded AAC adds the encoder's priming and pads the last frame: 128 ms each at the song's 8 kHz
        assertEquals(5.0, seconds(back.getNative_path()), 0.3);
        assertEquals(2.0, seconds(Constants.INSTANCE.getPath(Environment.DIRECTORY_MUSIC, "aac1.aac")), 0.3);
        screen.pause().stop().destroy(); // ends the preview's polling thread
    }

    /** Writes an mp3 of the given seconds (a tone through the filter) and adds it to MediaStore as the media scanner would. */
    private static String ownSong(String title, int seconds, String filter) throws Exception {
        String path = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Music"), title + ".mp3").getPath();
        ffmpeg("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-af", filter, "-c:a", "libmp3lame", path);
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title + ".mp3");
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put("title_key", title);
        values.put(MediaStore.MediaColumns.DURATION, seconds * 1000);
        values.put(MediaStore.MediaColumns.ARTIST, "");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, new File(path).length());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return path;
    }

    /** AudioSelectActivity for a 3 s video: the row's song, its part start..end in ms (or whole when start is -1), as handed back. */
    private static MusicData pickOwnSong(int row, int start, int end) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioSelectActivity.class).putExtra("time", 3);
        org.robolectric.android.controller.ActivityController<AudioSelectActivity> screen = Robolectric.buildActivity(AudioSelectActivity.class, intent).setup();
        AudioSelectActivity select = screen.get();
        ListView list = select.findViewById(com.example.cj.videoeditor.R.id.music_lv);
        until("the own songs", 5, () -> list.getChildCount() > row);
        list.getChildAt(row).findViewById(com.example.cj.videoeditor.R.id.rel_all).performClick();
        MusicView song = list.getChildAt(row).findViewById(com.example.cj.videoeditor.R.id.music_view);
        if (start >= 0) song.getRangeView().getOnRangeChanged().invoke(start, end);
        song.getBtn().performClick();
        until("the fitted song", 15, select::isFinishing);
        MusicData back = (MusicData) shadowOf(select).getResultIntent().getSerializableExtra("data");
        screen.pause().stop().destroy();
        return back;
    }

    /** The loudest sample of the file's first second, in dB. */
    private static double firstSecondPeak(String path) throws Exception {
        Matcher m = Pattern.compile("max_volume: (-?[\\d.]+) dB")
                .matcher(ffmpeg("ffmpeg", "-nostdin", "-i", path, "-t", "1", "-af", "volumedetect", "-f", "null", "-"));
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }

    /**
     * The device's own songs (AudioSelectActivity): a song whose first 2 s are silent, its start
     * moved to 2 s, gives a track that sounds from its first second; a second song used whole keeps
     * its whole 3 s.
     */
    @Test
    public void anOwnSongKeepsItsChosenStartOrItsWholeLength() throws Exception {
        Robolectric.setupContentProvider(PickerTest.MediaProvider.class, MediaStore.AUTHORITY);
        ownSong("late", 4, "volume=enable='lt(t,2)':volume=0");
        String whole = ownSong("whole", 3, "anull");
        MusicData late = pickOwnSong(0, 2000, 4000);
        assertTrue(firstSecondPeak(late.getNative_path()) > -30);

        MusicData all = pickOwnSong(1, -1, 0);
        assertEquals(whole, all.getMusic_path());
        assertEquals(3.0, seconds(all.getNative_path()), 0.3);
    }

    /**
     * A JSON template's edit render with a render delay is trimmed from the delay for the video's
     * length before the editor opens on it; when ffmpeg fails (no render file), the editor opens
     * on the untrimmed render.
     */
    @Test
    public void theEditRenderIsTrimmedByTheDelayAndAFailedTrimKeepsTheRender() throws Exception {
        String render = Constants.INSTANCE.getPath(Environment.DIRECTORY_MOVIES, "1_zfm.mp4");
        String trimmed = Constants.INSTANCE.getPath(Environment.DIRECTORY_MOVIES, "1_zfmsp.mp4");
        ffmpeg("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=25:duration=3",
                "-f", "lavfi", "-i", "sine=duration=3", "-shortest", "-pix_fmt", "yuv420p", render);
        PerviewJianActivity preview = Robolectric.buildActivity(PerviewJianActivity.class).get();
        preview.setZIpDialog(new ZIpDialog(preview, "图片整理中..."));
        MainToken.INSTANCE.setRenderDelay(500L);
        ExportJianActivity.Companion.setVideoDuration(1500L);
        try {
            new ComposeListener(preview, ref(render), ref(trimmed)).onCompleted();
            Intent edit = awaitEditor(preview);
            assertEquals(trimmed, edit.getStringExtra("path"));
            assertEquals(1.5, seconds(trimmed), 0.1);

            String missing = Constants.INSTANCE.getPath(Environment.DIRECTORY_MOVIES, "2_zfm.mp4");
            String notMade = Constants.INSTANCE.getPath(Environment.DIRECTORY_MOVIES, "2_zfmsp.mp4");
            new ComposeListener(preview, ref(missing), ref(notMade)).onCompleted();
            assertEquals(missing, awaitEditor(preview).getStringExtra("path"));
            assertFalse(new File(notMade).exists());
        } finally {
            MainToken.INSTANCE.setRenderDelay(0L);
            ExportJianActivity.Companion.setVideoDuration(0L);
        }
    }

    private static Ref.ObjectRef<String> ref(String path) {
        Ref.ObjectRef<String> ref = new Ref.ObjectRef<>();
        ref.element = path;
        return ref;
    }

    private static Intent awaitEditor(Activity from) throws InterruptedException {
        Intent next = await("the editor", 15, () -> shadowOf(from).getNextStartedActivity());
        assertEquals(EidtVideoActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getSerializableExtra("tmpConfig"));
        return next;
    }
}
