/*
 * Adds no members to the update contract; a distinct type for priority actions.
 */
package com.brivivik.whs.model.dvr.remote;

public interface IDVRPriorityAction extends IDVRUpdateAction {
}
