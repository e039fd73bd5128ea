/*
 * Keeps one app-wide parental-control state (off, suspended or on), built from shared preferences
 * with resource defaults, and answers whether channels, showings, programs and VOD assets are
 * locked; every lock query locks only while the status is ON. Lowering the status or suspending
 * goes through presentPINEntry, which asks the registered dialog handler to show a PIN dialog and
 * queues listeners until the UI calls validatePIN or setDialogDismissed. Failed PIN attempts are
 * timestamped and persisted, and enough of them in a short window start a lockout. A suspension
 * schedules a relock on a background executor, which posts the change back to the main thread, and
 * app broadcasts reload settings or relock after a long stay in the background.
 */
package com.brivivik.whs.util.parentalcontrols;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.model.Program;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Extends BroadcastReceiver so the singleton itself receives the settings, foreground and
 * background broadcasts it registers for in the constructor.
 */
public class ParentalControls extends BroadcastReceiver {

    /**
     * Ids rise with strictness (OFF 0, SUSPENDED 1, ON 2); setStatus compares them to decide
     * whether a change raises or lowers protection.
     */
    public static enum EPCStatus {
        PCSTATUS_OFF(0),
        PCSTATUS_SUSPENDED(1),
        PCSTATUS_ON(2);

        private final int _id;

        private EPCStatus(int id) {
            _id = id;
        }

        public int id() { return _id; }
    }

    /**
     * Ids let several lock results be merged with Math.max, so one LOCKED (1) outweighs any number
     * of UNLOCKED (0).
     */
    public static enum EPCLockType {
        PCLOCK_UNLOCKED(0),
        PCLOCK_LOCKED(1);

        private final int _id;

        private EPCLockType(int id) {
            _id = id;
        }

        public int id() { return _id; }

        /**
         * Any value other than 0 or 1 gives null; the merge code only ever passes a max of these
         * two ids, so it always gets a non-null result.
         */
        public static EPCLockType fromInt(int value) {
            switch (value) {
                case 0: {
                    return PCLOCK_UNLOCKED;
                }
                case 1: {
                    return PCLOCK_LOCKED;
                }
                default: {
                    return null;
                }
            }
        }
    }

    // Minimum PIN length
    public static final int DEFAULT_MINIMUN_PIN_NUMBER_LENGTH = 4;

    private static final String TAG = "ParentalControls";

    public static final String PC_VOD_REQUIRE_PIN_KEY = "%%prefix:account%%parental_controls_vod_require_pin";
    public static final String PC_VOD_ALLOW_FREE_KEY = "%%prefix:account%%parental.controls.vod.allow.free";
    public static final String PC_VOD_ALLOW_PREVIEW = "%%prefix:account%%parental.controls.vod.allow.preview";
    public static final String PC_VOD_PURCHASE_KEY = "%%prefix:account%%parental.controls.vod.purchase";
    public static final String PC_ON_STARTUP_CHECK = "%%prefix:account%%parental.controls.on.startup.check";

    public static final String PC_STATUS_KEY = "%%prefix:account%%parental_controls_status";
    public static final String PC_LOCK_VOD_KEY = "%%prefix:account%%parental_controls_vod";
    public static final String PC_LOCK_PPV_KEY = "%%prefix:account%%parental_controls_ppv";
    public static final String PC_PIN_KEY = "%%prefix:account%%parental_controls_pin";
    public static final String PC_TV_RATING_KEY = "%%prefix:account%%parental_controls_tvrating";
    public static final String PC_MPAA_RATING_KEY = "%%prefix:account%%parental_controls_mpaa_rating";
    public static final String PC_SUSPENSION_DURATION_KEY = "%%prefix:account%%parental_controls_suspend_duration";
    /**
     * Holds the failure timestamps in milliseconds as a comma-joined string with a trailing comma,
     * written by validatePIN and parsed in the constructor.
     */
    public static final String PC_ENTRY_FAILURE_DATES_KEY = " %%prefix:account%%parental_controls_entry_failures";

	/**
	 * Value in seconds (default 60), turned into milliseconds in the constructor; it sets how long
	 * a single failure counts toward the lockout limit.
	 */
	public static final String PC_LOCKOUT_SINGLE_TRY_DURATION_KEY = "parental_controls_lockout_single_try_duration";
	public static final String PC_LOCKOUT_FAILURE_LIMIT_KEY = "parental_controls_lockout_failure_limit";
	public static final String PC_LOCKOUT_PERIOD_KEY = "parental_controls_lockout_period";

	/**
	 * 15 minutes, i.e. 900 seconds, used as the lockout period when the preference is absent.
	 */
	private static final int DEFAULT_PC_LOCKOUT_PERIOD_KEY_SECONDS = 15 * 60;
	private static final int DEFAULT_PC_LOCKOUT_FAILURE_LIMIT_KEY_RETRIES = 5;
	
    /**
     * Built on the first getInstance call and cleared by shutdown, after which the next call
     * rebuilds it from preferences.
     */
    private static ParentalControls s_instance = null;
    /**
     * The int variant receives a string resource id for custom dialog text; the no-argument
     * variant is used when no id (-1) is given.
     */
    public static interface ParentalControlsPINEntryDialogHandler {
        void onShowPinEntryDialog();
        void onShowPinEntryDialog(int dialogTextResourceId);
    }
    public static interface PINEntryListener {
        void onPINEntryResult(boolean wasCorrect);
    }

    /**
     * End of the current suspension; set whenever a relock is scheduled and null after any change
     * to a non-suspended status.
     */
    private Calendar _suspendedUntil;
    /**
     * Replaced on each new suspension; shutdownNow on the old one cancels its pending relock so
     * only one relock is ever queued from here.
     */
    private ScheduledExecutorService _relockExecutor;
    /**
     * Suspension length in seconds; zero or less means suspending turns controls fully off instead
     * of scheduling a relock.
     */
    private int _suspensionDuration;
    private int _mpaaRating;
    private int _tvRating;
    private ParentalControlsPINEntryDialogHandler _dialogHandler;
    /**
     * Callers waiting on the PIN dialog that is currently shown; null until the first prompt and
     * reset to null once the dialog is answered or dismissed.
     */
    private List<PINEntryListener> _entryListeners;
    private EPCStatus _status = EPCStatus.PCSTATUS_OFF;
    private boolean _lockVOD;
    private boolean _lockPPV;
    private boolean _vodRequirePin;
    /**
     * Deadline set five minutes after the app goes to the background; coming back after it
     * relocks.
     */
    private Calendar _waitInBackground;
    private long _entryLockoutSingleTryDuration;
    /**
     * Failure times in epoch milliseconds, oldest first because each new failure is appended.
     */
    private List<Long> _entryFailures = new ArrayList<Long>();
    private int _entryLockoutFailureLimit;
    private int _entryLockoutPeriod;
    /**
     * Epoch milliseconds when the current lockout ends; any non-null value means a lockout is in
     * force.
     */
    private Long _entryLockoutExpirationDate;
    /**
     * While true, further prompts join the pending listener list instead of opening a second
     * dialog.
     */
    private boolean _pinDialogShowing = false;

    public static ParentalControls getInstance() {
        if (s_instance == null) {
            s_instance = new ParentalControls();
        }
        return s_instance;
    }

    /**
     * Order matters: failure history and the stored on/off flag load first, then reloadSettings
     * fills the duration that the next check reads. A stored PIN together with a positive
     * suspension duration forces ON whatever the flag says, e.g. flag false, PIN "1234", duration
     * 600 gives ON. Status here is only ON or OFF, so the SUSPENDED branch in reloadSettings
     * cannot fire during construction.
     */
    private ParentalControls() {
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        String dateStr = MoxiSharedPreferences.getInstance().getString(PC_ENTRY_FAILURE_DATES_KEY,null);
        if (dateStr != null && (dateStr.length() > 0)) {
            StringTokenizer tokenizer = new StringTokenizer(dateStr,",");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                // StringTokenizer skips the empty piece after the trailing comma, so every token
                // reaching parseLong holds a written timestamp.
                long date = Long.parseLong(token);
                _entryFailures.add(date);
            }
        }
        _status = prefs.getBoolean(PC_STATUS_KEY, false) ? EPCStatus.PCSTATUS_ON : EPCStatus.PCSTATUS_OFF;
        reloadSettings();
        if (this.getPIN() != null && this.getPIN().length() > 0 && this.getSuspensionDuration() > 0) {
            _status = EPCStatus.PCSTATUS_ON;
        }

		// Seconds to milliseconds: the default 60 becomes 60000, so a failure older than one
		// minute is pruned.
		_entryLockoutSingleTryDuration = prefs.getInt(PC_LOCKOUT_SINGLE_TRY_DURATION_KEY, 60) * 1000;
		_entryLockoutFailureLimit = prefs.getInt(PC_LOCKOUT_FAILURE_LIMIT_KEY, DEFAULT_PC_LOCKOUT_FAILURE_LIMIT_KEY_RETRIES);
		// The default 900 seconds becomes 900000 ms, the length of a lockout.
		_entryLockoutPeriod = prefs.getInt(PC_LOCKOUT_PERIOD_KEY, DEFAULT_PC_LOCKOUT_PERIOD_KEY_SECONDS) * 1000;
		
        // All three actions are handled in onReceive; shutdown unregisters them.
        BaseApplication.registerNotificationReceiver(this, new IntentFilter("parental_controls_settings_changed"));
        BaseApplication.registerNotificationReceiver(this, new IntentFilter("enter.foreground"));
        BaseApplication.registerNotificationReceiver(this, new IntentFilter("enter.background"));
    }

    /**
     * Each setting falls back to its resource default when the preference is absent, and
     * re-running it after a settings broadcast picks up new values without rebuilding the
     * singleton.
     */
    private void reloadSettings() {
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        _lockPPV = prefs.getBoolean(PC_LOCK_PPV_KEY, BaseApplication.getAppContext().getResources().getBoolean(R.bool.parental_controls_ppv));
        _lockVOD = prefs.getBoolean(PC_LOCK_VOD_KEY, BaseApplication.getAppContext().getResources().getBoolean(R.bool.parental_controls_vod));
        _vodRequirePin = prefs.getBoolean(PC_VOD_REQUIRE_PIN_KEY, BaseApplication.getAppContext().getResources().getBoolean(R.bool.parental_controls_vod_require_pin));
        _tvRating = prefs.getInt(PC_TV_RATING_KEY,
                BaseApplication.getAppContext().getResources().getInteger(R.integer.parental_controls_tvrating));
        _mpaaRating = prefs.getInt(PC_MPAA_RATING_KEY,
                BaseApplication.getAppContext().getResources().getInteger(R.integer.parental_controls_mpaarating));
        _suspensionDuration = prefs.getInt(PC_SUSPENSION_DURATION_KEY,
                BaseApplication.getAppContext().getResources().getInteger(R.integer.parental_controls_suspend_duration));
        // A suspension cannot end by timer with a negative duration, so it is dropped to OFF,
        // which also cancels any pending relock.
        if (_status == EPCStatus.PCSTATUS_SUSPENDED && _suspensionDuration < 0) {
            internalStatusUpdate(EPCStatus.PCSTATUS_OFF);
        }
    }

    public void setDialogHandler(ParentalControls.ParentalControlsPINEntryDialogHandler handler) {
        _dialogHandler = handler;
    }

    /**
     * Does nothing when the status is unchanged, so no broadcast is sent for repeats. A suspension
     * with a positive duration sets the end time and schedules the relock, e.g. duration 600
     * relocks 600 seconds later; any other change cancels the relock and clears the end time
     * before broadcasting.
     */
    public void internalStatusUpdate(EPCStatus status) {
        if (status != _status) {
            _status = status;
            if (status == EPCStatus.PCSTATUS_SUSPENDED && getSuspensionDuration() > 0) {
                _suspendedUntil = new GregorianCalendar();
                _suspendedUntil.add(Calendar.SECOND, getSuspensionDuration());
                if (_relockExecutor != null) {
                    _relockExecutor.shutdownNow();
                }
                _relockExecutor = Executors.newSingleThreadScheduledExecutor();
                _relockExecutor.schedule(_relockRunnable, getSuspensionDuration(), TimeUnit.SECONDS);
            } else {
                // A suspension with no positive duration becomes OFF, so the broadcast and log
                // report OFF rather than SUSPENDED.
                if (status == EPCStatus.PCSTATUS_SUSPENDED) {
                    _status = EPCStatus.PCSTATUS_OFF;
                }
                if (_relockExecutor != null) {
                    _relockExecutor.shutdownNow();
                }
                _suspendedUntil = null;
            }
            Log.d(TAG, "Parental controls status: " + _status.toString());
            BaseApplication.sendNotification(new Intent("parental_controls_status"));
        }
    }

    /**
     * Raising protection needs a non-empty PIN, else an alert is shown. Lowering with no PIN at
     * all alerts; an empty PIN, or leaving SUSPENDED, lowers at once; otherwise the PIN dialog
     * must succeed first. Example: ON to OFF with PIN "1234" prompts, SUSPENDED to OFF does not.
     * An equal id does nothing.
     */
    public void setStatus(final EPCStatus status) {
        if ( status.id() > _status.id()) {
            if (this.getPIN() != null && this.getPIN().length() > 0) {
                internalStatusUpdate(status);
            } else {
                MoxiSharedPreferences.displayAlert("alert_parental_controls_no_pin", null);
            }
        } else if (status.id() < _status.id()) {
            String pin = this.getPIN();
            if (pin == null) {
                MoxiSharedPreferences.displayAlert("alert_parental_controls_no_pin", null);
            } else if ( pin.length() == 0 || _status == EPCStatus.PCSTATUS_SUSPENDED) {
                internalStatusUpdate(status);
            } else {
                // A wrong entry or a dismissed dialog reports false here, so the status simply
                // stays as it was.
                this.presentPINEntry(new PINEntryListener() {
                    @Override
                    public void onPINEntryResult(boolean wasCorrect) {
                        if (wasCorrect) {
                            internalStatusUpdate(status);
                        }
                    }
                });
            }
        }
    }

    public void suspend(PINEntryListener listener) {
        this.suspend(listener, false);
    }

    public void suspend(final PINEntryListener listener, boolean ignoreCurrentStatus) {
	    this.suspend(listener, ignoreCurrentStatus, -1);
    }

    /**
     * Nothing happens, and the listener is never called, unless controls are ON or the caller
     * passes ignoreCurrentStatus. A correct PIN suspends first, then the caller's listener gets
     * the result whether right or wrong.
     */
    public void suspend(final PINEntryListener listener, boolean ignoreCurrentStatus, int dialogTextResourceId) {
        if (ignoreCurrentStatus || _status == EPCStatus.PCSTATUS_ON) {
            this.presentPINEntry(new PINEntryListener() {
                @Override
                public void onPINEntryResult(boolean wasCorrect) {
                    if (wasCorrect) {
                        internalStatusUpdate(EPCStatus.PCSTATUS_SUSPENDED);
                    }
                    if (listener != null) {
                        listener.onPINEntryResult(wasCorrect);
                    }
                }
            }, dialogTextResourceId);
        }
    }

    private void presentPINEntry(PINEntryListener listener) {
        presentPINEntry(listener, -1);
    }

    /**
     * With controls OFF the listener succeeds at once with no dialog. While a dialog is up, the
     * listener waits on that same dialog. During a lockout only an alert is shown and the listener
     * is never called. Otherwise the dialog is requested and the flag is set even when no handler
     * is registered, so later prompts queue until setDialogDismissed runs.
     */
    private void presentPINEntry(PINEntryListener listener, int dialogTextResourceId) {
        if (_entryListeners == null) {
            _entryListeners = new ArrayList<PINEntryListener>();
        }
        if (_status == EPCStatus.PCSTATUS_OFF) {
            listener.onPINEntryResult(true);
        } else if (_pinDialogShowing) {
            _entryListeners.add(listener);
        } else {
	        if (entryLockoutInEffect()) {
		        MoxiSharedPreferences.displayAlert("alert_parental_controls_locked_out", null);
	        } else {
		        if (_dialogHandler != null) {
			        // -1 means no text id, so a text id of 0 still goes to the int variant.
			        if (dialogTextResourceId > -1) {
				        _dialogHandler.onShowPinEntryDialog(dialogTextResourceId);
			        } else {
			        	_dialogHandler.onShowPinEntryDialog();
			        }
		        }
		        _pinDialogShowing = true;
		        _entryListeners.add(listener);
	        }
        }
    }

    /**
     * A lockout rejects at once without counting a failure or notifying listeners. A correct PIN
     * clears the failure history and answers every pending listener with true. A wrong PIN appends
     * a timestamp and leaves listeners waiting for another try. Example with defaults: five wrong
     * entries within about a minute lock entry for 900000 ms from the last failure.
     */
    public boolean validatePIN(String pin)
    {
	    if (entryLockoutInEffect()) {
		    return false;
	    }
	    boolean isValid = this.getPIN().contentEquals(pin);

	    if(isValid)
	    {
		    _entryFailures.clear();
		    _entryLockoutExpirationDate = null;
		    for (PINEntryListener listener : _entryListeners) {
			    listener.onPINEntryResult(true);
		    }
		    _entryListeners = null;
	    }
	    else
	    {
		    Time now = new Time();
		    now.setToNow();
		    _entryFailures.add(now.toMillis(false));
		    // The result is ignored; the call is made so a lockout can start on this very failure.
		    entryLockoutInEffect();
	    }

	    // Persisted on success too, so a correct PIN stores an empty string and the cleared
	    // history survives a restart.
	    String dateStr = "";
	    for (long date : _entryFailures) {
		    dateStr += date + ",";
	    }
	    MoxiSharedPreferences.getInstance().putString(PC_ENTRY_FAILURE_DATES_KEY, dateStr);

	    return isValid;
    }

    private int getSuspensionDuration() {
        return _suspensionDuration;
    }

    /**
     * Fires on the executor thread and hands the relock to the main thread, which only relocks if
     * the status is still SUSPENDED when the time is up.
     */
    private final Runnable _relockRunnable = new Runnable() {
        @Override
        public void run() {
            // Posting moves the status change and its broadcast from the executor thread onto the
            // main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (_status == EPCStatus.PCSTATUS_SUSPENDED) {
                        internalStatusUpdate(EPCStatus.PCSTATUS_ON);
                    }
                }
            });
        }};

    /**
     * Every listener still pending is told false; after a successful validatePIN the list is
     * already null, so only the flag is cleared. The flag must be cleared here before
     * presentPINEntry will request a new dialog.
     */
    public void setDialogDismissed() {
        _pinDialogShowing = false;
        if (_entryListeners != null) {
            for (PINEntryListener listener : _entryListeners) {
                listener.onPINEntryResult(false);
            }
        }
        _entryListeners = null;
    }

    /**
     * Read from preferences on every call, so a changed PIN takes effect without reloadSettings;
     * null when none was ever stored.
     */
    public String getPIN() {
        return MoxiSharedPreferences.getInstance().getString(PC_PIN_KEY,null);

    }

    public EPCStatus getStatus() {
        return _status;
    }

    public Calendar getSuspendedUntil() {
        return _suspendedUntil;
    }

    /**
     * Has side effects: an expired lockout clears both the expiry and the failure history and
     * reports false. With no lockout, reaching the failure limit starts one, then failures older
     * than the single-try window are pruned. Example: expiry at T + 900000; a call at T + 900001
     * clears everything and returns false.
     */
    public boolean entryLockoutInEffect() {
	    boolean entryLockoutInEffect = false;
	    Time now = new Time();
	    now.setToNow();
	    long timeNow = now.toMillis(false);
	    if (_entryLockoutExpirationDate != null && _entryLockoutExpirationDate < timeNow) {
		    _entryFailures.clear();
		    _entryLockoutExpirationDate = null;
	    } else if (_entryLockoutExpirationDate == null) {
		    if (_entryFailures.size() >= _entryLockoutFailureLimit) {
			    long lockTime;
			    // With a limit of zero or less the list may be empty, so the current time anchors
			    // the lockout instead.
			    if (_entryFailures.size() > 0) {
				    lockTime = _entryFailures.get(_entryFailures.size() - 1);
			    } else {
				    lockTime = timeNow;
			    }
			    _entryLockoutExpirationDate = lockTime + _entryLockoutPeriod;
		    }
		    // clean up events that are obsolete
		    while (_entryFailures.size() > 0 && (timeNow - _entryFailures.get(0) > _entryLockoutSingleTryDuration)) {
			    _entryFailures.remove(0);
		    }
	    }
	    if (_entryLockoutExpirationDate != null) {
		    entryLockoutInEffect = true;
	    }
	    return entryLockoutInEffect;
    }

    public boolean getLockPPV() {
        return _lockPPV;
    }

    public boolean getLockVOD() {
        return _lockVOD;
    }

    public boolean getVodRequirePin() {
        return _vodRequirePin;
    }

    public int getMPAARating() {
        return _mpaaRating;
    }
    public int getTvRating() {
        return _tvRating;
    }

    /**
     * PPV and VOD locks are plain on/off switches from the settings, applied only while ON.
     */
    public EPCLockType lockTypeForPPV() {
	    EPCLockType lockType = EPCLockType.PCLOCK_UNLOCKED;
        if (_status == EPCStatus.PCSTATUS_ON && getLockPPV()) {
            lockType = EPCLockType.PCLOCK_LOCKED;
        }
        return lockType;
    }

    public EPCLockType lockTypeForVOD() {
	    EPCLockType lockType = EPCLockType.PCLOCK_UNLOCKED;
		if (_status == EPCStatus.PCSTATUS_ON && getLockVOD()) {
		    lockType = EPCLockType.PCLOCK_LOCKED;
	    }
	    return lockType;
    }

    /**
     * A rating at or above the stored threshold locks: threshold 3 locks rating 3 and leaves
     * rating 2 open.
     */
    public EPCLockType lockTypeForMPAARating(int rating) {
	    EPCLockType lockType = EPCLockType.PCLOCK_UNLOCKED;
        if (_status == EPCStatus.PCSTATUS_ON && rating >= getMPAARating()) {
            lockType = EPCLockType.PCLOCK_LOCKED;
        }
        return lockType;
    }

    public EPCLockType lockTypeForTVRating(int rating) {
	    EPCLockType lockType = EPCLockType.PCLOCK_UNLOCKED;
        if (_status == EPCStatus.PCSTATUS_ON && rating >= getTvRating()) {
            lockType = EPCLockType.PCLOCK_LOCKED;
        }
        return lockType;
    }

    /**
     * A null station stays unlocked; otherwise it locks when blocked, when it is PPV with the PPV
     * lock set, or when its tier is VOD with the VOD lock set.
     */
    public EPCLockType lockTypeForStation(IStationBase station) {
	    EPCLockType lockType = EPCLockType.PCLOCK_UNLOCKED;
        if (_status == EPCStatus.PCSTATUS_ON && station != null &&
                (station.isBlocked() ||
                        (station.isPPV() && _lockPPV) ||
                        (station.getServiceTier() == IStationBase.EStationServiceTier.STATION_SERVICETIER_VOD && _lockVOD))) {
            lockType = EPCLockType.PCLOCK_LOCKED;
        }
        return lockType;
    }

    /**
     * Merges the station, MPAA and TV results by taking the highest id, so any single LOCKED locks
     * the showing; passing false for includeStationLocking leaves only the two ratings.
     */
    public EPCLockType lockTypeForShowing(IShowingBase showing, boolean includeStationLocking) {
	    EPCLockType lockType = EPCLockType.PCLOCK_UNLOCKED;
        if (showing != null && _status == EPCStatus.PCSTATUS_ON) {
	        EPCLockType stationLockType = includeStationLocking ? lockTypeForStation(showing.getStation()) : EPCLockType.PCLOCK_UNLOCKED;
	        EPCLockType mpaaLockType = lockTypeForMPAARating(showing.getProgram().getMpaaRating());
	        EPCLockType tvLockType = lockTypeForTVRating(showing.getTvRating());
            lockType = EPCLockType.fromInt(Math.max(stationLockType.id(),
                    Math.max(mpaaLockType.id(), tvLockType.id())));
        }
        return lockType;
    }

    /**
     * Only the MPAA rating is checked; the max with UNLOCKED returns that result unchanged.
     */
    public EPCLockType lockTypeForProgram(Program program) {
	    EPCLockType lockType = EPCLockType.PCLOCK_UNLOCKED;
        if (program != null && _status == EPCStatus.PCSTATUS_ON)
        {
		    EPCLockType mpaaLockType = lockTypeForMPAARating(program.getMpaaRating());
		    lockType = EPCLockType.fromInt(Math.max(lockType.id(), mpaaLockType.id()));
        }
        return lockType;
    }

    /**
     * Unlike lockTypeForShowing, the station is never consulted, only the two ratings.
     */
    public EPCLockType lockTypeForVODAsset(IShowingBase asset) {
	    EPCLockType lockType = EPCLockType.PCLOCK_UNLOCKED;
        if (asset != null && _status == EPCStatus.PCSTATUS_ON) {
	        EPCLockType mpaaLockType = lockTypeForMPAARating(asset.getProgram().getMpaaRating());
	        EPCLockType tvLockType = lockTypeForTVRating(asset.getTvRating());
            lockType = EPCLockType.fromInt(Math.max(mpaaLockType.id(), tvLockType.id()));
        }
        return lockType;
    }

    /**
     * Same thresholds as the per-rating methods, for callers holding raw ratings instead of
     * objects; either rating alone can lock.
     */
    public EPCLockType getLockTypeBasedOn(int mpaaRating, int tvRating) {
	    EPCLockType lockType = EPCLockType.PCLOCK_UNLOCKED;
        boolean isRestrictedMPAA = (_status == EPCStatus.PCSTATUS_ON && mpaaRating >= getMPAARating());
        boolean isRestrictedTV = (_status == EPCStatus.PCSTATUS_ON && tvRating >= getTvRating());

        if (isRestrictedMPAA || isRestrictedTV) {
            lockType = EPCLockType.PCLOCK_LOCKED;
        }

        return lockType;
    }

    /**
     * The three checks are independent. Going to the background sets a deadline five minutes
     * ahead; coming to the foreground after it sets ON, from any status, when a PIN and a positive
     * suspension duration exist. Example: background at minute 0, foreground at minute 6 relocks,
     * at minute 3 does not. Calendar.after returns false for a null argument, so a foreground with
     * no prior background changes nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: " + intent.getAction());
        String action = intent.getAction();
        if (action.contentEquals("parental_controls_settings_changed")) {
            reloadSettings();
        }
        if (action.contentEquals("enter.background")) {
            _waitInBackground = new GregorianCalendar();
            _waitInBackground.add(Calendar.MINUTE, 5);
        }
        if (action.contentEquals("enter.foreground") && new GregorianCalendar().after(_waitInBackground)) {
            if (_suspensionDuration > 0 && this.getPIN() != null && this.getPIN().length() > 0) {
                internalStatusUpdate(EPCStatus.PCSTATUS_ON);
            }
        }
    }

    /**
     * Dropping the singleton means the next getInstance rebuilds state from preferences and
     * registers a fresh receiver.
     */
    public void shutdown() {
        this.setDialogHandler(null);
        s_instance = null;
        BaseApplication.unregisterNotificationReceiver(this);
    }

    // Restarts the relock timer with the given duration in seconds; a non-positive duration turns controls off
    public void resetRelockTimer(int duration) {
        if (_relockExecutor != null) {
            _relockExecutor.shutdownNow();
        }
        if (duration > 0) {
            _suspensionDuration = duration;
            _suspendedUntil = new GregorianCalendar();
            _suspendedUntil.add(Calendar.SECOND, duration);
            _relockExecutor = Executors.newSingleThreadScheduledExecutor();
            _relockExecutor.schedule(_relockRunnable, duration, TimeUnit.SECONDS);
            internalStatusUpdate(EPCStatus.PCSTATUS_SUSPENDED);
        } else {
            // The old timer is already cancelled above; if the status is already OFF no broadcast
            // is sent.
            internalStatusUpdate(EPCStatus.PCSTATUS_OFF);
        }
    }
}
