/*
 * Draws and drives the on-screen player controls: a top bar with channel title, episode, logo,
 * number, back, volume and options buttons; a bitrate indicator; a bottom bar with replay,
 * play/pause, skip, record and a scrubber; an optional mini guide; and an emergency-message
 * marquee. The children are looked up by id in initElements, which must run after inflation and
 * before almost any other method, since most methods use those fields without null checks.
 * setProgressPosition turns absolute stream and program times into program-relative scrubber state
 * and stores it. Replay and skip clicks adjust that stored state locally, clamped to the fill
 * start or buffer end, redraw through updateUi, then call the caller's listener. Capability flags
 * and the current showing are set one by one and applied together by configureBottomControlsView.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.model.DVRRoot;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.TimeExtensions;
import com.brivivik.whs.util.logging.LogManager;

public class ChromeView extends RelativeLayout {

    public static final String TAG = "ChromeView";
    /**
     * A replay click does anything only when the elapsed time is more than 5000 ms past the
     * scrubber fill start, so some stream always lies behind the jump point.
     */
    private static final int BUFFER_TO_ENABLE_REPLAY_BEHAVIOUR = 5000;
    /**
     * isLiveStreaming reports true when the buffer end is less than 10000 ms ahead of the elapsed
     * time, and a skip click is then ignored.
     */
    private static final int BUFFER_TO_ENABLE_SKIP_BEHAVIOUR_WHEN_LIVE_STREAMING = 10000;
    private LinearLayout _playerTopbarLayout;
    private TextView _titleChannel;
    private TextView _titleEpisode;
    private ImageView _imgChannel;
    private TextView _numChannel;
    private ImageButton _btnBackButton;
    private ImageButton _btnVolumeControl;
    private PlayerButton _btnOptions;
    private LinearLayout _containerVolumeControl;
    /**
     * Stays null until initVolumeBar builds it, and also if building fails early; the top-bar
     * animation methods check for null, the other volume methods do not.
     */
    private SeekBar _volumeSeekbar = null;
    private RelativeLayout _playerBitrateBarLayout;
    private TextView _bitrateStrenght;
    private ImageView _bitrateIcon;

    private MiniGuideBar _miniGuideBar;
    private LinearLayout _playerButtonbarLayout;
    private PlayerButton _btnReplay;
    private PlayerButton _btnPause_Play;
    private PlayerButton _btnSkip;
    private PlayerButton _btnRecord;

    private TextView _txtProgressTime,
            _txtRemainingTime;

    private ScrubberBar _scrubberBar;
    private Context _context;
    /**
     * The five capability flags start false and change nothing on screen until
     * configureBottomControlsView reads them.
     */
    private boolean _recordingSupported = false;
    private boolean _replaySupported = false;
    private boolean _playPauseSupported = false;
    private boolean _skipSupported = false;
    private boolean _scrubbingSupported = false;
    /**
     * A null showing makes configureBottomControlsView hide the record button and disable the
     * bottom controls.
     */
    private IShowingBase _showing;
    /**
     * When true, configureBottomControlsView hides the record button whatever the other flags say.
     */
    private boolean _recordingComplete;
    private MarqueeTextView _txtEASMessage;


    public ChromeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ChromeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChromeView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Only the context is kept here; child views are looked up later in initElements, which the
     * owner calls once the children have been added.
     */
    private void init(Context context) {
        _context = context;
    }

    /**
     * The order matters: _context and _containerVolumeControl must be set before initVolumeBar
     * adds the seekbar, and _btnVolumeControl must be found before addChromeListeners wires it.
     * _tuneablePlayer is handed to the mini guide only here, so setTuneablePlayer has to be called
     * first for the mini guide to get a non-null player.
     */
    public void initElements(MiniGuideAdapterWithRefreshTwo adapter) {
        _playerTopbarLayout = (LinearLayout) findViewById(R.id.player_topbar);
        _titleChannel = (TextView) findViewById(R.id.titleChannel);
        _titleEpisode = (TextView) findViewById(R.id.titleEpisode);
        _imgChannel = (ImageView) findViewById(R.id.imageChannel);
        _numChannel = (TextView) findViewById(R.id.numberChannel);
        _numChannel.setTextColor(BaseApplication.getBrandColor());
        _btnBackButton = (ImageButton) findViewById(R.id.backButton);
        ColorImageHelper.colorize(_btnBackButton.getDrawable(), Color.WHITE);
        _btnVolumeControl = (ImageButton) findViewById(R.id.btnVolumeControl);
        ColorImageHelper.colorize(_btnVolumeControl.getDrawable(), Color.WHITE);
        _btnOptions = (PlayerButton) findViewById(R.id.btnPlayerOptions);
        ColorImageHelper.colorize(_btnOptions.getDrawable(), Color.WHITE);
        _containerVolumeControl = (LinearLayout) findViewById(R.id.containerVolumeControl);
        // Made INVISIBLE here, then set to GONE by initVolumeBar once the seekbar is added; the
        // volume button later fades it in.
        _containerVolumeControl.setVisibility(View.INVISIBLE);

        _playerBitrateBarLayout = (RelativeLayout) findViewById(R.id.bitrate_indicator_bar);
        _bitrateStrenght = (TextView) findViewById(R.id.bitrate_strength);
        _bitrateIcon = (ImageView) findViewById(R.id.bitrate_strength_icon);

        _playerButtonbarLayout = (LinearLayout) findViewById(R.id.player_buttonbar);
        _btnReplay = (PlayerButton) findViewById(R.id.btnReplay);
        _btnPause_Play = (PlayerButton) findViewById(R.id.btnPausePlay);
        _btnSkip = (PlayerButton) findViewById(R.id.btnSkip);
        _btnRecord = (PlayerButton) findViewById(R.id.btnRecord);

        _txtProgressTime = (TextView) findViewById(R.id.textViewProgress);
        // Both time labels start at the zero-duration string until setProgressPosition or
        // setProgressMax writes real times.
        _txtProgressTime.setText(_context.getString(R.string.player_zero_duration));

        _txtRemainingTime = (TextView) findViewById(R.id.textViewRemaining);
        _txtRemainingTime.setText(_context.getString(R.string.player_zero_duration));

        _scrubberBar = (ScrubberBar) findViewById(R.id.scrubberBar);

        // The four bottom buttons start hidden, and replay, play/pause and skip start disabled;
        // the record button is only hidden. showControls or configureBottomControlsView later make
        // them visible, but neither re-enables them.
        _btnReplay.setVisibility(View.GONE);
        _btnReplay.setEnabled(false);
        _btnPause_Play.setVisibility(View.GONE);
        _btnPause_Play.setEnabled(false);
        _btnSkip.setVisibility(View.GONE);
        _btnSkip.setEnabled(false);
        _btnRecord.setVisibility(View.GONE);

        // initVolumeBar must come before addChromeListeners, because the volume click handler
        // reads _volumeSeekbar.isShown().
        initVolumeBar();
        addChromeListeners();

        _miniGuideBar = (MiniGuideBar) findViewById(R.id.miniguide_view);

        // The mini guide is set up only when the "mobile_epg_supported" preference is true.
        // showMiniGuide, openMiniGuide, the slider animations and setOnMiniguideViewStatus check
        // the same preference; hideMiniGuide and closeMiniGuide do not.
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false)) {
            _miniGuideBar.initElements(adapter);
            _miniGuideBar.setTuneablePlayer(_tuneablePlayer);
        } else {
            _miniGuideBar.setVisibility(View.GONE);
        }

        // The four EAS methods below use this field unchecked, so they need initElements to have
        // run.
        _txtEASMessage = (MarqueeTextView) findViewById(R.id.textViewEASMessage);
    }

    void showEASMessage(String text){
        _txtEASMessage.showMessage(text);
    }

    void updateEASMessage(String text){
        _txtEASMessage.updateTextMessage(text);
    }

    public void hideEASMessage(){
        _txtEASMessage.hideMessage();
    }

    public void updateEASMessagePosition(){
        _txtEASMessage.resetPositionText();
    }

    private void addChromeListeners() {
        _btnVolumeControl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is true only when the seekbar and every ancestor are visible. A visible
                // bar is hidden at once with no animation; otherwise the container fades from
                // alpha 0 to 1 over 1000 ms, slowing toward the end.
                if (_volumeSeekbar.isShown()) {
                    _containerVolumeControl.setVisibility(View.GONE);
                } else {
                    AlphaAnimation animationFadein = new AlphaAnimation(0.0f, 1.0f);
                    animationFadein.setInterpolator(new DecelerateInterpolator());
                    animationFadein.setDuration(1000);

                    _containerVolumeControl.startAnimation(animationFadein);
                    _containerVolumeControl.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows replay, play/pause and skip whatever the capability flags say, and leaves their
     * enabled state and the record button unchanged.
     */
    public void showControls() {
        _btnReplay.setVisibility(View.VISIBLE);
        _btnPause_Play.setVisibility(View.VISIBLE);
        _btnSkip.setVisibility(View.VISIBLE);
        _scrubberBar.showThumb();
    }

    /**
     * Only the scrubber thumb is hidden; the buttons made visible by showControls stay visible.
     */
    public void hideControls() {
        _scrubberBar.hideThumb();
    }

    public void showRecControl() {
        _btnRecord.setVisibility(View.VISIBLE);
    }

    public void hideRecControl() {
        _btnRecord.setVisibility(View.GONE);
    }

    /**
     * Returns false before initElements has run, and also while the button is GONE or INVISIBLE.
     */
    public boolean hasPlayPauseButton() {
        return (_btnPause_Play != null && _btnPause_Play.getVisibility() == View.VISIBLE);
    }

    /**
     * Starts from the base drawable and the "unknown" text, so any quality value without a case
     * keeps those. The argument must not be null, since switching on a null enum throws
     * NullPointerException.
     */
    public void setBitrateStrength(IStreamingService.EStreamQuality bitrate) {
        String bitrateDescription = getResources().getString(R.string.player_bitrate_unknown);
        Drawable bitrateDrawable = getResources().getDrawable(R.drawable.stream_strength_base);

        switch (bitrate) {
            case STREAM_QUALITY_POOR:
                bitrateDrawable = getResources().getDrawable(R.drawable.stream_strength_one);
                bitrateDescription = getResources().getString(R.string.player_bitrate_poor);
                break;
            case STREAM_QUALITY_FAIR:
                bitrateDrawable = getResources().getDrawable(R.drawable.stream_strength_two);
                bitrateDescription = getResources().getString(R.string.player_bitrate_fair);
                break;
            case STREAM_QUALITY_GOOD:
                bitrateDrawable = getResources().getDrawable(R.drawable.stream_strength_three);
                bitrateDescription = getResources().getString(R.string.player_bitrate_good);
                break;
            case STREAM_QUALITY_EXCELLENT:
                bitrateDrawable = getResources().getDrawable(R.drawable.stream_strength_four);
                bitrateDescription = getResources().getString(R.string.player_bitrate_exellent);
                break;
            default:
                break;

        }

        _bitrateStrenght.setText(bitrateDescription);
        _bitrateIcon.setImageDrawable(bitrateDrawable);
        // The brand tint is applied to the drawable after it is set, so every strength icon,
        // including the base one, is drawn in the brand color.
        ColorImageHelper.colorize(_bitrateIcon.getDrawable(), BaseApplication.getBrandColor());
    }

    /**
     * The maximum is cast to int, so a value above Integer.MAX_VALUE wraps. The remaining label
     * gets the full length with no leading minus, unlike the text that updateUi writes.
     */
    public void setProgressMax(long maxProgress) {
        _scrubberBar.setMax((int) maxProgress);
        _txtRemainingTime.setText(TimeExtensions.getTime(maxProgress));
    }

    /**
     * Only BUTTON_PLAY and BUTTON_PAUSE change the icon; NONE and the two _DISABLE values fall
     * through the switch with no effect.
     */
    public enum ButtonPlayPauseStatus {
        NONE,
        BUTTON_PLAY,
        BUTTON_PAUSE,
        BUTTON_PLAY_DISABLE,
        BUTTON_PAUSE_DISABLE
    }

    /**
     * The icon shown is the opposite of the status: BUTTON_PAUSE draws the play icon and
     * BUTTON_PLAY draws the pause icon. Enabled state is never touched here.
     */
    public void setPlayPauseBtState(ButtonPlayPauseStatus playPausePlayStatus) {

        switch (playPausePlayStatus) {
            case BUTTON_PAUSE:
                _btnPause_Play.setImageResource(R.drawable.player_btn_play);
                break;
            case BUTTON_PLAY:
                _btnPause_Play.setImageResource(R.drawable.player_btn_pause);
                break;
        }
    }

    /**
     * These three, like the elapsed, remaining and duration fields below, are milliseconds counted
     * from the program start and are written by setProgressPosition. onStopThumbMove measures a
     * drag against _scrubberPosition.
     */
    private long _scrubberPosition;
    private long _scrubberFillStart;
    private long _scrubberBufferEnd;

    /**
     * Unlike the scrubber fields, this is the absolute stream start exactly as passed in, returned
     * by getStreamStart.
     */
    private long _streamStart;
    // For calculating dragged position when user drags scrub bar
    private long _elapsedTime;
    /**
     * replay and skip change this value along with _elapsedTime, so it can differ from the value
     * last computed by setProgressPosition.
     */
    private long _remainingTime;
    /**
     * The program length; skip does nothing while this is zero or negative, which includes before
     * the first setProgressPosition.
     */
    private long _duration;

    /**
     * Every argument is an absolute time in ms on the same clock as System.currentTimeMillis.
     * Example: programStart 1,000,000, programEnd 4,600,000, streamStart 990,000, position
     * 1,600,000, streamEnd 1,700,000 give length 3,600,000, fill start 0, scrubber position
     * 600,000, buffer end 700,000, elapsed 600,000 and remaining 3,000,000.
     */
    public void setProgressPosition(long programStart, long programEnd, long streamCurrentPosition, long streamStart, long streamEnd) {

        long progressLength       = programEnd - programStart;
        long now = System.currentTimeMillis();

        
        
        // A stream that began before the program is clamped to a fill start of 0, so the shaded
        // part of the bar never starts before the bar itself.
        long scrubberFillStart0 = (streamStart < programStart) ? 0 : streamStart - programStart;
        _streamStart = streamStart;

        long scrubberPosition;

        // A position before the program start is replaced by wall-clock time since the start; a
        // position past the end pins the thumb at the full length.
        if (streamCurrentPosition < programStart) {
            scrubberPosition = now - programStart;
        } else if (streamCurrentPosition > programEnd) {
            scrubberPosition = progressLength;
        } else {
            scrubberPosition = streamCurrentPosition - programStart;
        }
        
        // The buffer end is pinned to the program length when the stream runs past the program
        // end; there is no lower clamp, so a stream that ends before the program starts gives a
        // negative value.
        long scrobberBufferEnd = streamEnd > programEnd ? progressLength : (streamEnd - programStart);
        
        
        // The ScrubberBar overload used here takes the long length, while setProgressMax casts to
        // int.
        _scrubberBar.setMax(progressLength);
        _scrubberBar.setFillStart(scrubberFillStart0);
        _scrubberBar.setBufferEnd(scrobberBufferEnd);

        long elapsed;
        long remaining;

        long currentPosition = streamCurrentPosition;

        // Elapsed and remaining come from the raw position, so a position past programEnd gives
        // elapsed above the length and a negative remaining, while the thumb stays pinned at the
        // end.
        elapsed = currentPosition - programStart;
        remaining = programEnd - currentPosition;

        // The same before-start case as the scrubber position: both texts then follow wall-clock
        // time, e.g. now 120,000 ms after the start with a one-hour program gives elapsed 120,000
        // and remaining 3,480,000.
        if (streamCurrentPosition < programStart) {
            remaining = programEnd - now;
            elapsed = now - programStart;
        }

        // These stored values are the baseline that replay, skip, isLiveStreaming and the drag
        // listener work from until the next call.
        _elapsedTime = elapsed;
        _remainingTime = remaining;
        _duration = progressLength;

        _scrubberPosition = scrubberPosition;
        _scrubberFillStart = scrubberFillStart0;
        _scrubberBufferEnd = scrobberBufferEnd;

        if (LogManager.isDebug()) {
            Log.d(TAG, "setProgressPosition"
                    + " elapsed=" + elapsed
                    + "( " + TimeExtensions.getTime(elapsed) + ")"
                    + " remaining=" + remaining
                    + "( " + TimeExtensions.getTime(remaining) + ")"

                    + " programStart=" + programStart
                    + " programEnd=" + programEnd
                    + " streamStart=" + streamStart
                    + " streamPosition=" + streamCurrentPosition
                    + " streamEnd=" + streamEnd

                    + " scrubberPosition=" + _scrubberPosition
                    + " (" + TimeExtensions.getTime(scrubberPosition) + ")"
                    + " _scrubberFillStart=" + streamCurrentPosition
                    + " (" + TimeExtensions.getTime(_scrubberFillStart)
                    + " _scrubberBufferEnd=" + _scrubberBufferEnd
                    + " (" + TimeExtensions.getTime(_scrubberBufferEnd) + ")");
        }

        // The text gets elapsed and the bar gets scrubberPosition; the two differ only when the
        // position lies past the program end.
        updateUi(elapsed, scrubberPosition, remaining);
    }

    /**
     * Replaces any earlier scrubber listener. Moves and drag starts pass straight through; a drag
     * end passes an offset rather than an absolute position.
     */
    public void setOnProgressUserChangeListener(final OnProgressUserChangeListener onProgressUserChangeListener) {

        _scrubberBar.setScrubberBarListener(new ScrubberBar.IScrubberBarListener() {
            @Override
            public void onThumbPositionChanged(CustomSeekBar seekBar, long progress, boolean fromUser) {
                onProgressUserChangeListener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartThumbMove() {
                onProgressUserChangeListener.onStartProgressUpdate();
            }

            @Override
            public void onStopThumbMove(long newProgress) {

                // The offset is measured from the last setProgressPosition, not from where replay
                // or skip may have moved the thumb. Example: _scrubberPosition 600,000 and a drop
                // at 900,000 give +300,000; a drop at 450,000 gives -150,000.
                long difference = newProgress - _scrubberPosition;

                if (LogManager.isDebug()) {
                    Log.d(TAG, "onStopThumbMove "
                            + " progress=" + newProgress
                            + " (" + TimeExtensions.getTime(newProgress) + ")"
                                    + " elapsedTime=" + _elapsedTime
                            + " (" + TimeExtensions.getTime(_elapsedTime) + ")"
                                    + " _scrubberPosition=" + _scrubberPosition
                                    + " _scrubberPosition - progress=" + (_scrubberPosition - newProgress)
                            + " _scrubberFillStart=" + _scrubberFillStart
                                    + " progressIncrement=" + difference);
                }
                onProgressUserChangeListener.onStopProgressUpdate(difference);
            }
        });
    }

    /**
     * The click is wrapped so the caller's listener gets the button view itself.
     */
    public void setOnRecButtonClickListener(final OnClickListener onRecButtonClickListener) {
        _btnRecord.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecButtonClickListener.onClick(v);
            }
        });

        // Clears any touch and long-click listeners on the button, so only the click handler
        // reacts.
        _btnRecord.setOnTouchListener(null);
        _btnRecord.setOnLongClickListener(null);
    }

    public void setRecButtonImageResource(int resId) {
        _btnRecord.setRECImageResource(resId);
    }

    /**
     * Unlike disableAllControls, this also turns off clickability, so taps stop reaching the click
     * listener.
     */
    public void disableRecButton() {
        _btnRecord.setEnableWhitoutBranding(false);
        _btnRecord.setClickable(false);
    }

    public void enableRecButton() {
        _btnRecord.setEnableWhitoutBranding(true);
        _btnRecord.setClickable(true);
    }

    /**
     * Example: with fill start 0, an elapsed time of 600,000 lets replay run, but an elapsed time
     * of 4,000 ignores the click and the caller is not told.
     */
    public void setOnReplayButtonClickListener(final OnClickListener onReplayButtonClickListener) {


        _btnReplay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Don't replay beyond where we've got a stream to keep in sync with the scrubber
                // And to have at least some content else replay may be stuck on black screen
                if (_elapsedTime - _scrubberFillStart > BUFFER_TO_ENABLE_REPLAY_BEHAVIOUR) {
                    // replay runs before the caller is told, so a listener that reads
                    // getElapsedTime sees the position after the jump.
                    replay();
                    onReplayButtonClickListener.onClick(v);
                }
            }

        }
        );
    }

    /**
     * The interval comes from the "player_skip_interval" preference, 30000 ms by default. Example:
     * elapsed 600,000, buffer end 700,000, duration 3,600,000 give elapsed 630,000 and remaining
     * 2,970,000; from elapsed 690,000 the jump would pass the buffer end, so elapsed becomes
     * 700,000 and remaining 2,900,000.
     */
    private void skip() {

        if (_duration > 0) {
            int skipInterval = MoxiSharedPreferences.getInstance().getInt("player_skip_interval", 30000);

            // If skipping within the current buffer, increment the _elapsedTime as normal
            if (_elapsedTime + skipInterval <= _scrubberBufferEnd) {
                _elapsedTime += skipInterval;
                _remainingTime -= skipInterval;
            } else {
                // Otherwise set elapsedTime immediately to end of buffer else skip button may be stuck
                // Note don't decrement remaining, calculate it as we don't know the full buffer yet
                _elapsedTime = _scrubberBufferEnd;
                _remainingTime = _duration - _scrubberBufferEnd;
            }

            // Bar and text are both set to the new elapsed time, so the thumb follows the jump
            // before the player reports a new position.
            updateUi(_elapsedTime, _elapsedTime, _remainingTime);


            if (LogManager.isDebug()) {
                Log.d(TAG, "skip()"
                        + " sb.max=" + _scrubberBar.getMax()
                        + " increment=" + skipInterval
                        + " duration=" + _duration
                        + " elapsedTime=" + _elapsedTime
                        + " " + TimeExtensions.getTime(_elapsedTime)
                        + " remainingTime=" + _remainingTime
                        + " " + TimeExtensions.getTime(_remainingTime)
                        + " scrubberBufferEnd=" + _scrubberBufferEnd
                        + TimeExtensions.getTime(_scrubberBufferEnd));
            }
        }

    }

    /**
     * The interval comes from the "player_replay_interval" preference, 15000 ms by default.
     * Example: elapsed 600,000 with fill start 0 gives 585,000 and remaining grows by 15,000;
     * elapsed 10,000 would drop below 0, so elapsed becomes 0 and remaining the full duration.
     */
    private void replay() {

        int replayInterval = MoxiSharedPreferences.getInstance().getInt("player_replay_interval", 15000);

        if (_elapsedTime - replayInterval >= _scrubberFillStart) {
            _elapsedTime -= replayInterval;
            _remainingTime += replayInterval;
        } else { // If _replay beyond scrubber start, the stream and scrubber will be out sync, so set back to scrubber start
            _elapsedTime = _scrubberFillStart;
            _remainingTime = _duration - _scrubberFillStart;
        }

        // Update scrubber too in case we've changed its position e.g. replay past its start, into the past
        updateUi(_elapsedTime, _elapsedTime, _remainingTime);
        
        if (LogManager.isDebug()) {
            Log.d(TAG, "replay()"
                    + " increment=" + replayInterval
                    + " elapsedTime=" + _elapsedTime
                    + " " + TimeExtensions.getTime(_elapsedTime)
                    + " remainingTime=" + _remainingTime
                    + " " + TimeExtensions.getTime(_remainingTime)
                    + " _scrubberFillStart=" + _scrubberFillStart
                    + TimeExtensions.getTime(_scrubberFillStart)
            );
        }
    }

    // Update the scrubber with a position
    // and the elapsed and remaining times
    private void updateUi(long elapsedTime, long scrubberProgress, long remainingTime) {
        // The bar position and the elapsed text are separate arguments so that setProgressPosition
        // can pin the thumb while the text keeps the raw time; the remaining text always gets a
        // leading minus.
        _scrubberBar.setProgress(scrubberProgress);
        _txtProgressTime.setText(TimeExtensions.getTime(elapsedTime));
        _txtRemainingTime.setText("-" + TimeExtensions.getTime(remainingTime));
    }

    /**
     * Only forwards the click; the icon changes only when the caller calls setPlayPauseBtState.
     */
    public void setOnPlayPauseButtonClickListener(final OnClickListener onPlayPauseButtonClickListener) {

        _btnPause_Play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayPauseButtonClickListener.onClick(v);
            }
        });

        
    }

    /**
     * skip runs before the caller is told, for the same reason as replay; a click near the live
     * edge is dropped with no callback.
     */
    public void setOnSkipButtonClickListener(final OnClickListener onSkipButtonClickListener) {
        _btnSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If live streaming, skip is disabled
                if (!isLiveStreaming()) {
                	skip();
                    onSkipButtonClickListener.onClick(v);
                }
            }

            
        });
    }

    // If the scrubber buffer end is within 10 seconds, we are streaming live...
    private boolean isLiveStreaming() {
        // Example: buffer end 700,000 and elapsed 695,000 leave 5,000 < 10,000, so the stream
        // counts as live. Since a skip that overruns clamps elapsed to the buffer end, the next
        // click is refused until setProgressPosition moves the buffer end.
        return _scrubberBufferEnd - _elapsedTime < BUFFER_TO_ENABLE_SKIP_BEHAVIOUR_WHEN_LIVE_STREAMING;
    }

    /**
     * Builds the volume seekbar in code: 500 px wide on phones and 300 px otherwise, full height,
     * with a three-layer progress drawable in the brand colors. Any exception is printed and
     * swallowed so initElements carries on, and the methods that later use the seekbar or
     * container still assume they exist.
     */
    private void initVolumeBar() {
        try {
            _volumeSeekbar = new SeekBar(_context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MoxiDefaults.defaults().isPhone() ? 500 : 300, LayoutParams.MATCH_PARENT);
            _volumeSeekbar.setLayoutParams(layoutParams);

            GradientDrawable.Orientation orientation = GradientDrawable.Orientation.LEFT_RIGHT;

            int startColor = BaseApplication.getAppContext().getResources().getColor(R.color.player_seekbar_volume_background_start_color);
            // Both gradient stops use the same color, so the track background is a solid fill.
            int endColor = startColor;
            GradientDrawable backgroundGradient = new GradientDrawable(orientation, new int[]{startColor, endColor});
            backgroundGradient.setShape(GradientDrawable.RECTANGLE);
            float cornerRadius = 10;
            backgroundGradient.setCornerRadius(cornerRadius);
            Drawable background = new ClipDrawable(backgroundGradient, Gravity.START, ClipDrawable.HORIZONTAL);
            ((ClipDrawable) background).setLevel(10000);

            GradientDrawable secondaryGradient = new GradientDrawable(orientation, new int[]{BaseApplication.getBrandDarkerColor(), BaseApplication.getBrandDarkerColor()});
            secondaryGradient.setShape(GradientDrawable.RECTANGLE);
            secondaryGradient.setCornerRadius(cornerRadius);
            Drawable secondary = new ClipDrawable(secondaryGradient, Gravity.START, ClipDrawable.HORIZONTAL);

            GradientDrawable mainGradient = new GradientDrawable(orientation, new int[]{BaseApplication.getBrandColor(), BaseApplication.getBrandColor()});
            mainGradient.setShape(GradientDrawable.RECTANGLE);
            mainGradient.setCornerRadius(cornerRadius);
            Drawable main = new ClipDrawable(mainGradient, Gravity.START, ClipDrawable.HORIZONTAL);

            Drawable[] layers = new Drawable[3];
            layers[0] = background;
            layers[1] = secondary;
            layers[2] = main;

            LayerDrawable layerDrawable = new LayerDrawable(layers);

            // These are the layer ids ProgressBar looks up to find its background,
            // secondary-progress and progress layers; without them the fill would not follow the
            // progress.
            layerDrawable.setId(0, android.R.id.background);
            layerDrawable.setId(1, android.R.id.secondaryProgress);
            layerDrawable.setId(2, android.R.id.progress);

            _volumeSeekbar.setProgressDrawable(layerDrawable);
            _volumeSeekbar.invalidate();
            _volumeSeekbar.setThumb(getResources().getDrawable(R.drawable.player_volumehead));

            _containerVolumeControl.addView(_volumeSeekbar);
            // Starts hidden; the volume button's click handler fades it in.
            _containerVolumeControl.setVisibility(LinearLayout.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The max is set before the progress, so a new value is not clamped against the old max. A
     * change here also fires onProgressChanged, and the listener installed by
     * setOnVolumeBarChangeListener passes it on as VolumeChanged because it ignores fromUser.
     */
    public void updateVolumeBar(int currentValue, int maxValue) {
        _volumeSeekbar.setMax(maxValue);
        _volumeSeekbar.setProgress(currentValue);
        updateIconSeekBarVolume(currentValue);
    }

    /**
     * Splits the range into thirds by integer division. Example with max 15: 0 is mute, 1–4 low,
     * 5–9 mid, 10–15 high. With a max below 3 the third is 0, so every nonzero value shows the
     * high icon.
     */
    private void updateIconSeekBarVolume(int currentValue) {

        int maxValueForIcon = (int) Math.floor(_volumeSeekbar.getMax() / 3);

        Drawable icon = null;

        if (currentValue == 0) {
            icon = getResources().getDrawable(R.drawable.player_btn_audio_mute);
        } else if (currentValue < maxValueForIcon) {
            icon = getResources().getDrawable(R.drawable.player_btn_audio_low);
        } else if (currentValue < maxValueForIcon * 2) {
            icon = getResources().getDrawable(R.drawable.player_btn_audio_mid);
        } else {
            icon = getResources().getDrawable(R.drawable.player_btn_audio_high);
        }

        _btnVolumeControl.setImageDrawable(icon);
        // The tint is applied after the drawable is set, so each icon is drawn in white.
        ColorImageHelper.colorize(icon, Color.WHITE);
    }

    public void hideMiniGuide() {
        _miniGuideBar.hideMiniGuide();
    }

    public void showMiniGuide() {
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false))
            _miniGuideBar.showMiniGuide();
    }

    /**
     * Showing the top bar also enables the volume seekbar, and topbarStartOutAnimation disables it
     * again, so the hidden bar cannot be dragged.
     */
    public void topbarStartAnimation(Animation animation) {
        _playerTopbarLayout.startAnimation(animation);
        _playerTopbarLayout.setVisibility(View.VISIBLE);

        if (_volumeSeekbar != null) {
            _volumeSeekbar.setEnabled(true);
        }
    }

    public void bottombarStartAnimation(Animation animation) {
        _playerButtonbarLayout.startAnimation(animation);
        _playerButtonbarLayout.setVisibility(View.VISIBLE);
    }

    public void sliderStartAnimation(Animation animation) {
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false))
            _miniGuideBar.sliderStartAnimation(animation);
    }

    public void topbarStartOutAnimation(Animation animation) {
        _playerTopbarLayout.startAnimation(animation);
        // INVISIBLE keeps the bar's space in the layout, and the out-animation still plays because
        // it starts before the visibility change.
        _playerTopbarLayout.setVisibility(View.INVISIBLE);

        if (_volumeSeekbar != null) {
            _volumeSeekbar.setEnabled(false);
        }
    }

    public void bitrateBarStartAnimation(Animation animation) {
        _playerBitrateBarLayout.startAnimation(animation);
        _playerBitrateBarLayout.setVisibility(View.VISIBLE);
    }

    public void bitrateBarStartOutAnimation(Animation animation) {
        _playerBitrateBarLayout.startAnimation(animation);
        _playerBitrateBarLayout.setVisibility(View.INVISIBLE);
    }

    public void bottombarStartOutAnimation(Animation animation) {
        _playerButtonbarLayout.startAnimation(animation);
        _playerButtonbarLayout.setVisibility(View.INVISIBLE);
    }

    public void sliderStartOutAnimation(Animation animation) {
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false))
            _miniGuideBar.sliderStartOutAnimation(animation);
    }

    public void setTitle(String title) {
        _titleChannel.setText(title);
    }

    public void setTitleEpisode(String titleEpisode) {
        _titleEpisode.setText(titleEpisode);
    }

    /**
     * Forces a 50 by 50 pixel size centered vertically, so the image view must sit in a
     * LinearLayout for these params to apply.
     */
    public void setImageChannel(Bitmap bitmap) {
        _imgChannel.setImageBitmap(bitmap);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(50, 50);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        _imgChannel.setLayoutParams(layoutParams);
    }

    public void setNumChannel(String numChannel) {
        _numChannel.setText(numChannel);
    }

    public void setOnTopbarClickListener(OnClickListener onTopbarClickListener) {
        _playerTopbarLayout.setOnClickListener(onTopbarClickListener);
    }

    public void setOnBackButtonClickListener(OnClickListener onBackClickListener) {
        _btnBackButton.setOnClickListener(onBackClickListener);
    }

    public void setOnOptionButtonClickListener(OnClickListener onOptionClickListener) {
        _btnOptions.setOnClickListener(onOptionClickListener);
    }

    /**
     * Returns 0 until the top bar has been laid out.
     */
    public int getTopbarHeight() {
        return _playerTopbarLayout.getHeight();
    }

    public void setOnBottomBarClickListener(OnClickListener onBottomBarClickListener) {
        _playerButtonbarLayout.setOnClickListener(onBottomBarClickListener);
    }

    /**
     * Every progress change, from the user or from updateVolumeBar, goes to VolumeChanged, while
     * the icon is refreshed only when a drag ends.
     */
    public void setOnVolumeBarChangeListener(final OnVolumeBarChangeListener onVolumeBarChangeListener) {

        _volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateIconSeekBarVolume(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onVolumeBarChangeListener.VolumeChanged(progress);
            }
        });
    }

    /**
     * Read only in initElements, which passes it to the mini guide; setting it later does not
     * reach the mini guide.
     */
    protected ITuneablePlayer _tuneablePlayer;

    public void setTuneablePlayer(ITuneablePlayer tuneablePlayer) {
        _tuneablePlayer = tuneablePlayer;
    }

    public void setOnMiniguideViewStatus(OnChangeViewStatus onMiniGuideViewListener) {
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false)) {
            _miniGuideBar.setOnMiniguideViewStatus(onMiniGuideViewListener);
        }
    }

    /**
     * Only disables the button; its visibility and icon stay as they are.
     */
    public void disablePausePlay() {
        _btnPause_Play.setEnabled(false);
    }

    //ALL CONTROLS ARE DISABLED/ENABLED TOGETHER
    public void disableAllControls(boolean btnBackDisable) {
        // The back button is touched only when the flag is true. The options and record buttons
        // use setEnableWhitoutBranding while the rest use setEnabled, and the record button's
        // clickable flag is left as it is, unlike disableRecButton.
        _btnVolumeControl.setEnabled(false);
        if (btnBackDisable)
            _btnBackButton.setEnabled(false);
        _volumeSeekbar.setEnabled(false);

        //OUTLINED BUTTONS
        _btnOptions.setEnableWhitoutBranding(false);
        _btnReplay.setEnabled(false);
        _btnPause_Play.setEnabled(false);
        _btnSkip.setEnabled(false);
        //GRADIENT BUTTONS
        _btnRecord.setEnableWhitoutBranding(false);
        _scrubberBar.setEnabled(false);
    }

    //ALL CONTROLS ARE DISABLED/ENABLED TOGETHER
    public void enableAllControls(boolean btnBackEnable) {
        // The exact mirror of disableAllControls, and the only method here that turns replay, skip
        // and play/pause back on after initElements or a null-showing configuration disabled them.
        _btnVolumeControl.setEnabled(true);
        if (btnBackEnable)
            _btnBackButton.setEnabled(true);
        _volumeSeekbar.setEnabled(true);

        //OUTLINED BUTTONS
        _btnOptions.setEnableWhitoutBranding(true);
        _btnReplay.setEnabled(true);
        _btnPause_Play.setEnabled(true);
        _btnSkip.setEnabled(true);
        //GRADIENT BUTTONS
        _btnRecord.setEnableWhitoutBranding(true);
        _scrubberBar.setEnabled(true);
    }

    /**
     * The left edge relative to the scrubber's parent, 0 before layout.
     */
    public int getScrubberBarLeftPosition() {
        return _scrubberBar.getLeft();
    }

    public void openMiniGuide() {
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false))
            _miniGuideBar.openMiniGuide();
    }

    public void closeMiniGuide() {
        _miniGuideBar.closeMiniGuide();
    }

    /**
     * Like the other capability setters below, it only stores the flag;
     * configureBottomControlsView applies it.
     */
    public void setRecordingSupported(boolean isRecordingSupported) {
        _recordingSupported = isRecordingSupported;
    }

    public void setReplaySupported(boolean isReplaySupported) {
        _replaySupported = isReplaySupported;
    }

    public void setPlayPauseSupported(boolean isPlayPauseSupported) {
        _playPauseSupported = isPlayPauseSupported;
    }

    public void setSkipSupported(boolean isSkipSupported) {
        _skipSupported = isSkipSupported;
    }

    public void setScrubbingSupported(boolean isScrubbingSupported) {
        _scrubbingSupported = isScrubbingSupported;
    }

    public void setShowing(IShowingBase showing) {
        _showing = showing;
    }

    /**
     * The record button is shown only when recording is supported, not complete, a showing is set
     * and its station is recordable. Because of the && order, recodableStationCheck runs only when
     * _showing is non-null. A non-null showing changes visibility only, so controls disabled by an
     * earlier null pass stay disabled until enableAllControls.
     */
    public void configureBottomControlsView() {
        _btnReplay.setVisibility(_replaySupported ? View.VISIBLE : View.GONE);
        _btnPause_Play.setVisibility(_playPauseSupported ? View.VISIBLE : View.GONE);
        _btnSkip.setVisibility(_skipSupported ? View.VISIBLE : View.GONE);
        _scrubberBar.setVisibility(_scrubbingSupported ? View.VISIBLE : View.GONE);
        _btnRecord.setVisibility(_recordingSupported && !_recordingComplete && _showing != null && recodableStationCheck() ? View.VISIBLE : View.GONE);

        // If don't have a showing because e.g. not connected to head end, disable all controls
        if (_showing == null) {
            _btnReplay.setEnabled(false);
            _btnPause_Play.setEnabled(false);
            _btnSkip.setEnabled(false);
            _btnRecord.setEnabled(false);
            _scrubberBar.setEnabled(false);
            disableRecButton();
        }
    }

    /**
     * Uses the boolean overload of colorize, so the options gear color follows whether more
     * options exist.
     */
    public void updateColorOptionGear(Boolean isMoreOptions) {
        ColorImageHelper.colorize(_btnOptions.getDrawable(), isMoreOptions);
    }

    /**
     * Uses the station's own flag, but for a DVRRoot showing asks GuideManager instead, passing
     * the station's tmsid and major channel number.
     */
    private Boolean recodableStationCheck() {
        Boolean isRecordable = _showing.getStation().isRecordable();

        //Special case for DVR episodes
        if(_showing instanceof DVRRoot){
            isRecordable = GuideManager.getInstance().isStationChannelRecordable(_showing.getStation().getTmsid(),
                    _showing.getStation().getMajorChannelNumber());
        }

        return isRecordable;
    }

    /**
     * Takes effect at the next configureBottomControlsView call.
     */
    public void setRecordingComplete(boolean recordingComplete) {
        _recordingComplete = recordingComplete;
    }

    /**
     * Includes any local replay or skip change since the last setProgressPosition.
     */
    public long getElapsedTime() {
        return _elapsedTime;
    }

    public void setControlSupported(boolean supported) {
    }

    /**
     * The thumb position from the last setProgressPosition, in ms from the program start,
     * unchanged by replay or skip.
     */
    public long getScrubberPosition() {
        return _scrubberPosition;
    }

    /**
     * 0 whenever the stream started at or before the program start.
     */
    public long getScrubberFillStart() {
        return _scrubberFillStart;
    }

    public long getStreamStart() {
        return _streamStart;
    }
}
