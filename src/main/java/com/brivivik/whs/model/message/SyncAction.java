/*
 * Builds and handles one "sync" command that keeps station favorites, hidden stations and default
 * DVR options in step between local state and a device. The flags choose which of these three
 * areas take part, and the direction chooses between pushing (set) and pulling (get). `send`
 * queues the message; the queue then calls back `getActionXML` for the body and `handleResponse`
 * for the reply. For get directions, the reply applies the device's values locally. For merge and
 * get-for-set it also queues a follow-up set sync. Both sync paths compare the guide's local
 * station map with the account's loading lineup, which is cleared once a reply has been handled.
 */
package com.brivivik.whs.model.message;

import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.IGuideManager;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRetryPolicy;
import com.brivivik.whs.views.guide.grid.GridGuideController;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class SyncAction implements ISyncAction {
    private static final String TAG = SyncAction.class.getSimpleName();

    public static final String SYNCACTION_MOXI_LASTSYNC_DATE_KEY = "last_sync_date";

    /**
     * Both account objects are held weakly, so this action doesn't keep them alive while it waits
     * in the message queue.
     */
    private WeakReference<IMoxi> _moxi;
    private WeakReference<IMoxi> _mp;
    private String _actionGroup;

    /**
     * `_direction` is one of the SYNCDIRECTION constants, and `_flags` is a bit mask of SYNCFLAG
     * constants tested with `&`.
     */
    private int _direction;
    private int _flags;

    GridGuideController _guideController;

    public SyncAction(int flags, int direction, IMoxi moxi, IMoxi mp) {

        _flags = flags;
        _direction = direction;
        _moxi = new WeakReference<IMoxi>(moxi);
        _mp = new WeakReference<IMoxi>(mp);

        _guideController = new GridGuideController();
    }

    public IMoxi getMP() {
        return _mp.get();
    }

    public void send(boolean immediate) {

        String command = null;
        // Only the set direction sends "set"; every get variant sends "get".
        if (_direction == SYNCDIRECTION_SET)
            command = "set";
        else
            command = "get";

        URLRetryPolicy retry = new URLRetryPolicy(3, 120, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
        // The message is queued on the first account and is handled by this action, with that
        // account as the URL response delegate.
        IRCCOutgoingMessage message = _moxi.get().getMessageQueue().message(
                "sync", command, 1, this, (IURLResponseDelegate) _moxi.get(), retry, immediate, true);

        // The queue may return null, so the error setting is changed only when a message was
        // actually created.
        if (null != message)
            message.setIgnoreErrors(false);
    }

    public String getActionXML() {

        // Any direction other than set, including merge and get-for-set, builds a key request list
        // instead of station and setting updates.
        if (_direction != SYNCDIRECTION_SET)
            return actionXMLForGet();
        else
            return actionXMLForSet();
    }

    private String actionXMLForGet() {

        // The get body is a list of key elements, one for each flagged area; with no flags it is
        // an empty string.
        StringBuilder builder = new StringBuilder();

        if ((_flags & SYNCFLAG_FAVORITE_STATIONS) != 0) {

            builder.append(String.format("<key>%s</key>", "guide.station.favorite"));
        }

        if ((_flags & SYNCFLAG_VISIBLE_STATIONS) != 0) {

            builder.append(String.format("<key>%s</key>", "guide.station.lineup"));
        }

        if ((_flags & SYNCFLAG_DVR_DEFAULTS) != 0) {

            // default record options are not requested for direction 2
            if (_direction != SYNCDIRECTION_GET_MERGE) {

                builder.append(String.format("<key>%s</key>", "dvr.default"));
            }
        }

        return builder.toString();
    }

    private String actionXMLForSet() {

        StringBuilder builder = new StringBuilder(16000);

        IGuideManager guideManager = GuideManager.getInstance();
        Map<String, IStationBase> stations = guideManager.getStations();
        Collection<IStationBase> stationsCollection = stations.values();
        // The loading lineup is the account's copy of the device's stations, keyed by the same
        // identity as the local guide map.
        Map<String, IStationBase> loadingStations = _moxi.get().getLoadingLineup();

        if ((_flags & SYNCFLAG_VISIBLE_STATIONS) != 0) {

            // Visibility is pushed only for stations present in both maps, and only when the two
            // disagree. A station hidden locally by user or by type that the device shows is sent
            // as action "hide" with visible "false".
            for (IStationBase mpStation : loadingStations.values()) {

                IStationBase localStation = stations.get(mpStation.getIdentity());

                if (null != localStation) {

                    boolean localHidden = localStation.isUserHidden() || localStation.isTypeHidden();
                    boolean mpHidden = !mpStation.isVisible();

                    if (localHidden != mpHidden) {

                        if (LogManager.isDebug())
                            Log.d(TAG, String.format("syncing visible station to MP: %s : %s", localStation.getIdentity(), localHidden ? "hidden" : "visible"));

                        String actionString = String.format("<station key='%s' sourceID='%s' channel='%s' action='%s' visible='%s' />",
                                "guide.station.lineup",
                                mpStation.getTmsidString(),
                                mpStation.getFullChannelNumber(),
                                localHidden ? "hide" : "show",
                                localHidden ? "false" : "true"
                        );

                        builder.append(actionString);
                    }
                }
            }
        }

        if ((_flags & SYNCFLAG_FAVORITE_STATIONS) != 0) {

            // Favorites are driven by the local list, and stations that can't be tuned are
            // skipped. A local station missing from the device counts as not a favorite there. So
            // a local favorite absent from the lineup is sent as "set".
            for (IStationBase localStation : stationsCollection) {

                if (localStation.isTunable() == false)
                    continue;

                boolean isLocalFavorite = localStation.isFavorite();

                IStationBase mpStation = loadingStations.get(localStation.getIdentity());

                boolean isMPFavorite = mpStation != null ? mpStation.isFavorite() : false;

                if (isLocalFavorite != isMPFavorite) {

                    if (LogManager.isDebug())
                        Log.d(TAG, String.format("syncing favorite station to MP: %s : %s",
                            localStation.getIdentity(),
                            localStation.isFavorite() ? "set" : "delete"
                        ));

                    String actionString = String.format("<station key='%s' sourceID='%s' channel='%s' action='%s' />",
                            "guide.station.favorite",
                            localStation.getTmsidString(),
                            localStation.getFullChannelNumber(),
                            localStation.isFavorite() ? "set" : "delete"
                    );

                    builder.append(actionString);
                }
            }

            // if local station list is missing any station that is favorite on the mp, delete it

            for (IStationBase mpStation : loadingStations.values()) {
                // This second pass covers device favorites that have no local station at all; each
                // is sent as a "delete".
                if (stations.get(mpStation.getIdentity()) == null && mpStation.isFavorite()) {
                    if (LogManager.isDebug())
                        Log.d(TAG, String.format("syncing favorite station to MP (not local): %s : delete", mpStation.getIdentity()));

                    String actionString = String.format("<station key='%s' sourceID='%s' channel='%s' action='%s' />",
                            "guide.station.favorite",
                            mpStation.getTmsidString(),
                            mpStation.getFullChannelNumber(),
                            "delete"
                    );

                    builder.append(actionString);
                }
            }
        }

        if ((_flags & SYNCFLAG_DVR_DEFAULTS) != 0) {

            MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
            IDVRSeriesOptions options = prefs.getDefaultOptions();

            // The fixed locale keeps `%d` output in plain ASCII digits for the device to parse.
            // The five default option values go out as set actions whose internalID and key are
            // the same string.
            String endEntry = String.format(Locale.US, "<setting internalID='%s' key='%s' action='set'><value>%d</value></setting>",
                    "dvr.default.end", "dvr.default.end", options.getStopOffset().getValue());

            String startEntry = String.format(Locale.US, "<setting internalID='%s' key='%s' action='set'><value>%d</value></setting>",
                    "dvr.default.start", "dvr.default.start", options.getStartOffset().getValue());

            // Repeats is written as the literal "true" or "false", which is the form
            // `handleResponse` reads back with `equalsIgnoreCase`.
            String repeatsEntry = String.format("<setting internalID='%s' key='%s' action='set'><value>%s</value></setting>",
                    "dvr.default.repeats", "dvr.default.repeats", options.getRepeats() == true ? "true" : "false");

            String keepEntry = String.format(Locale.US, "<setting internalID='%s' key='%s' action='set'><value>%d</value></setting>",
                    "dvr.default.keep", "dvr.default.keep", options.getKeep().getValue());

            String episodesEntry = String.format(Locale.US, "<setting internalID='%s' key='%s' action='set'><value>%d</value></setting>",
                    "dvr.default.episodes", "dvr.default.episodes", options.getLimit().getValue());

            builder.append(endEntry);
            builder.append(startEntry);
            builder.append(repeatsEntry);
            builder.append(keepEntry);
            builder.append(episodesEntry);
        }

        if (LogManager.isDebug()) {

            Log.d(TAG, builder.toString());
        }

        return builder.toString();
    }

    public String getDescription() {

        // The message text comes from the app's string resource, with the device's name filled in.
        return String.format(BaseApplication.getAppContext().getString(
                R.string.syncing_device), _mp.get().getName());
    }

    public String getActionGroup() {

        return _actionGroup;
    }

    public void setActionGroup(String actionGroup) {

        _actionGroup = actionGroup;
    }

    @Override
    public void handleResponse(IRCCIncomingMessage message) {

        int direction = _direction;

        if (direction == SYNCDIRECTION_GET_OVERWRITE || direction == SYNCDIRECTION_GET_MERGE) {

            // apply the device's default DVR options and station favorite/hidden states locally

            if ((_flags & SYNCFLAG_DVR_DEFAULTS) != 0 && direction == SYNCDIRECTION_GET_OVERWRITE) {

                MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
                IDVRSeriesOptions options = prefs.getDefaultOptions();

                String episodesSetting = _moxi.get().valueForSetting("dvr.default.episodes");
                String startSetting = _moxi.get().valueForSetting("dvr.default.start");
                String endSetting = _moxi.get().valueForSetting("dvr.default.end");
                String repeatsSetting = _moxi.get().valueForSetting("dvr.default.repeats");
                String keepSetting = _moxi.get().valueForSetting("dvr.default.keep");

                if (null != episodesSetting) {

                    // The stored strings are parsed as integers, so a value that isn't an integer
                    // throws `NumberFormatException` out of this handler.
                    options.setLimit(IDVRSeriesOptions.DVRSeriesLimitOption.fromValue(Integer.parseInt(episodesSetting)));
                }

                if (null != startSetting) {

                    options.setStartOffset(IDVRRecordingOptions.DVRRecordingStartOption.fromInt(Integer.parseInt(startSetting)));
                }

                if (null != endSetting) {

                    options.setStopOffset(IDVRRecordingOptions.DVRRecordingStopOption.fromInt(Integer.parseInt(endSetting)));
                }

                if (null != repeatsSetting) {

                    options.setRepeats(repeatsSetting.equalsIgnoreCase("true"));
                }

                if (null != keepSetting) {

                    options.setKeep(IDVRRecordingOptions.DVRRecordingKeepOption.fromInt(Integer.parseInt(keepSetting)));
                }

                // The edited options are written back through the preferences singleton, cast to
                // the concrete options class.
                prefs.setDefaultOptions((DVRSeriesOptions)options);
            }

            if ((_flags & (SYNCFLAG_FAVORITE_STATIONS | SYNCFLAG_VISIBLE_STATIONS)) != 0) {

                IGuideManager guideManager = GuideManager.getInstance();
                Map<String, IStationBase> stations = guideManager.getStations();
                Map<String, IStationBase> loadingStations = _moxi.get().getLoadingLineup();

                // Only stations in both the local map and the loading lineup are updated;
                // local-only stations are logged as warnings.
                for (String key : stations.keySet()) {

                    IStationBase localStation = stations.get(key);
                    IStationBase mpStation = loadingStations.get(key);

                    if (null != mpStation) {

                        if ((_flags & SYNCFLAG_VISIBLE_STATIONS) != 0) {

                            boolean hidden;

                            // On merge, a station ends up hidden if any side hides it. For
                            // example, a station hidden locally by type that the device shows
                            // still becomes user-hidden. On overwrite, only the device's
                            // visibility counts.
                            if (_direction == SYNCDIRECTION_GET_MERGE) {

                                // merge local and device states
                                hidden = localStation.isUserHidden() || localStation.isTypeHidden()
                                         || mpStation.isVisible() == false;

                            } else {

                                hidden = mpStation.isVisible() == false;
                            }

                            // The result is compared with the user-hidden flag alone. A change is
                            // written both to the station object and through the guide manager by
                            // channel id.
                            if (localStation.isUserHidden() != hidden) {

                                localStation.setUserHidden(hidden);
                                guideManager.setStationUserHidden(localStation.getStationChannelId(), hidden);

                                if (hidden && LogManager.isDebug())
                                    Log.d(TAG, String.format("setting user hidden station: %s", localStation.getTmsidString()));
                            }
                        }

                        if ((_flags & SYNCFLAG_FAVORITE_STATIONS) != 0) {

                            boolean favorite;

                            // Merge keeps a station as a favorite if either side has it as one;
                            // overwrite copies the device's flag, which can clear a local
                            // favorite.
                            if (_direction == SYNCDIRECTION_GET_MERGE) {

                                favorite = localStation.isFavorite() || mpStation.isFavorite();

                            } else {

                                favorite = mpStation.isFavorite();
                            }

                            if (localStation.isFavorite() != favorite) {

                                localStation.setFavorite(favorite);
                                guideManager.setStationFavorite(localStation.getStationChannelId(), favorite);

                                if (favorite && LogManager.isDebug())
                                    Log.d(TAG, String.format("setting favorite station: %s", localStation.getTmsidString()));
                            }
                        }

                    } else {
                        Log.w(TAG, "no matching station for " + localStation.getTmsidString());
                    }
                }
            }
        }

        // After a merge, or a get made only to prepare a set, the merged local state is pushed
        // back with an immediate set sync using the same flags.
        if (_direction == SYNCDIRECTION_GET_MERGE ||
                _direction == SYNCDIRECTION_GET_FOR_SET) {

            // queue a follow-up sync so the device matches the local station list
            _mp.get().synchronize(_flags, SYNCDIRECTION_SET, true /*immediate*/);
        }

        // The last sync date is recorded for set, merge and overwrite replies, but not for
        // get-for-set, whose follow-up set records it.
        if (_direction == SYNCDIRECTION_SET ||
            _direction == SYNCDIRECTION_GET_MERGE ||
            _direction == SYNCDIRECTION_GET_OVERWRITE) {

            Calendar cal = Calendar.getInstance();
            _mp.get().setLastSyncDate(cal);
        }

        // Cached guide cursors are marked stale because station favorite and hidden states may
        // have changed above.
        _guideController.getCursorCache().markCursorsStale();

        // the loading lineup has been applied to the station list, so flush it

        _moxi.get().clearLoadingLineup();

        return;
    }

    @Override
    public boolean prepare() {

        // Preparation succeeds exactly when the action isn't invalid, and `isInvalid` always
        // returns false here.
        return !isInvalid();
    }

    @Override
    public void revert() {

    }

    @Override
    public MoxiError evaluateResponse(IRCCIncomingMessage message) {

        // Returning null means no response is turned into an error by this action.
        return null;
    }

    @Override
    public boolean isInvalid() {

        return false;
    }

    @Override
    public void setInvalid(boolean invalid) {

    }
}
