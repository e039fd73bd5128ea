/*
 * One option for resolving a DVR conflict: an identity string, the showings added in order through
 * addShowing, and a weak link to the owning conflict. getConflict returns null once that conflict
 * is no longer strongly held elsewhere.
 */
package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.model.guide.protocols.IShowingBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DVRConflictChoice implements IDVRConflictChoice {

    String _identity;
    List<IShowingBase> _showings;
    WeakReference<IDVRConflict> _conflict;

    public DVRConflictChoice(String identity, IDVRConflict conflict) {
        _identity = identity;
        _showings = new ArrayList<>();
        _conflict = new WeakReference<>(conflict);
    }

    public void addShowing(IShowingBase showing) {
        _showings.add(showing);
    }
    public String getIdentity()  {
        return _identity;
    }
    public List<IShowingBase> getShowings() {return _showings; }
    public IDVRConflict getConflict(){ return _conflict.get(); }
}
