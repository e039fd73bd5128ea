package com.brivivik.whs.views.conflicts;

/**
 * Lets callers replay conflict actions that have not yet been shown to the user.
 */
public interface IConflictResolverService {

    /**
     * Add conflict dialogs for existing conflict actions with "show" flag set
     * to false.
     */
    public void handleMissedConflicts();
}
