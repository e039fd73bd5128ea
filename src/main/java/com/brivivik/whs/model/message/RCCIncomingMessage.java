/*
 * Wraps a raw XML reply to an RCCOutgoingMessage. It decodes the bytes as UTF-8, checks that the
 * outgoing message leads to a receiver, and parses now or later. Parsing uses android.sax with a
 * start listener on the root "message" element. That listener reads the ID, subject and
 * responsestatus attributes and lets the outgoing action judge the response. It also checks the
 * account and attaches AccountDelegate or RecordDelegate for the "state" and "conflict" subjects.
 * Problems are recorded in _parserError, or in _cancelled when parsing throws, instead of being
 * thrown to the caller.
 */
package com.brivivik.whs.model.message;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.util.logging.LogManager;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;

public class RCCIncomingMessage implements IRCCIncomingMessage
{

	private static final String TAG = RCCIncomingMessage.class.getSimpleName();
	private String _transactionID;
	private IMoxiError _parserError;
	private String _subject;
	private int _version;
	private Object _xml;
	private String _xmlString;
	private IRCCOutgoingMessage _outgoingMessage;
	private String _body;
	private IMessageReceiver _receiver;
	private boolean _cancelled;
	private SimpleDateFormat _dateFormatter;
	private String _status;
	
	public RCCIncomingMessage(byte[] msgData, IRCCOutgoingMessage outgoingMessage, boolean parseNow)
	{
		String msgString = null;
		
		try
		{
			// On UnsupportedEncodingException, error -1 is recorded and the later setup, including
			// parsing, is skipped.
			msgString = new String(msgData, "UTF8");
			
			if (LogManager.isDebug())
			{
				Log.d(TAG, msgString);
			}
		}
		catch(UnsupportedEncodingException e)
		{
			_parserError = new MoxiError(-1, "Could not decode xml");
		}

		// With no outgoing message, queue or receiver, error 1 is recorded and every other field
		// stays null.
		if(_parserError == null && 
				(outgoingMessage == null || 
				outgoingMessage.getQueue() == null || 
				outgoingMessage.getQueue().getReceiver() == null))
		{
			_parserError = new MoxiError(1, "");
		}
		
		if(_parserError == null)
		{
			_xml = msgData;
			_xmlString = msgString;
			_outgoingMessage = outgoingMessage;

			_receiver = _outgoingMessage.getQueue().getReceiver();
			
			if (_receiver == null)
			{
				Log.e(TAG, "Receiver is null");
			}

			// With parseNow false, the caller must call parse() itself.
			if(parseNow)
				parse();
		}
	}

	@Override
	public void parse()
	{
		try
		{
			// The listener must be set before Xml.parse runs, because the root's start event fires
			// during that call.
			final RootElement message = new RootElement("message");

			message.setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes attrs)
				{
					startMessage(attrs, message);
				}
			});						
			
			if (_receiver != null)
			{
				long start = System.currentTimeMillis();

				// The listeners, and any delegates they attach, run synchronously inside this
				// call.
				Xml.parse(_xmlString, new ContentHandlerMonitor(message.getContentHandler(), _receiver.getMessageQueue()));

				if(LogManager.isDebug())
				{
					long end = System.currentTimeMillis();
					// Elapsed milliseconds divided by 1000 gives seconds, so 250 ms logs 0.250000.
					Log.d(TAG, String.format("total time to parse : %f", ((double)(end - start))/1000));
				}
			}
			else
			{
				Log.e(TAG, "Failed to parse (no receiver)");
			}
		}
		catch (Exception e)
		{
			// _parserError is left as it was. Callers must check isCancelled separately.
			_cancelled = true;

			Log.w(TAG, "Failed to parse (Cancelled)");
		}
	}

	/**
	 * Runs from the root's start event. The constructor has already ensured the outgoing message,
	 * queue and receiver exist.
	 */
	private void startMessage(Attributes attrs, Element root)
	{
		_transactionID = attrs.getValue("ID");
		_subject = attrs.getValue("subject");
		_status = attrs.getValue("responsestatus");

		//evaluate response status
		if(_outgoingMessage != null && _outgoingMessage.getAction() != null)
		{
			// The action's verdict is checked first, and any error it returns skips the account
			// and subject handling below.
			MoxiError error = _outgoingMessage.getAction().evaluateResponse(this);

			if(error != null)
			{
				_parserError = error;
			}
		}

		if (_parserError != null) 
		{
			return;
		}

		//message account must match our account
		if (!((_outgoingMessage.getQueue().getReceiver().getAccount() == MoxiAccount.activeAccount()) || 
				(_outgoingMessage.getQueue().getReceiver().getAccount() == MoxiAccount.pendingAccount())))
		{
			_parserError = new MoxiError(MoxiError.ERROR_ACCOUNT_INVALID, "Invalid account");
		}
		else if (_subject.equalsIgnoreCase("state"))
		{
			new AccountDelegate(root, getReceiver().getAccount(), DVRManager.getInstance());
		}
		else if (_subject.equalsIgnoreCase("conflict"))
		{
			// If the action is not an IDVRScheduleAction, the cast throws, and parse likewise
			// marks the message cancelled.
			new RecordDelegate(root, (IDVRScheduleAction)_outgoingMessage.getAction());
		}
	}
	
	public SimpleDateFormat getDateFormatter()
	{
		return _dateFormatter;
	}

	public String getStatus()
	{
		return _status;
	}
	
	public IMoxiError getParserError()
	{
		return _parserError;
	}

	public boolean isCancelled()
	{
		return _cancelled;
	}

	public void setParserError(IMoxiError parserError)
	{
		_parserError = parserError;
	}
	
	public IRCCOutgoingMessage getOutgoingMessage()
	{
		return _outgoingMessage;
	}

	public String getXmlString()
	{
		return _xmlString;
	}

	public Object getXml()
	{
		return _xml;
	}

	public String getTransactionID()
	{
		return _transactionID;
	}

	public String getSubject()
	{
		return _subject;
	}

	public int getVersion()
	{
		return _version;
	}

	public String getBody()
	{
		return _body;
	}
	
	public IMessageReceiver getReceiver()
	{
		return _receiver;
	}
}
