/*
 * Adds no members to the recordings action contract; a distinct type for cancel actions.
 */
package com.brivivik.whs.model.dvr.remote;

public interface IDVRCancelAction extends IDVRRecordingsAction {
}
