/*
 * Declares the operations a DVR manager offers: reading recordings as lists, sets or a database
 * Cursor; scheduling, updating, cancelling, stopping and deleting them; mapping guide showings,
 * programs and stations onto DVR objects; and exposing the remote DVR and account objects. The
 * scheduling, update and removal calls return a boolean. Cancel, delete and stop each come in a
 * single-recording form and a list form. Model objects such as DVRProgram take an implementation
 * of this interface in their constructors.
 */
package com.brivivik.whs.model.dvr;

import android.database.Cursor;
import android.util.Pair;

import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.model.IDVRProgram;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.dvr.remote.IDVRAction;
import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.model.dvr.remote.IRemoteDVR;
import com.brivivik.whs.model.guide.filters.IGuideFilter;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;

public interface IDVRManager {
    /**
     * SimpleDateFormat is not thread-safe, so a returned instance must not be used by several
     * threads at once.
     */
    SimpleDateFormat getXmlFormatter();

    List<IDVRRecording> getAllRecordings();

    /**
     * Unlike the list getters, this hands back a Cursor, which the caller must close when done
     * with it.
     */
    Cursor getAllRecordingsDB();

    List<IDVRRecording> getRootRecordings();

    Set<IDVRRecording> getStreamableRecordings();

    List<IDVRRecording> getInProgressRecordings();

    List<IDVRSeriesRecording> getAllSeriesInPriorityOrder();

    List<IDVRSeriesRecording> getAllSeries();
    List<IDVRSeriesRecording> getActiveSeries();

    /**
     * Takes the series id and the series recording as separate arguments, along with a futureOnly
     * flag.
     */
    List<IDVRShowRecording> getEpisodesForSeries(String seriesId, IDVRSeriesRecording seriesRecording, boolean futureOnly);

    void writeToArchive(List<? extends IDVRRecording> list);

    void refresh();

    boolean hasRecordings();
    void setHasRecordings(boolean hasRecordings);

    boolean isFullReload();
    void setFullReload(boolean getAllRecordings);

    List<IDVRRecording> updatedRecordings();
    /**
     * The two-argument form ignores its flag and does the same as the one-argument form.
     */
    IDVRRecording recordingForIdentity(String identity, boolean checkArchive);
    IDVRRecording recordingForIdentity(String identity);
    List<IDVRRecording> filter(IGuideFilter filter, boolean force);

    void requestRecordings(boolean force);
    boolean hasRecordingsRequest();

    boolean hasSchedulingRequest();

    boolean recordShow(IShowingBase showing, boolean makeRoom, IDVRRecordingOptions options);
    boolean recordSeries(IShowingBase showing, boolean makeRoom, IDVRSeriesOptions options);

    /**
     * Two overloads; the longer one adds a group name after the makeRoom flag.
     */
    boolean update(IDVRRecording recording, IDVRRecordingOptions options, boolean makeRoom);

    boolean update(IDVRRecording recording, IDVRRecordingOptions options, boolean makeRoom, String groupName);

    boolean record(IDVRRecording recording, boolean makeRoom);

    boolean cancelRecordings(List<IDVRRecording> recordings);
    boolean cancelRecording(IDVRRecording recording);

    boolean deleteRecordings(List<IDVRRecording> recordings);
    boolean deleteRecording(IDVRRecording recording);

    boolean stopRecordings(List<IDVRRecording> recordings);
    boolean stopRecording(IDVRRecording recording);

    void toggleRecordingStreamability(IDVRRecording recording);

    List<IDVRAction.EDVRAction> actionsForShowing(IShowingBase showing);
    IDVRAction.EDVRAction actionForShowing(IShowingBase showing);

    /**
     * Returns a status and a show recording together in one Pair, so a caller gets both from a
     * single call.
     */
    Pair<IDVRRecording.DVRShowingStatus, IDVRShowRecording> statusForShowing(IShowingBase showing);

    IDVRShowRecording recordingForShowing(IShowingBase showing);
    IDVRSeriesRecording seriesForShowing(IShowingBase showing);

    IDVRSeriesRecording activeSeriesForProgramID(IProgramBase programTms, IStationBase station);

    /**
     * Receives the series list both before and after reordering, as two separate lists.
     */
    void setSeriesPriorities(List<IDVRSeriesRecording> old, List<IDVRSeriesRecording> expected);

    void activateCC();
    void deactivate();

    IRemoteDVR getRemoteDVR();

    IMoxi getMoxi();

    void setRemoteDVR(IRemoteDVR remoteDVR);

    boolean getUsesDefaults();

    boolean getMakeRoom();

    void addRecording(IDVRRecording recording);

    void removeRecording(IDVRRecording recording);

    void addReplacementForSeries(IDVRSeriesRecording replacement, IDVRSeriesRecording series);

    void replace(IDVRRecording o, IDVRRecording n);

    boolean schedule(IDVRScheduleAction scheduleAction);

    void addWrite(boolean forceDispatch, Runnable callback);

    IDVRProgram programForIdentity(String identity);
    IProgramBase programForProgram(IProgramBase program);
    /**
     * Its identity, programming type and series id arguments match those of DVRProgram's
     * four-argument constructor.
     */
    IDVRProgram createProgramForIdentity(DVRManager.BooleanRef boolref, String identity, IProgramBase.EProgrammingType eProgrammingType, String seriesID);

    /**
     * Looks a station up by four separate strings rather than by a single id.
     */
    IStationBase station(String tmsid, String majorChannel, String name, String callsign);

    void operationCompleted(Runnable runnable);

    void processRecordings();
}
