package com.example.cj.videoeditor.media;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a list of videos one after another as if they were one video: times and the duration are
 * on the joined timeline, in ms. One MediaPlayer is prepared per path, and only the current one
 * owns the surface.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnCompletionListener {

    private final List<MediaPlayer> mPlayerList = new ArrayList<>();
    private final List<VideoInfo> mInfoList = new ArrayList<>();
    private List<String> mSrcList = new ArrayList<>();
    private MediaPlayer mCurMediaPlayer;
    private int mCurIndex = 0;
    private Surface mSurface;
    private IMediaCallback mCallback;

    public void setOnCompletionListener(IMediaCallback callback) {
        mCallback = callback;
    }

    public void setDataSource(List<String> dataSource) {
        mSrcList = dataSource;
    }

    /**
     * Prepares every path synchronously and makes the first one current.
     */
    public void prepare() throws IOException {
        for (String path : mSrcList) {
            MediaPlayer player = new MediaPlayer();
            player.setOnCompletionListener(this);
            player.setDataSource(path);
            player.prepare();
            mPlayerList.add(player);
            VideoInfo info = new VideoInfo();
            info.path = path;
            info.duration = player.getDuration();
            mInfoList.add(info);
        }
        mCurIndex = 0;
        mCurMediaPlayer = mPlayerList.get(0);
        if (mCallback != null) {
            mCallback.onVideoPrepare();
        }
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
        mCurMediaPlayer.setSurface(surface);
    }

    public void start() {
        mCurMediaPlayer.start();
        if (mCallback != null) {
            mCallback.onVideoStart();
        }
    }

    public void pause() {
        mCurMediaPlayer.pause();
        if (mCallback != null) {
            mCallback.onVideoPause();
        }
    }

    public void stop() {
        mCurMediaPlayer.stop();
    }

    public void release() {
        for (MediaPlayer player : mPlayerList) {
            player.release();
        }
        mPlayerList.clear();
        mInfoList.clear();
    }

    public boolean isPlaying() {
        return mCurMediaPlayer.isPlaying();
    }

    /**
     * Position on the joined timeline: the durations of the earlier videos plus the current
     * player's position.
     */
    public int getCurVideoTime() {
        return startOf(mCurIndex) + mCurMediaPlayer.getCurrentPosition();
    }

    public int getVideoDuration() {
        return startOf(mInfoList.size());
    }

    private int startOf(int index) {
        int time = 0;
        for (int i = 0; i < index; i++) {
            time += mInfoList.get(i).duration;
        }
        return time;
    }

    public void setVolume(float volume) {
        for (MediaPlayer player : mPlayerList) {
            player.setVolume(volume, volume);
        }
    }

    /**
     * ms is on the joined timeline; the video holding it becomes current, keeping the playing
     * state. Past the end it goes to the end of the last video.
     */
    public void seekTo(int ms, int mode) {
        int index = 0;
        while (index < mInfoList.size() - 1 && ms >= startOf(index + 1)) {
            index++;
        }
        if (index != mCurIndex) {
            boolean playing = mCurMediaPlayer.isPlaying();
            switchTo(index);
            if (playing) {
                mCurMediaPlayer.start();
            }
        }
        mCurMediaPlayer.seekTo((long) (ms - startOf(index)), mode);
    }

    private void switchTo(int index) {
        if (mCurMediaPlayer.isPlaying()) {
            mCurMediaPlayer.pause();
        }
        mCurMediaPlayer.setSurface(null);
        mCurIndex = index;
        mCurMediaPlayer = mPlayerList.get(index);
        mCurMediaPlayer.setSurface(mSurface);
        if (mCallback != null) {
            mCallback.onVideoChanged(mInfoList.get(index));
        }
    }

    /**
     * The next video starts from its beginning; after the last one the callback's onCompletion
     * runs.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mCurIndex < mPlayerList.size() - 1) {
            switchTo(mCurIndex + 1);
            mCurMediaPlayer.seekTo(0);
            mCurMediaPlayer.start();
        } else if (mCallback != null) {
            mCallback.onCompletion(mediaPlayer);
        }
    }

    public interface IMediaCallback {
        void onVideoPrepare();

        void onVideoStart();

        void onVideoPause();

        void onCompletion(MediaPlayer mediaPlayer);

        void onVideoChanged(VideoInfo info);
    }
}
