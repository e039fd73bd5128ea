/*
 * Base for queued messages, holding the name, body, delegate, retry policy and a transaction id
 * taken from MessageManager.nextTransactionID. MessageManager reads the sent and cancelable flags
 * kept here. Subclasses implement send, which sets _request. cancel and suspend give that request
 * to a shared cached thread pool to be cancelled off the caller's thread, and the object's own
 * monitor guards the _request field.
 */
package com.brivivik.whs.model.message;

import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OutgoingMessage implements IOutgoingMessage
{
	protected IMessageManager _queue;
	protected IURLRequest _request;
	protected String _name;
	/**
	 * One pool shared by all messages. It cancels requests here and starts them in
	 * RCCOutgoingMessage.
	 */
	protected static ExecutorService s_threadExecutor = Executors.newCachedThreadPool(); 
	protected IURLResponseDelegate _delegate;
	/**
	 * While true, MessageManager treats this message as in flight and sends nothing else.
	 */
	protected boolean _sent;
	protected boolean _cancelable;
	protected boolean _ignoreErrors;
	protected String _transactionID;
	protected String _userDescription;
	protected boolean _cancelOnHalt;
	String _body;
	IURLRetryPolicy _retries;

	public OutgoingMessage(String name, IMessageManager queue, String body, IURLResponseDelegate delegate, String userDescription,
			IURLRetryPolicy retries)
	{
		// Assigned once per instance, so a suspended message keeps its id when it is sent again.
		_transactionID = MessageManager.nextTransactionID();
		_name = name;
		_body = body;
		_cancelable = true;
		_retries = retries;
		_delegate = delegate;
		_queue = queue;
		_userDescription = userDescription;
	}
	
	/**
	 * The base version never sets _sent, so MessageManager.sendNextMessage drops a base instance
	 * right after calling it.
	 */
	public void send()
	{
		// subclass responsibility
	}

	/**
	 * Leaves _sent unchanged, and does nothing when no request has been set.
	 */
	public void cancel()
	{
		synchronized (this)
		{
			if(_request != null)
			{
				final IURLRequest request = _request;
				s_threadExecutor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						// the captured request is cancelled outside the lock; the field is cleared only if
						// no new request has replaced it
						request.cancel();
						synchronized (OutgoingMessage.this)
						{
							if(_request == request)
							{
								_request = null;
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Acts only on a sent message. Clearing _sent lets sendNextMessage send it again.
	 */
	public void suspend()
	{
		synchronized (this)
		{
			if(_sent)
			{
				_sent = false;

				if(_request != null)
				{
					final IURLRequest request = _request;
					s_threadExecutor.execute(new Runnable()
					{
						@Override
						public void run()
						{
							// the captured request is cancelled outside the lock; the field is cleared only if
							// no new request has replaced it
							request.cancel();
							synchronized (OutgoingMessage.this)
							{
								if(_request == request)
								{
									_request = null;
								}
							}
						}
					});
				}
			}
		}		
	}

	/**
	 * A sent message is never cancelable: with _cancelable true and _sent true, this returns
	 * false.
	 */
	@Override
	public boolean isCancelable()
	{
		return _cancelable && !_sent;
	}

	@Override
	public IMessageManager getQueue()
	{
		return _queue;
	}

	@Override
	public String getTransactionID()
	{
		return _transactionID;
	}
	
	@Override
	public IURLRequest getRequest()
	{
		return _request;
	}

	@Override
	public synchronized void setRequest(IURLRequest request)
	{
		_request = request;
	}

	@Override
	public IURLResponseDelegate getDelegate()
	{
		return _delegate;
	}

	protected void setDelegate(IURLResponseDelegate delegate)
	{
		_delegate = delegate;
	}
	
	@Override
	public void setSent(boolean sent)
	{
		_sent = sent;
	}
	
	@Override
	public boolean wasSent()
	{
		return _sent;
	}
	
	@Override
	public String getUserDescription()
	{
		return _userDescription;
	}
	
	@Override
	public void setCancelable(boolean c)
	{
		_cancelable = c;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setName(String _name) {
		this._name = _name;
	}

	@Override
	public boolean isIgnoreErrors() {
		return _ignoreErrors;
	}

	@Override
	public void setIgnoreErrors(boolean _ignoreErrors) {
		this._ignoreErrors = _ignoreErrors;
	}

	@Override
	public boolean isCancelOnHalt() {
		return _cancelOnHalt;
	}

	@Override
	public void setCancelOnHalt(boolean _cancelOnHalt) {
		this._cancelOnHalt = _cancelOnHalt;
	}

	@Override
	public String getBody() {
		return _body;
	}

	@Override
	public String getGroup()
	{
		return null;
	}
}
