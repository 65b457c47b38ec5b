/*
 * A scrubbing timeline. setup fills a padded horizontal strip with empty ImageViews, and a
 * background thread fills them with frames. toX and toTime convert between scroll offset and time
 * in ms across the whole strip width, and the center line is drawn over the children. Touches on
 * the inner scroll view set userSeeking, and scroll changes made during it are reported as seeks.
 * After the finger lifts, checkStopped polls until the offset is still and then reports the end of
 * the seek. While playing, followPlayer scrolls to the player's position on every animation frame
 * unless the user is seeking.
 */
package com.zendeza.editor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zendeza.editor.bean.MediaItem;
import com.zendeza.editor.utlis.PlayerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeline of video thumbnails under the preview. The line in the middle marks the current time;
 * half a screen of empty space at each end lets time 0 and the end reach it. Dragging (and the
 * fling after it) reports the time under the line through OnBarSeekListener; while start() is in
 * effect the strip follows PlayerListener.getCurrentDuration() instead.
 */
public class ThumbLineBar extends FrameLayout {
    private final HorizontalScrollView scrollView;
    private final LinearLayout strip;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineWidth;
    private OnBarSeekListener barSeekListener;
    private PlayerListener playerListener;
    private List<MediaItem> medias = new ArrayList<>();
    /** Width in px of all thumbnails together, i.e. of the whole video. */
    private int stripWidth;
    /** True from a finger going down until the strip stops after it. */
    private boolean userSeeking;
    private boolean playing;
    private int lastStopCheckX;
    /** Bumped by every setup, so thumbnails of an older setup are dropped. */
    private int generation;

    /**
     * Reposts itself each frame until pause clears playing and removes it. Frames during a user
     * seek are skipped, but the loop keeps running.
     */
    private final Runnable followPlayer = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            if (!userSeeking && playerListener != null) {
                scrollView.scrollTo(toX(playerListener.getCurrentDuration()), 0);
            }
            postOnAnimation(this);
        }
    };

    private final Runnable checkStopped = new Runnable() {
        @Override
        public void run() {
            int x = scrollView.getScrollX();
            // Polls every 50 ms, and the seek ends only when two reads in a row match. A fling
            // that is still moving therefore keeps userSeeking true, and its scrolls keep being
            // reported.
            if (x != lastStopCheckX) {
                lastStopCheckX = x;
                postDelayed(this, 50);
                return;
            }
            userSeeking = false;
            if (barSeekListener != null) barSeekListener.onThumbLineBarSeekFinish(toTime(x));
        }
    };

    public ThumbLineBar(Context context) {
        this(context, null);
    }

    public ThumbLineBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollView = new HorizontalScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                // Only scrolls during a user seek are reported; scrolls made by followPlayer or
                // seekTo pass silently.
                if (userSeeking && barSeekListener != null) {
                    barSeekListener.onThumbLineBarSeek(toTime(l));
                }
            }

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        userSeeking = true;
                        ThumbLineBar.this.removeCallbacks(checkStopped);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // -1 lies below the scroll range, so the first check always waits one more
                        // round. A strip lifted at rest on 300 reports the finish at the second
                        // check, about 100 ms later.
                        lastStopCheckX = -1;
                        ThumbLineBar.this.postDelayed(checkStopped, 50);
                        break;
                }
                return super.onTouchEvent(ev);
            }
        };
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(strip, new HorizontalScrollView.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        linePaint.setColor(Color.WHITE);
    }

    /**
     * Builds the strip: thumbnailCount thumbnails of thumbPoint size, taken at even steps through
     * the videos played one after another. Frames are read on a background thread.
     */
    public void setup(List<MediaItem> medias, ThumbLineConfig config, OnBarSeekListener barSeekListener,
                      PlayerListener playerListener) {
        this.medias = new ArrayList<>(medias);
        this.barSeekListener = barSeekListener;
        this.playerListener = playerListener;
        strip.removeAllViews();
        int half = config.getScreenWidth() / 2;
        // Half a screen of padding at each end puts thumbnail position x under the center line at
        // scroll offset x, when the bar is as wide as the config's screen width. So offset 0 is
        // time 0, and offset stripWidth is the end.
        strip.setPadding(half, 0, half, 0);
        // At least one view is made, so the time steps in loadThumbnails never divide by zero.
        int count = Math.max(1, config.getThumbnailCount());
        Point size = config.getThumbPoint();
        stripWidth = count * size.x;
        final ImageView[] views = new ImageView[count];
        for (int i = 0; i < count; i++) {
            views[i] = new ImageView(getContext());
            views[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            strip.addView(views[i], new LinearLayout.LayoutParams(size.x, size.y));
        }
        // The worker compares this number with generation before each frame, so a newer setup
        // makes an older worker return.
        final int myGeneration = ++generation;
        final long total = duration();
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadThumbnails(views, size, total, myGeneration);
            }
        }).start();
    }

    private void loadThumbnails(ImageView[] views, Point size, long total, int myGeneration) {
        long clipStart = 0;
        int index = 0;
        for (MediaItem item : medias) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.getPath());
                long clipEnd = clipStart + item.getDuration();
                while (index < views.length) {
                    // Thumbnail i is taken at total * i / count, so 10000 ms over 10 thumbnails
                    // gives 0, 1000, ..., 9000. With clips of 4000 and 6000 ms, indices 0-3 come
                    // from the first clip, and index 4 starts the second at its own time 0.
                    long time = total * index / views.length;
                    if (time >= clipEnd && clipEnd > clipStart) break;
                    if (myGeneration != generation) return;
                    // The time is made relative to the clip's start and converted from ms to the
                    // microseconds that getFrameAtTime takes.
                    Bitmap frame = retriever.getFrameAtTime((time - clipStart) * 1000,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame != null) {
                        final Bitmap thumb = Bitmap.createScaledBitmap(frame, size.x, size.y, true);
                        final ImageView view = views[index];
                        // The ImageView is updated through post, so it is changed on the UI thread
                        // rather than on this worker.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(thumb);
                            }
                        });
                    }
                    index++;
                }
                clipStart = clipEnd;
            } catch (Exception e) {
                long clipEnd = clipStart + item.getDuration();
                while (index < views.length && total * index / views.length < clipEnd) index++;
                clipStart = clipEnd;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Moves the strip to a time in ms; with notify the listener hears about it as if dragged.
     * May be called from any thread.
     */
    public void seekTo(long duration, boolean notify) {
        post(new Runnable() {
            @Override
            public void run() {
                // Ignored while the user is dragging, so position updates do not fight the finger.
                // The check runs inside the posted runnable, so userSeeking is read on the UI
                // thread.
                if (userSeeking) return;
                scrollView.scrollTo(toX(duration), 0);
                // The listener receives the requested time as given. Only the scroll position is
                // clamped by toX.
                if (notify && barSeekListener != null) barSeekListener.onThumbLineBarSeek(duration);
            }
        });
    }

    public void start() {
        if (playing) return;
        playing = true;
        postOnAnimation(followPlayer);
    }

    public void pause() {
        playing = false;
        removeCallbacks(followPlayer);
    }

    private long duration() {
        // A known player duration wins; otherwise the clip durations are summed. setup captures
        // this value once as the time base for the thumbnails.
        if (playerListener != null && playerListener.getDuration() > 0) return playerListener.getDuration();
        long total = 0;
        for (MediaItem item : medias) {
            total += item.getDuration();
        }
        return total;
    }

    private int toX(long time) {
        long total = duration();
        if (total <= 0) return 0;
        // Example: a stripWidth of 1000 and a total of 10000 ms map 2500 ms to offset 250. Times
        // outside 0..total are clamped to the ends.
        return (int) (Math.min(Math.max(time, 0), total) * stripWidth / total);
    }

    private long toTime(int x) {
        if (stripWidth <= 0) return 0;
        // The inverse of toX, with the same clamping: offset 250 on that strip gives 2500 ms.
        return Math.min(Math.max(x, 0), stripWidth) * duration() / stripWidth;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the center line stays on top of the thumbnails.
        super.dispatchDraw(canvas);
        float center = getWidth() / 2f;
        canvas.drawRect(center - lineWidth / 2, 0, center + lineWidth / 2, getHeight(), linePaint);
    }

    public interface OnBarSeekListener {
        void onThumbLineBarSeek(long duration);

        void onThumbLineBarSeekFinish(long duration);
    }
}
