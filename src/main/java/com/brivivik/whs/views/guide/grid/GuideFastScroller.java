package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.brivivik.whs.R;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;

/**
 * Fast scroller of the channel list. The thumb is drawn at the right edge of the scroll overlay
 * (GuideFastScroll) and shown while the list scrolls. Dragging it moves the list to the matching
 * section of the list's SectionIndexer adapter, whose label is shown in a preview box drawn over the
 * channel list. Looks come from the theme's fastScroll* attributes.
 */
public class GuideFastScroller implements Runnable {
    private static final int STATE_NONE = 0;
    private static final int STATE_VISIBLE = 1;
    private static final int STATE_DRAGGING = 2;
    private static final int FADE_DELAY = 1500;
    // Lists shorter than this many screens get no thumb.
    private static final int MIN_PAGES = 4;
    private static final int[] PRESSED_STATES = {android.R.attr.state_pressed};

    private final ChannelList _list;
    private final View _scrollOverlay;
    private final Drawable _thumb;
    private final Drawable _track;
    private final Drawable _preview;
    private final boolean _isPreviewAtThumb;
    private final int _thumbWidth;
    private final int _thumbHeight;
    private final int _previewSize;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private int _state = STATE_NONE;
    private int _thumbY;
    private Object[] _sections;
    private String _sectionText;

    public GuideFastScroller(Context context, ChannelList list, View scrollOverlay) {
        _list = list;
        _scrollOverlay = scrollOverlay;
        TypedArray a = context.getTheme().obtainStyledAttributes(R.styleable.Theme);
        Drawable thumb = a.getDrawable(R.styleable.Theme_fastScrollThumbDrawable);
        _track = a.getDrawable(R.styleable.Theme_fastScrollTrackDrawable);
        Drawable preview = a.getDrawable(R.styleable.Theme_fastScrollPreviewBackgroundRight);
        _paint.setColor(a.getColor(R.styleable.Theme_fastScrollTextColor, Color.WHITE));
        _isPreviewAtThumb = "atThumb".equals(a.getString(R.styleable.Theme_fastScrollOverlayPosition));
        a.recycle();

        float density = context.getResources().getDisplayMetrics().density;
        _thumb = thumb != null ? thumb : new ColorDrawable(Color.GRAY);
        _preview = preview != null ? preview : new ColorDrawable(0xC0333333);
        _thumbWidth = _thumb.getIntrinsicWidth() > 0 ? _thumb.getIntrinsicWidth() : (int) (8 * density);
        _thumbHeight = _thumb.getIntrinsicHeight() > 0 ? _thumb.getIntrinsicHeight() : (int) (48 * density);
        _previewSize = (int) (96 * density);
        _paint.setTextSize(_previewSize / 2f);
        _paint.setTextAlign(Paint.Align.CENTER);
        onSectionsChanged();
    }

    public void onSectionsChanged() {
        _sections = _list.getAdapter() == null ? null : _list.getAdapter().getSections();
    }

    /**
     * Moves the thumb with the list, unless it is being dragged, and hides it after FADE_DELAY.
     */
    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (_state == STATE_DRAGGING) {
            return;
        }
        if (visibleItemCount <= 0 || totalItemCount / visibleItemCount < MIN_PAGES) {
            setState(STATE_NONE);
            return;
        }
        _thumbY = getThumbRange() * firstVisibleItem / (totalItemCount - visibleItemCount);
        setState(STATE_VISIBLE);
    }

    public void stop() {
        setState(STATE_NONE);
    }

    /**
     * Cancels the pending fade; the views are going away, so nothing is redrawn.
     */
    public void detach() {
        _handler.removeCallbacks(this);
        _state = STATE_NONE;
    }

    /**
     * Fade after the list has stopped scrolling.
     */
    @Override
    public void run() {
        setState(STATE_NONE);
    }

    /**
     * Draws the thumb (and the track while dragging) at the right edge of the scroll overlay.
     */
    public void draw(Canvas canvas) {
        if (_state == STATE_NONE) {
            return;
        }
        int right = _scrollOverlay.getWidth();
        if (_track != null && _state == STATE_DRAGGING) {
            _track.setBounds(right - _thumbWidth, 0, right, _scrollOverlay.getHeight());
            _track.draw(canvas);
        }
        _thumb.setBounds(right - _thumbWidth, _thumbY, right, _thumbY + _thumbHeight);
        _thumb.draw(canvas);
    }

    /**
     * Draws the section preview while dragging. The list is drawn scrolled, so the box is offset by
     * both scroll positions to stay in the viewport: beside the thumb, left of the overlay, or
     * centred in the part of the viewport left of the overlay.
     */
    public void drawToChannelList(Canvas canvas, int scrollX, int scrollY, int overlayLeft) {
        if (_state != STATE_DRAGGING || _sectionText == null) {
            return;
        }
        int viewportHeight = _list.getVerticalScrollView().getHeight();
        int left = scrollX + (_isPreviewAtThumb ? overlayLeft - _previewSize : (overlayLeft - _previewSize) / 2);
        int top = scrollY + (_isPreviewAtThumb
                ? Math.max(0, Math.min(_thumbY + (_thumbHeight - _previewSize) / 2, viewportHeight - _previewSize))
                : (viewportHeight - _previewSize) / 2);
        _preview.setBounds(left, top, left + _previewSize, top + _previewSize);
        _preview.draw(canvas);
        canvas.drawText(_sectionText, left + _previewSize / 2f,
                top + (_previewSize - _paint.ascent() - _paint.descent()) / 2f, _paint);
    }

    /**
     * A press on the shown thumb starts a drag and takes the gesture from the guide.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN || _state == STATE_NONE
                || ev.getX() < _scrollOverlay.getWidth() - _thumbWidth
                || ev.getY() < _thumbY || ev.getY() > _thumbY + _thumbHeight) {
            return false;
        }
        // Stop a running fling of both guide scrollers, so it does not fight the thumb.
        GuideVerticalScrollView scroll = _list.getVerticalScrollView();
        scroll.smoothScrollBy(0, 0);
        if (scroll.getSyncVerticalScrollView() != null) {
            scroll.getSyncVerticalScrollView().smoothScrollBy(0, 0);
        }
        setState(STATE_DRAGGING);
        _list.reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        return true;
    }

    public boolean onTouchEventFromScrollOverlay(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return _state == STATE_DRAGGING || onInterceptTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                if (_state != STATE_DRAGGING) {
                    return false;
                }
                _thumbY = Math.max(0, Math.min((int) ev.getY() - _thumbHeight / 2, getThumbRange()));
                scrollToThumb();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (_state != STATE_DRAGGING) {
                    return false;
                }
                _list.reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                setState(STATE_VISIBLE);
                return true;
        }
        return false;
    }

    private int getThumbRange() {
        return Math.max(0, _scrollOverlay.getHeight() - _thumbHeight);
    }

    /**
     * Selects the first row of the section under the thumb, or the row at the same fraction of the
     * list when the adapter has no sections. The thumb at the bottom selects the last row.
     */
    private void scrollToThumb() {
        ChannelListCursorAdapter adapter = _list.getAdapter();
        int count = adapter.getCount();
        if (count == 0) {
            return;
        }
        float fraction = getThumbRange() == 0 ? 0 : _thumbY / (float) getThumbRange();
        int position = (int) (fraction * count);
        _sectionText = null;
        if (_sections != null && _sections.length > 0) {
            int section = Math.min((int) (fraction * _sections.length), _sections.length - 1);
            position = adapter.getPositionForSection(section);
            _sectionText = String.valueOf(_sections[section]);
        }
        if (fraction >= 1f) {
            position = count - 1;
        }
        _list.setSelection(_list.getPositionInView(Math.min(position, count - 1)));
        invalidate();
    }

    private void setState(int state) {
        _state = state;
        _thumb.setState(state == STATE_DRAGGING ? PRESSED_STATES : new int[0]);
        _handler.removeCallbacks(this);
        if (state == STATE_VISIBLE) {
            _handler.postDelayed(this, FADE_DELAY);
        }
        invalidate();
    }

    private void invalidate() {
        _scrollOverlay.invalidate();
        _list.invalidate();
    }
}
