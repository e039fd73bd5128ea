/*
 * Marker type for space-conflict fragments; adds nothing to IConflictResolutionFragment.
 */
package com.brivivik.whs.views.conflicts;

public interface ISpaceConflictFragment extends IConflictResolutionFragment {
}
