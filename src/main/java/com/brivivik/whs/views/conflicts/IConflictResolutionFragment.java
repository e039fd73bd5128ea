package com.brivivik.whs.views.conflicts;

/**
 * Lets the base conflict dialog inflate whatever layout the concrete fragment supplies.
 */
public interface IConflictResolutionFragment {

    /**
     * Return ID of the layout resource that represents the fragment.
     * 
     * @return ID of layout
     */
    public int getLayout();
}
