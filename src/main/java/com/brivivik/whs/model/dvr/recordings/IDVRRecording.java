package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.model.dvr.model.IDVRRoot;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

/**
 * A recording that is both a DVR root object and a showing. It keeps two statuses: the current one
 * and the update status as it appears on the server. Its options likewise have speculative update
 * options and backup options alongside the committed ones.
 */
public interface IDVRRecording extends IDVRRoot, IShowingBase {

    /**
     * The numbers are stored in the status and update_status columns of DVR_Show_Recording, so
     * changing a value breaks rows already saved. fromInt maps by value, so the declaration order
     * can change without affecting stored rows.
     */
    public static enum DVRShowingStatus {
        /**
         * 0 is also what DVRShowRecording writes when a recording has no status.
         * DVRShowRecording.getShowingStatus treats it as "derive from air time".
         */
        DVRShowingStatusNone(0),
        DVRShowingStatusFuture(1),
        DVRShowingStatusInProgress(2),
        DVRShowingStatusComplete(3),
        DVRShowingStatusDuplicate(4),
        DVRShowingStatusScheduling(5),     // Special key case when updates
        // are in progress
        DVRShowingStatusDeleted(6),        // Special key for schedule
        DVRShowStatusForever(7);           // Special key that keeps the
                                           // recording instead of deleting it

        private final int _value;

        private DVRShowingStatus(int value) {
            _value = value;
        }

        /***********************************************************************
         * @return The numerical value of this enum
         ***********************************************************************
         */
        public int getValue() {
            return _value;
        }

        /**
         * Inverse of getValue() for 0 to 7. Any other number, negative ones included, yields None
         * rather than an exception, so unknown stored values read back as None.
         */
        public static DVRShowingStatus fromInt(final int value) {

            DVRShowingStatus status;
            switch(value) {
                case 1:
                    status = DVRShowingStatusFuture;
                    break;
                case 2:
                    status = DVRShowingStatusInProgress;
                    break;
                case 3:
                    status = DVRShowingStatusComplete;
                    break;
                case 4:
                    status = DVRShowingStatusDuplicate;
                    break;
                case 5:
                    status = DVRShowingStatusScheduling;
                    break;
                case 6:
                    status = DVRShowingStatusDeleted;
                    break;
                case 7:
                    status = DVRShowStatusForever;
                    break;
                case 0:
                default:
                    status = DVRShowingStatusNone;
                    break;
            }
            return status;
        }
    }

    /*******************************************************
     * Save all changes to the database
     *******************************************************
     */
    @Override
    public String upsertDB(ISQLiteManager sql);

    /**************************************************************************
     * Returns the recording status for this show
     * @return Recording status for this show
     **************************************************************************
     */
    public DVRShowingStatus getShowingStatus();

    /**************************************************************************
     * Deletes the showing for the current recording
     **************************************************************************
     */
    public void remove();

    /**************************************************************************
     * Returns the scheduling options for this show
     * @return Scheduling options for this show
     **************************************************************************
     */
    public IDVRRecordingOptions getOptions();

    /**************************************************************************
     * The recording status of the current show as it appears on the server
     * (this may be different from the current status)
     *
     * @param status The display status
     **************************************************************************
     */
    public void setUpdateStatus(DVRShowingStatus status);

    /**************************************************************************
     * Returns the display status for this show as it appears on the server
     * @return Display status for this show as it appears on the server
     **************************************************************************
     */
    public DVRShowingStatus getUpdateStatus();

    /**************************************************************************
     * Updates the current DVR object to signal that an update in its status is
     * in progress
     **************************************************************************
     */
    public void commitUpdate();

    /**************************************************************************
     * Sets the display workflow status for this show (as it is retrieved from
     * the back end)
     * @param status Desired new status
     **************************************************************************
     */
    public void setRequestStatus(String status);

    /**************************************************************************
     * Sets the options for this show
     * @param options New options for this show
     **************************************************************************
     */
    public void setOptions(IDVRRecordingOptions options);

    /**************************************************************************
     * Sets the options for this show
     * @param options New options for this show
     * @param overwrite Needed to force a replacement of existing workflow
     * states after the initial definition is completed
     **************************************************************************
     */
    public void setOptions(IDVRRecordingOptions options, boolean overwrite);

    /**************************************************************************
     * Cancels this recording
     **************************************************************************
     */
    public void cancel();

    /**************************************************************************
     * Returns the request status for this show
     * @return Request status for this show
     **************************************************************************
     */
    public String getRequestStatus();

    /**************************************************************************
     * Returns TRUE if this recording is invalid
     * @return TRUE if this recording is invalid
     **************************************************************************
     */
    public boolean isInvalid();

    /**************************************************************************
     * Returns the PS/showing for this object
     * @return Underlying PS/showing for this object
     **************************************************************************
     */
    public IShowingBase getShowing();

    /**************************************************************************
     * Sets teh showing represented by this object
     * @param showing New showing
     **************************************************************************
     */
    public void setShowing(IShowingBase showing);

    /***********************************************************************
     * Gets the speculative options for this show - these are proposed options
     * that have yet to be committed (NULL if no proposed options)
     * @return Speculative options for this show
     ***********************************************************************
     */
    public IDVRRecordingOptions getUpdateOptions();

    /**************************************************************************
     * Sets new _updateOptions for this show
     * @param options New _updateOptions for this show
     **************************************************************************
     */
    public void setUpdateOptions(IDVRRecordingOptions options);

    /**************************************************************************
     * Returns the backup options for this recording
     * @return Backup options
     **************************************************************************
     */
    public IDVRRecordingOptions getBackupOptions();

    /**************************************************************************
     * restore options (BackUp) from the recording
     *  e.g. if client doesn't want to accept the conflict resolution
     **************************************************************************
     */
    public void restoreOptionsFromBackup();

    /**************************************************************************
     * Returns what the workflow status would be if the status were updated.
     * @return DVRShowingStatus what the workflow status would be if updated
     **************************************************************************
     */
    public DVRShowingStatus getDisplayStatus();

    /**************************************************************************
    * Returns the block type for this showing
    * @return Block type for this showing
    **************************************************************************
    */
    @Override
    public ParentalControls.EPCLockType getLockType();

    /**************************************************************************
     * Returns TRUE if this objects is a root (parent) object
     **************************************************************************
     */
    public boolean isRoot();

    /**************************************************************************
     * Returns the root recording containing this object; if the object is not
     * in a series, then this is the same as you are
     * @return The root recording containing this object
     **************************************************************************
     */
    public IDVRRecording getRootRecording();

    /**************************************************************************
     * Updates this recording from another (useful for database-driven commit)
     * @param recording New recording
     **************************************************************************
     */
    public void updateFrom(IDVRRecording recording);

    /***********************************************************************
     * Deletes this recording
     ***********************************************************************
     */
    public void delete();
}
