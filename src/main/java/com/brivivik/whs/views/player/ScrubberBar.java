/*
 * Wraps a seek bar and two progress bars in one control for scrubbing through media, drawing the
 * fill start, the playback position and the buffered end on one shared scale of 0 to MAX. Callers
 * work in real units: setMax sets the span, setFillStart and setBufferEnd set the range, and
 * setProgress sets the position, and each is converted to the 0 to MAX scale before it is drawn.
 * User drags come back through onProgressChanged, onStartTrackingTouch and onStopTrackingTouch,
 * which keep the thumb between fill start and buffered end. They then convert the thumb back to
 * real units for the IScrubberBarListener.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.TimeExtensions;

public class ScrubberBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    // maximum amount of progress
    public static final int MAX = 1000;
    /**
     * Draws the playback position as its progress and the buffered end as its secondary progress,
     * using the layered drawable built in setProgressDrawable.
     */
    private ProgressBar _progressBar;
    /**
     * Its progress marks the fill start, the lowest position the thumb may take.
     */
    private ProgressBar _emptyProgressBar;
    private TextView _progressInitialBar;
    private CustomSeekBar _seekBar;
    private Drawable _thumb;
    public static final String TAG = "ScrubberBar";
    /**
     * Stands in for a null listener so every callback can be made without a null check.
     */
    private IScrubberBarListener _dummyListener = new IScrubberBarListener() {

        @Override
        public void onStartThumbMove() {
        }

        @Override
        public void onThumbPositionChanged(CustomSeekBar seekBar, long progress, boolean fromUser) {
        }

        @Override
        public void onStopThumbMove(long position) {
        }
    };


    private IScrubberBarListener _scrubberBarListener = _dummyListener;
    private long _realProgress = 0;
    private long _realMax = 0;
    /**
     * Only stored by setFillStart; it reaches the screen on the next updateProgressBar call.
     */
    private long _realFillStart = 0;
    private long _realBufferEnd = 0;
    /**
     * Is false only between hideThumb and showThumb, so showThumb does nothing unless the thumb
     * was hidden.
     */
    private boolean _hasCorrectThumb = true;

    public ScrubberBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ScrubberBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrubberBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the layout to this view, so the child lookups below search the inflated
        // children.
        View v = inflater.inflate(R.layout.scrubberbar, this, true);

        _progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        _emptyProgressBar = (ProgressBar) v.findViewById(R.id.emptyProgressBar);
        _seekBar = (CustomSeekBar) v.findViewById(R.id.seekBar);
        _seekBar.setOnSeekBarChangeListener(this);
        // Kept in a field so showThumb can restore it after hideThumb has swapped it out.
        _thumb = getResources().getDrawable(R.drawable.player_volumehead);
        // All three bars share the same 0 to MAX scale, so their progress values can be compared
        // directly in the tracking callbacks.
        _seekBar.setMax(MAX);
        _progressBar.setMax(MAX);
        _emptyProgressBar.setMax(MAX);
        _seekBar.setThumb(_thumb);
        setProgressDrawable();

    }

    private void setProgressDrawable() {
        GradientDrawable.Orientation gradient = GradientDrawable.Orientation.BOTTOM_TOP;
        int playerSeekbarVolumeBackgroundStartColor = BaseApplication.getAppContext().getResources().getColor(R.color.player_seekbar_volume_background_start_color);
        // Start and end colors are the same, so each gradient draws a solid rounded rectangle.
        GradientDrawable shape = new GradientDrawable(gradient,
                new int[] { playerSeekbarVolumeBackgroundStartColor,
                    playerSeekbarVolumeBackgroundStartColor });
        shape.setShape(GradientDrawable.RECTANGLE);
        int cornerRadius = 10;
        shape.setCornerRadius(cornerRadius);

        // set layer 1
        Drawable[] progresses = new Drawable[3];
        ClipDrawable layer1 = new ClipDrawable(shape, Gravity.START, ClipDrawable.HORIZONTAL);
        // Level 10000 is the full ClipDrawable range, so the background layer is always drawn at
        // full width.
        layer1.setLevel(10000);
        progresses[0] = layer1;
        int playerProgressColor = BaseApplication.getBrandDarkerColor();
        GradientDrawable shape2 = new GradientDrawable(gradient, new int[] { playerProgressColor,
                playerProgressColor });
        shape2.setShape(GradientDrawable.RECTANGLE);
        shape2.setCornerRadius(cornerRadius);
        // set layer 2
        ClipDrawable layer2 = new ClipDrawable(shape2, Gravity.START, ClipDrawable.HORIZONTAL);

        progresses[1] = layer2;

        // set layer 3
        int playerProgressBrandColor = BaseApplication.getBrandColor();
        GradientDrawable shape3 = new GradientDrawable(gradient, new int[] { playerProgressBrandColor,
                playerProgressBrandColor });

        shape3.setShape(GradientDrawable.RECTANGLE);
        shape3.setCornerRadius(cornerRadius);
        ClipDrawable layer3 = new ClipDrawable(shape3, Gravity.START, ClipDrawable.HORIZONTAL);

        progresses[2] = layer3;

        LayerDrawable progress = new LayerDrawable(progresses);
        // These ids tell ProgressBar which layer to clip by secondary progress and which by
        // progress; the first layer stays unclipped.
        progress.setId(0, android.R.id.background);
        progress.setId(1, android.R.id.secondaryProgress);
        progress.setId(2, android.R.id.progress);
        _progressBar.setProgressDrawable(progress);
        _progressBar.invalidate();

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Converts the 0 to MAX thumb value to real units, for example thumb 250 with _realMax
        // 3,600,000 gives 900,000.
        long realProgress = seekBar.getProgress() * _realMax / MAX;

        Log.i(TAG, "Progress=" + seekBar.getProgress() + " Real Progress=" + realProgress + " ("+  TimeExtensions.getTime(realProgress) +") (" + TimeExtensions.getTime(_realFillStart+ realProgress) + ") Max=" + _realMax + " fromUser=" + fromUser);

        // Keep the thumb between the fill start and the buffered end
        if (seekBar.getProgress() >= _emptyProgressBar.getProgress()
                && seekBar.getProgress() <= _progressBar.getSecondaryProgress()) {

            _scrubberBarListener.onThumbPositionChanged((CustomSeekBar) seekBar, realProgress,
                    fromUser);
        } else {
            // Snapping the thumb makes the seek bar call this method again with an in-range value,
            // and that second call notifies the listener. For example, with fill start 100 and
            // buffer end 600, a drag to 700 is reset to 600 and reported as 600.
            if (seekBar.getProgress() < _emptyProgressBar.getProgress()) {
                seekBar.setProgress(_emptyProgressBar.getProgress());
            } else if (seekBar.getProgress() > _progressBar.getSecondaryProgress()) {
                seekBar.setProgress(_progressBar.getSecondaryProgress());
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // Only a touch that starts inside the fill start to buffer end range is reported as the
        // start of a move.
        if (seekBar.getProgress() >= _emptyProgressBar.getProgress()
                && seekBar.getProgress() <= _progressBar.getSecondaryProgress()) {

            _scrubberBarListener.onStartThumbMove();
        }

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        if (seekBar.getProgress() >= _emptyProgressBar.getProgress()
                && seekBar.getProgress() <= _progressBar.getSecondaryProgress()) {

            // Converted the same way as in onProgressChanged, so the listener receives the final
            // position in real units.
            long realProgress = seekBar.getProgress() * _realMax / MAX;

            _scrubberBarListener.onStopThumbMove(realProgress);
        }

    }

    public void hideProgressBeforeStartTime(boolean show) {

        if (!show && _progressInitialBar != null) {
            _progressInitialBar.setVisibility(INVISIBLE);
        }
    }

    /**
     * This is a low level method to change the thumb
     */
    public void setThumbProgress(int progress) {
        // Moves only the seek bar, in 0 to MAX units, and leaves the stored real progress and the
        // progress bars untouched.
        _seekBar.setProgress(progress);
    }

    /**
     * High level method to change the thumb and the progress
     */
    public void setProgress(long progress) {
        // With no max set the call stores nothing and draws nothing, which avoids a division by
        // zero; the value is only logged.
        if (_realMax != 0) {
            this._realProgress = progress;
            // Maps real units onto the bar, for example 900,000 of 3,600,000 gives 250.
            setThumbProgress((int) (MAX * progress / _realMax));
            updateProgressBar();

        }
        Log.d(TAG, " progress=>" + progress + " _sb.progress=" + _seekBar.getProgress() + " _pb.progresS="
                      + _progressBar.getProgress());

    }

    private void updateProgressBar() {

        if (_realMax != 0) {
            // Fill start and position are truncated to the bar scale, while the buffer end is
            // rounded. For example, a buffer end of 1,799,999 of 3,600,000 becomes 500 rather than
            // 499.
            int fsPerc = (int) (_realFillStart * MAX / _realMax);
            int belPerc = Math.round(_realBufferEnd * 1000.0f / _realMax);
            int rpPerc = (int) (_realProgress * MAX / _realMax);
            Log.d(TAG, "updateProgressBar()" + " fs%=" + fsPerc + " rp%=" + rpPerc + " be%=" + belPerc);
            // A negative value leaves that bar at its previous value.
            if (fsPerc >= 0) {
                _emptyProgressBar.setProgress(fsPerc);
            }
            if (rpPerc >= 0) {
                _progressBar.setProgress(rpPerc);
            }
            if (belPerc >= 0) {
                _progressBar.setSecondaryProgress(belPerc);
            }

        }
    }

    /**
     * Only stores the span; bars are rescaled on the next setProgress or setBufferEnd.
     */
    public void setMax(long max) {
        _realMax = max;
    }

    public void setScrubberBarListener(IScrubberBarListener vl) {
        _scrubberBarListener = vl != null ? vl : _dummyListener;
    }

    public interface IScrubberBarListener {
        void onStartThumbMove();

        void onThumbPositionChanged(CustomSeekBar seekBar, long progress, boolean fromUser);

        void onStopThumbMove(long position);
    }

    public void hideThumb() {
        // Replaces the thumb drawable, and the seek bar is then disabled so it cannot be dragged
        // while hidden.
        ShapeDrawable state = new ShapeDrawable(new RectShape());
        state.getPaint().setColor(Color.rgb(0, 0, 0));
        state.setIntrinsicHeight(-80);
        state.setIntrinsicWidth(30);

        _seekBar.setThumb(state);

        _seekBar.setFocusable(false);
        _seekBar.setEnabled(false);
        _hasCorrectThumb = false;
    }

    public void showThumb() {
        if (!_hasCorrectThumb) {
            _seekBar.setThumb(_thumb);
            _seekBar.setFocusable(true);
            _seekBar.setEnabled(true);
            _hasCorrectThumb = true;
        }
    }

    public long getProgress() {
        return _realProgress;
    }

    public void setFillStart(long position) {
        _realFillStart = position;
    }

    public void setBufferEnd(long position) {
        _realBufferEnd = position;
        updateProgressBar();
    }

    public long getMax() {
        return _realMax;
    }

    public long getFillStart() {
        return _realFillStart;
    }

    public long getBufferEnd() {
        return _realBufferEnd;
    }

}
