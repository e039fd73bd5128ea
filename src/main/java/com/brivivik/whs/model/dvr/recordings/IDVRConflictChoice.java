package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.model.guide.protocols.IShowingBase;

import java.util.List;

/**
 * One way of resolving a conflict, owned by a single IDVRConflict. Its identity is what gets
 * passed back in the options response to schedule this choice. Its showing list may be empty.
 */
public interface IDVRConflictChoice {

    /**************************************************************************
     * Add a showing to the conflict
     * 
     * @param showing Added showing
     **************************************************************************
     */
    public void addShowing(IShowingBase showing);
    
    /**************************************************************************
     * Returns the showings conflicting with this choice
     * 
     * @return List of showings conflicting with this choice (possibly none of
     * them)
     **************************************************************************
     */
    public List<IShowingBase> getShowings();
    
    /**************************************************************************
     * Returns the parent
     * 
     * @return Parent conflict holding this choice
     **************************************************************************
     */
    public IDVRConflict getConflict();
    
    /**************************************************************************
     * Returns the identity to pass to the options response to get scheduled
     * 
     * @return The identity to pass to the options response to get scheduled
     **************************************************************************
     */
    public String getIdentity();
}
