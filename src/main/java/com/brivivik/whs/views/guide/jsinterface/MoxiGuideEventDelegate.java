/*
 * Reacts only to showing presses, opening a showing details overlay, after a parental-control PIN
 * entry when one is needed. Every other notification, as well as setup and setHandler, does
 * nothing.
 */
package com.brivivik.whs.views.guide.jsinterface;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;

/**
 * The default guide event delegate
 *
 */
public class MoxiGuideEventDelegate implements IGuideEventDelegate 
{
	@Override
	public void epgSQLiteLoaded(String filePath, Exception ex) 
	{ 
	}

	@Override
	public boolean showingPressed(final View iconView, final int scheduleId, boolean needsPin)
	{
		if (needsPin)
		{
			// Details open only if the PIN entry succeeds; a failed entry leaves the screen
			// unchanged.
			ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener()
			{
				@Override
				public void onPINEntryResult(boolean pinSuccessful)
				{
					if(pinSuccessful)
					{
						showingDetails(iconView, scheduleId);
					}
				}
			});
		}
		else
		{
			showingDetails(iconView, scheduleId);
		}
		// False is returned on both paths, before any PIN result is known, unlike
		// GuideEventDelegate, which returns true.
		return false;
	}

	private void showingDetails(View iconView, int scheduleId)
	{
		// The icon's context is cast to BaseActivity, so the pressed view must live in one. The
		// overlay is built for the given schedule id.
		ShowingDetailsOverlay showingDetails = ShowingDetailsOverlay.newShowingInstance(scheduleId);
		((BaseActivity)iconView.getContext()).addOverlayFragment(showingDetails,true,false, R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right,true);
	}

	@Override
	public void guideStartDate(long unixDate) { }

	@Override
	public void guideEndDate(long unixDate) { }

	@Override
	public void guideCurrentDate(long unixDate) 
	{
	}

	@Override
	public void currentDateUpdated(long unixDate) 
	{
	}

	@Override
	public void favoriteChannelAdded(int channelIndex) 
	{
	}

	@Override
	public void favoriteChannelRemoved(int channelIndex) 
	{
	}

	@Override
	public void hiddenChannelAdded(int channelIndex) { }

	@Override
	public void hiddenChannelRemoved(int channelIndex) { }

	@Override
	public void setup(Activity activity, WebView webView) { }

	@Override
	public void setHandler(String handler) { }
	
}
