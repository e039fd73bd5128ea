/*
 * Builds an XML envelope once, at construction, from the receiver's from and to values, subject,
 * transaction id, version, agent values and body. The body may come from an IExternalAction's XML
 * and description. send validates and prepares the action, then posts the envelope as text/xml to
 * an explicit url or the account's messages URL. It wraps the post in a URLRequest carrying the
 * "remotecc_message_complete" name and a transaction_id pair, the values MessageManager's
 * completion handler reads. It then marks the message sent and not cancelable and starts the
 * request on the shared pool.
 */
package com.brivivik.whs.model.message;

import android.util.Log;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.util.URLRequestsExtensions;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLDataDelegate;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

import java.util.Locale;

public class RCCOutgoingMessage extends OutgoingMessage implements IRCCOutgoingMessage
{
	private static final String TAG = RCCOutgoingMessage.class.getSimpleName();

	private String _subject;
	private int _version;
	private Object _xml;
	private IExternalAction _action;
	private String _url;
	
	public RCCOutgoingMessage(String name, String subject, IMessageManager queue, int version, String body, IURLResponseDelegate delegate, String userDescription, IURLRetryPolicy retries)
	{
		this(name, subject, queue, version, null, body, delegate, userDescription, retries);
	}
	
	public RCCOutgoingMessage(String name, String subject, IMessageManager queue, int version, String url, String body, IURLResponseDelegate delegate, String userDescription, IURLRetryPolicy retries)
	{
		super(name, queue, body, delegate, userDescription, retries);
		_subject = subject;
		_version = version;
		_body = body;
		_url = url;
		_delegate = delegate;
		// The id attribute is the transaction id the superclass assigned, which lets a reply be
		// matched to this message. Locale.US keeps the %d digits ASCII on every device locale.
		_xml = String.format(Locale.US, "<message from='%s' to='%s' subject='%s' id='%s' version='%d' agent='%s' agent_type='%s'>%s</message>", 
				queue.getReceiver().getMessageFrom(),
				queue.getReceiver().getMessageTo(),
				subject,
				getTransactionID(),
				version,
				MoxiDefaults.defaults().UUID(),
				MoxiDefaults.defaults().getAgentId(),
				getBody());
	}
	
	public RCCOutgoingMessage(String name, String subject, IMessageManager queue, int version, IExternalAction action, IURLResponseDelegate delegate, IURLRetryPolicy retries)
	{
		// The action's XML becomes the body and its description the user description. _action is
		// set only after the envelope is built.
		this(name, subject, queue, version, action.getActionXML(), delegate, action.getDescription(), retries);
		_action = action;
	}
	
	public RCCOutgoingMessage(String name, String subject, IMessageManager queue, int version, String url, IExternalAction action, IURLResponseDelegate delegate, IURLRetryPolicy retries)
	{
		this(name, subject, queue, version, url, action.getActionXML(), delegate, action.getDescription(), retries);
		_action = action;
	}

	/**
	 * If any check fails, _sent stays false and MessageManager drops the message.
	 */
	public void send()
	{
		synchronized (this) 
		{
			boolean okToSend = getQueue() != null;
			
			if (okToSend)
			{
				if (getAction() != null)
				{
					// An invalid action blocks sending, and so does prepare returning false below.
					okToSend = !getAction().isInvalid();
				}
			}

			if (okToSend && _action != null)
			{
				okToSend = _action.prepare();
			}

			if (LogManager.isDebug())
			{
				Log.d(TAG, "Sending message: " + (okToSend ? "yes" : "no"));
			}
			
			if(okToSend)
			{
				
				URLRequest request;
				String requestUrl;
				IMoxiAccount account  = getQueue().getReceiver().getAccount();
				
				// an explicit url overrides the account's messages url
				if(_url!=null && _url.length()>0)
				{
					// The same suffix is added to either base, so "base" becomes
					// "base/1?nokeyvalidation=1".
					requestUrl = _url + "/1" + "?nokeyvalidation=1";
				}
				else
				{
					requestUrl = account.getEnvironment().getMessagesURL() + "/1" + "?nokeyvalidation=1";
				}
				
				HttpUriRequest httpRequest = URLRequestsExtensions.postDataTypeToURL(_xml, "text/xml", requestUrl);

				if (LogManager.isDebug())
				{
					Log.d(TAG,"xml ="+_xml);
				}
				
				account.addAuthentication(httpRequest, false);

				// The request name has the form "name : transactionID".
				request = new URLRequest(
						String.format("%s : %s", getName(), getTransactionID()),
						httpRequest, 
						"remotecc_message_complete", 
						new BasicNameValuePair("transaction_id", _transactionID),
						new URLDataDelegate(_delegate, null),
						_retries);

				request.setDescription(_userDescription);
				// A conflict retry policy kept separate from the _retries passed in.
				request.setConflictRetryPolicy(new URLRetryPolicy(20, 0, 10, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear));

				// These flags are set before the request starts, so the manager already sees this
				// message as in flight.
				setSent(true);
				setCancelable(false);
				setRequest(request);

				s_threadExecutor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						// The request is read under the message's lock and started outside it, since
						// its reply handlers take the message manager's lock.
						IURLRequest toStart;
						synchronized (RCCOutgoingMessage.this)
						{
							/* make sure we weren't canceled at the last minute */
							toStart = _request;
						}
						if(toStart != null)
							toStart.start();
					}
				});

			}
		}
	}

	public String getGroup()
	{
		return _action.getActionGroup();
	}

	public String getSubject()
	{
		return _subject;
	}

	public int getVersion()
	{
		return _version;
	}
	
	public Object getXml()
	{
		return _xml;
	}
	
	public IExternalAction getAction()
	{
		return this._action;
	}
}
