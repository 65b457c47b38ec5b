/*
 * Draws a vertical picker over an ArrayWheelAdapter and turns touches into scrolling. Its position
 * is currentItem plus a pixel offset. A drag passes finger movement straight to scrollByPixels,
 * while a fling, snap or tap starts the Scroller, and computeScroll hands the scroller's change in
 * y to scrollByPixels on each frame. Whenever the nearest row changes, changeItem updates
 * currentItem and tells the listeners. When a fling runs out, snap scrolls the leftover offset
 * away so the wheel rests on a row; setCurrentItem and setViewAdapter stop any scroll and zero the
 * offset at once.
 */
package com.zendeza.cykj.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel picker. It shows the adapter's items in rows, the current one in the middle
 * between two lines; dragging or flinging scrolls it, and it always comes to rest on one item.
 * A tap on another row scrolls to that row. Each change of the current item is reported to the
 * changing listeners. When cyclic, the items repeat past either end.
 */
public class WheelView extends View {

    /**
     * Rows the content height is split into; onDraw also draws one extra row past each edge so a
     * row sliding in is already painted.
     */
    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    /**
     * In sp, used only while there is no adapter; onMeasure and getItemHeight give a row twice the
     * text size.
     */
    private static final int DEFAULT_TEXT_SIZE = 16;
    /**
     * ARGB colours; onDraw further lowers the alpha of rows by their distance from the centre.
     */
    private static final int TEXT_COLOR_CURRENT = 0xFF222222;
    private static final int TEXT_COLOR = 0xFF999999;
    private static final int LINE_COLOR = 0xFFDDDDDD;
    /**
     * Milliseconds for the snap and tap scrolls started with startScroll.
     */
    private static final int SNAP_DURATION = 200;

    /**
     * Null means no items: getItemsCount gives 0, touches are refused and only the two lines are
     * drawn.
     */
    private ArrayWheelAdapter<?> adapter;
    /**
     * Once the adapter has items, it is kept in 0..count-1 by setCurrentItem, setViewAdapter and
     * scrollByPixels.
     */
    private int currentItem;
    private final int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean cyclic;
    /** Pixels the wheel is scrolled past the current item; positive goes towards later items. */
    private float offset;
    /**
     * A list, so the same listener added twice is told twice.
     */
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Runs both flings and timed scrolls; the flinging flag tells computeScroll which one has
     * ended.
     */
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * Slop and fling limits come from ViewConfiguration, already scaled to the screen density.
     */
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * downY is where the press began and decides when a drag starts; lastY is the last y already
     * passed to scrollByPixels.
     */
    private float downY;
    private float lastY;
    private boolean dragging;
    /**
     * Each scroll starts the Scroller at y 0, so computeScroll passes on only the change since the
     * last frame; it must be reset to 0 before every new scroll.
     */
    private int lastScrollerY;
    /** Whether the scroller runs a fling, after which the wheel snaps to the nearest item. */
    private boolean flinging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Centre alignment makes the x given to drawText the middle of the row; the divider lines are
     * 1dp thick.
     */
    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
    }

    /** Shows the given items; a current item past the new end moves to the last item. */
    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        // Stops a running scroll so it cannot go on over the new items with a stale offset.
        scroller.forceFinished(true);
        offset = 0;
        int count = getItemsCount();
        // setCurrentItem clamps or wraps and tells the listeners, e.g. currentItem 7 with 5 new
        // items becomes 4, or 2 when cyclic.
        if (count > 0 && (currentItem < 0 || currentItem >= count)) {
            setCurrentItem(currentItem);
        }
        requestLayout();
        invalidate();
    }

    /**
     * Moves the wheel to the item at once, stopping any scroll. An index out of range wraps when
     * cyclic and is clamped otherwise.
     */
    public void setCurrentItem(int index) {
        // Any running fling or snap is cut short, so the wheel jumps straight to the item with no
        // animation.
        scroller.forceFinished(true);
        offset = 0;
        int count = getItemsCount();
        if (count > 0) {
            // With 5 items, index -1 becomes 4 when cyclic and 0 otherwise, and 7 becomes 2 or 4.
            // With no items the index is kept as given.
            index = cyclic ? wrap(index, count) : Math.max(0, Math.min(index, count - 1));
        }
        changeItem(index);
        invalidate();
    }

    /**
     * Changes only drawing and later scrolling; currentItem and offset are left as they are.
     */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private float getTextSize() {
        return adapter != null ? adapter.getTextSizePx() : TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE, getResources().getDisplayMetrics());
    }

    /**
     * The content height split into visibleItems rows, rounded down and at least 1 px; e.g. 500 px
     * gives 100. Before layout the height is 0, so twice the text size is used.
     */
    private int getItemHeight() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height > 0) {
            return Math.max(1, height / visibleItems);
        }
        return Math.max(1, (int) (getTextSize() * 2));
    }

    /**
     * Java's % keeps the sign of the dividend, so -1 % 5 is -1 and adding count gives 4; 7 wraps
     * to 2.
     */
    private static int wrap(int index, int count) {
        index %= count;
        return index < 0 ? index + count : index;
    }

    private void changeItem(int index) {
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        // Iterates over a copy, so a listener may add listeners while being told without a
        // ConcurrentModificationException.
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    /**
     * Scrolls by the given pixels, moving the current item along. Returns true when the wheel
     * stopped at an end (never when cyclic).
     */
    private boolean scrollByPixels(float delta) {
        int count = getItemsCount();
        if (count == 0) {
            // Returning true makes computeScroll stop the scroller when there is nothing to
            // scroll.
            return true;
        }
        int itemHeight = getItemHeight();
        // Absolute pixel position measured from item 0. E.g. row height 100, currentItem 2, offset
        // 30, delta 40 gives 270.
        float position = currentItem * itemHeight + offset + delta;
        boolean atEnd = false;
        if (cyclic) {
            // Cyclic positions wrap onto one turn of count rows, e.g. 5 rows of 100 turn -20 into
            // 480.
            float total = (float) count * itemHeight;
            position %= total;
            if (position < 0) {
                position += total;
            }
        } else {
            float max = (count - 1) * itemHeight;
            // Past either end the position is clamped and atEnd tells a fling to stop.
            if (position < 0 || position > max) {
                atEnd = true;
                position = Math.max(0, Math.min(position, max));
            }
        }
        // Rounds to the nearest row, so the offset stays within half a row: 270 gives item 3 and
        // offset -30; a cyclic 480 gives 5, which wraps to item 0 with offset -20.
        int index = Math.round(position / itemHeight);
        offset = position - index * itemHeight;
        changeItem(cyclic ? wrap(index, count) : index);
        invalidate();
        return atEnd;
    }

    private void fling(float velocity) {
        flinging = true;
        lastScrollerY = 0;
        // Starts at 0 with unbounded limits; a non-cyclic fling is stopped by computeScroll once
        // scrollByPixels reports an end.
        scroller.fling(0, 0, 0, (int) velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        invalidate();
    }

    private void snap() {
        // Cleared first so that the end of the snap scroll zeroes the offset rather than snapping
        // again.
        flinging = false;
        // Scrolling by minus the offset brings the current row back to the centre, e.g. offset 30
        // scrolls -30. Under half a pixel it is simply zeroed.
        int distance = Math.round(-offset);
        if (distance == 0) {
            offset = 0;
        } else {
            lastScrollerY = 0;
            scroller.startScroll(0, 0, 0, distance, SNAP_DURATION);
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        // False when no scroll is running, so nothing more is posted and the frames stop.
        if (!scroller.computeScrollOffset()) {
            return;
        }
        int y = scroller.getCurrY();
        if (scrollByPixels(y - lastScrollerY)) {
            // At an end the scroller is stopped early so the wheel does not keep pressing against
            // the end.
            scroller.forceFinished(true);
        }
        lastScrollerY = y;
        if (scroller.isFinished()) {
            if (flinging) {
                snap();
            } else {
                // Clears the under-a-pixel remainder left because the scroll distance was rounded
                // to whole pixels.
                offset = 0;
            }
        }
        // Asks for another frame so computeScroll runs again until the scroller reports it is
        // done.
        postInvalidateOnAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wants five rows of twice the text size plus padding, e.g. 48 px text gives 96 x 5 = 480
        // px; resolveSize keeps within the parent's limit.
        int wantedHeight = (int) (getTextSize() * 2) * visibleItems
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    private float getCenterY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int itemHeight = getItemHeight();
        float centerY = getCenterY();
        // The two lines frame the middle row, one row high, around the content centre.
        canvas.drawLine(left, centerY - itemHeight / 2f, right, centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(left, centerY + itemHeight / 2f, right, centerY + itemHeight / 2f, linePaint);

        int count = getItemsCount();
        if (count == 0 || right <= left) {
            return;
        }
        textPaint.setTextSize(getTextSize());
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative, so this lowers the baseline until the glyphs are centred on y; e.g.
        // ascent -40 and descent 10 give 15.
        float baselineShift = -(metrics.ascent + metrics.descent) / 2f;
        float centerX = (left + right) / 2f;
        // With 5 visible rows half is 3, so 7 rows are drawn, i from -3 to 3.
        int half = visibleItems / 2 + 1;

        canvas.save();
        canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = wrap(index, count);
            } else if (index < 0 || index >= count) {
                continue;
            }
            // A positive offset moves every row up by that many pixels, bringing later items
            // towards the centre.
            float y = centerY + i * itemHeight - offset;
            // 1 at the centre, falling to 0 at half rows away (300 px for 100 px rows); the alpha
            // never drops below 0.2, i.e. 51.
            float fade = 1 - Math.min(1f, Math.abs(y - centerY) / (itemHeight * half));
            // Row 0 keeps the dark colour even while the offset moves it off the centre.
            textPaint.setColor(i == 0 ? TEXT_COLOR_CURRENT : TEXT_COLOR);
            textPaint.setAlpha((int) (255 * Math.max(0.2f, fade)));
            CharSequence text = TextUtils.ellipsize(adapter.getItemText(index), textPaint,
                    right - left, TextUtils.TruncateAt.END);
            canvas.drawText(text, 0, text.length(), centerX, y + baselineShift, textPaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled or empty wheel pass the gesture to its parent.
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        // Obtained on the first event and recycled on UP or CANCEL, so each gesture starts a fresh
        // tracker.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press stops any fling or snap where it is, leaving the current offset for the
                // next drag.
                scroller.forceFinished(true);
                flinging = false;
                downY = lastY = event.getY();
                dragging = false;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the gesture over once the finger moves.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // Until the slop is passed lastY stays at downY, so the first drag step includes
                // the whole distance moved since the press.
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // A finger moving up gives a positive delta and moves towards later items.
                    scrollByPixels(lastY - y);
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Pixels per second, capped at the maximum; it is negated because an upward
                    // finger has negative y velocity but must scroll to later items.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocity = velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        fling(-velocity);
                    } else {
                        snap();
                    }
                } else {
                    int itemHeight = getItemHeight();
                    // Rows between the tap and the centre, e.g. 100 px rows, centre 250, offset 0
                    // and tap at 460 give round(2.1) = 2.
                    int rows = Math.round((event.getY() - getCenterY() + offset) / itemHeight);
                    flinging = false;
                    lastScrollerY = 0;
                    // Subtracting the offset makes the scroll end exactly on the tapped row; with
                    // flinging false the end only zeroes the offset.
                    scroller.startScroll(0, 0, 0, Math.round(rows * itemHeight - offset), SNAP_DURATION);
                    invalidate();
                    performClick();
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture settles on the nearest row without a fling.
                snap();
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }
}
