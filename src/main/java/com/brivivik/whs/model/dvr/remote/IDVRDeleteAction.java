/*
 * Adds no members to the recordings action contract; a distinct type for delete actions.
 */
package com.brivivik.whs.model.dvr.remote;

public interface IDVRDeleteAction extends IDVRRecordingsAction {
}
