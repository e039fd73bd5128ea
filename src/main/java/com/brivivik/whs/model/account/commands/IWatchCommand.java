/*
 * Contract for starting a watch with untyped parameters and for checking watch-play support.
 */
package com.brivivik.whs.model.account.commands;

public interface IWatchCommand {
	boolean canSendWatchPlay();
	void watch(Object params);
    boolean supportsProxiedWatchPlay();
}
