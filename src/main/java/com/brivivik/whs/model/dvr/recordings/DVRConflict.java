/*
 * Holds one DVR scheduling conflict: its status, a list of choices built through addChoice, and
 * either a weakly held schedule action or a showing, depending on which constructor was used. Each
 * choice keeps a weak link back to this conflict. clean removes record_existing choices from
 * series conflicts, so it only takes effect after the choices have been added.
 */
package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DVRConflict implements IDVRConflict{

    IDVRConflict.EDVRConflictStatus _status;
    /**
     * Weakly held, so getAction returns null once no other code keeps the action alive.
     */
    protected WeakReference<IDVRScheduleAction> _action;
    List<IDVRConflictChoice> _choices;
    IShowingBase _showing;

    private final String DVRConflictTypeRecordOld = "record-old";

    public DVRConflict(IDVRConflict.EDVRConflictStatus status, IDVRScheduleAction action) {
        _status = status;
        _action = new WeakReference<> (action);
        _choices = new ArrayList<>();
    }

    /**
     * This constructor leaves _action null, so getAction returns null on conflicts built this way.
     */
    public DVRConflict(IDVRConflict.EDVRConflictStatus status, IShowingBase showing) {
        _status = status;
        _showing = showing;
        _choices = new ArrayList<>();
    }

    public IDVRConflictChoice addChoice(String identity) {
        IDVRConflictChoice choice = new DVRConflictChoice(identity, this);
        // A "record-old" choice is created and returned but never stored, so getChoices never
        // includes it. A null identity throws here.
        if (!identity.contentEquals(DVRConflictTypeRecordOld))
            this._choices.add(choice);
        return choice;
    }

    public void clean () {
        if (_status == IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_SERIES) {
            // The loop iterates over a copy so that removing from _choices does not break the
            // iteration.
            List<IDVRConflictChoice> removeChoice = new ArrayList<>(_choices);
            for (IDVRConflictChoice choice : removeChoice) {
                if (choice.getIdentity().contentEquals("record_existing"))
                    _choices.remove(choice);
            }
        }
    }

    public List<IDVRConflictChoice> getChoices() {
        return _choices;
    }

    public IDVRConflict.EDVRConflictStatus getStatus() {return _status; }

    public void setStatus(IDVRConflict.EDVRConflictStatus status) { _status= status; }

    public IDVRScheduleAction getAction() {
        return _action != null ? _action.get() : null;
    }

    public IShowingBase getShowing() { return _showing; }
}
