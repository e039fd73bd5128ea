/*
 * Supplies the from and to values, the account and the owning message queue, plus a callback for
 * queue state changes.
 */
package com.brivivik.whs.model.message;

import com.brivivik.whs.model.account.IMoxiAccount;

public interface IMessageReceiver {

	public String getMessageFrom();
	public String getMessageTo();
	
	public IMessageManager getMessageQueue();
	public void messageQueueStateChanged();
	public IMoxiAccount getAccount();
}
