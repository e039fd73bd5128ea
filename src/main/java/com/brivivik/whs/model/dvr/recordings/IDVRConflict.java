package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

import java.util.List;

/**
 * A conflict reported by the server for one schedule action. It owns a list of choices, each
 * naming the showings it would clash with, and can remove its "record_existing" choices.
 */
public interface IDVRConflict {

    /** Status of the conflict in terms of server STATUS items */
    public enum EDVRConflictStatus {
        /**
         * These constants have no explicit numeric values, so reordering them changes ordinal().
         * Any code that compares or stores ordinals would then see different values.
         */
        DVR_CONFLICT_STATUS_UNKNOWN,
        DVR_CONFLICT_STATUS_SUCCESS,
        DVR_CONFLICT_STATUS_FAILURE,
        DVR_CONFLICT_STATUS_TUNER,
        DVR_CONFLICT_STATUS_SERIES,
        DVR_CONFLICT_STATUS_SPACE,
        DVR_CONFLICT_STATUS_NOT_SERIES,
        DVR_CONFLICT_STATUS_DUPLICATE,
        DVR_CONFLICT_STATUS_MISMATCH,
    }

    /**************************************************************************
     * Returns the action that created this conflict
     *
     * @return The action that created this conflict
     **************************************************************************
     */
    public IDVRScheduleAction getAction();

    /**************************************************************************
     * Set the status of the conflict according to the server return
     *
     * @param  status The status returned from the server STATUS item
     **************************************************************************
     */
    public void setStatus(EDVRConflictStatus status);

    /**************************************************************************
     * Gets the conflict status. This is based on the status items received
     * from the server
     *
     * @return Status returned from the server STATUS item
     **************************************************************************
     */
    public EDVRConflictStatus getStatus();

    /**************************************************************************
     * Creates a new conflict choice for this conflict
     *
     * @param identity Identity of the new conflict choice
     *
     * @return New conflict choice owned by this conflict
     **************************************************************************
     */
    public IDVRConflictChoice addChoice(String identity);
   
    /**************************************************************************
     * Retrieve the one recording that still conflicts, if such a recording
     * actually exists
     * 
     * @return The recording that remains out of step with the schedule
     **************************************************************************
     */
    public IShowingBase getShowing();

    /**************************************************************************
     * Returns all the choices for this conflict
     * 
     * @return Choices owned by this conflict
     **************************************************************************
     */
    public List<IDVRConflictChoice> getChoices();
    
    /**************************************************************************
     * Removes the "record_existing" choices from its list, for series conflicts only
     **************************************************************************
     */
    public void clean();
    
}
