/*
 * Checks a proposed nickname for one device, then applies it locally and sends it on. The input is
 * trimmed and must be 1–30 characters, contain no "|", and not match another headed device's
 * nickname in the same account, ignoring case. A failure shows an alert keyed by the error, while
 * a valid change sets the nickname, logs a usage event and queues a "nickname.set" message with an
 * XML body.
 */
package com.brivivik.whs.util.preferences;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.util.StringFormatters;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.usage.UsageTracker;

import java.util.ArrayList;
import java.util.List;

public class MoxiNicknameEditor 
{
	private IMoxi _moxi;
	
	public MoxiNicknameEditor(IMoxi moxi)
	{
		_moxi = moxi;
	}
	
	public void setNickname(String nickname)
	{
		// With no device given at construction, the call does nothing.
		if (_moxi != null)
		{
			String errorText = null;
			// The argument must be non-null, since trim is called on it directly.
			nickname = nickname.trim();

			if ((nickname.length() < 1) || (nickname.length() > 30))
			{
				// For example, "" or a 31-character name shows alert_nickname_length if the device
				// already has a nickname; otherwise the input is dropped without any alert.
				if (_moxi.getNickname().length() != 0)
				{
					errorText = "alert_nickname_length";
				}
				else
				{
					// no nickname set yet: silently ignore the invalid one
					nickname = null;
				}
			}			
			else if ((nickname.length() > 0) && nickname.contains("|"))
			{
				// '|' is not allowed in a nickname
				errorText = "alert_nickname_characters";
			}
			// Iterates over a new ArrayList built from the account's headed devices.
			List<IMoxi> moxis = new ArrayList<IMoxi>(_moxi.getAccount().getHeadedMoxis());
			
			// Skips the uniqueness check when the trimmed name equals the current one exactly,
			// case included.
			if (errorText == null && nickname != null && !nickname.contentEquals(_moxi.getNickname()))
			{				
				// check if nickname already exists
				boolean exists = false;
				for (IMoxi moxi: moxis)
				{
					if (moxi == _moxi) continue;
					// This device is skipped, and "Den" matches an existing "den" on another
					// device, giving alert_nickname_unique.
					if (moxi.getNickname().equalsIgnoreCase(nickname))
					{
						exists = true;
						break;
					}
				}
				if (exists)
				{
					errorText = "alert_nickname_unique";
				}
			}
			
			if (errorText != null)
			{
				// errorText is the alert key passed to displayAlert; at most one error is reported
				// per call.
				MoxiSharedPreferences.displayAlert(errorText, null);
			}
			else if (nickname != null)
			{
				// we need to send a message to the moxi with the new nickname
				_moxi.setNickname(nickname);
				
				// log rename event
				{
					String activeTab = MoxiSharedPreferences.getInstance().getString("active_tab", null);
					UsageTracker.getSharedTracker().sendEventWithCategory(activeTab, "media.player.rename", null, null);
				}
						
				// The user-facing text uses the raw nickname, while the XML body uses
				// StringFormatters.xmlEncode on it.
				String message = String.format(BaseApplication.getAppContext().getString(R.string.message_set_nickname), nickname);
				String body = String.format("<nickname>%s</nickname>", StringFormatters.xmlEncode(nickname));
				// The device itself is cast to IURLResponseDelegate to receive the response, so it
				// must implement that interface.
				_moxi.getMessageQueue().message("nickname.set", "set", 1, body, (IURLResponseDelegate) _moxi, message, _moxi.getRetryPolicy(), true, false, false);
			}
		}
	}

}
