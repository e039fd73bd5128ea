/*
 * A single guide grid cell for one showing, holding its text, lock icon, recording flag and a
 * disabled overlay. onFinishInflate looks up the child views, so every setter needs the cell to
 * have been inflated from its layout first. The cell stores start and end offsets set by the
 * adapter and computes its duration from them. keepContentOnScreen shifts the inner container so
 * the text of a cell that starts left of the visible area stays in view, and resetContentPosition
 * undoes that shift.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.util.ColorImageHelper;

public class ShowingView extends FrameLayout
{
	/**
	 * Set once the container has been shifted, so resetContentPosition only scrolls when a shift
	 * was made.
	 */
	private boolean _contentScrolled;

	private View _containerLayout;

	private ImageView _lockImg;

	private int _position;

	private TextView _programTitleTv;

	private TextView _episodeTv;
	
	/**
	 * Millisecond offsets from the grid origin, as set in the adapter's bindView; getDuration
	 * returns their difference.
	 */
	private long _start;
	private long _end;

	private ImageView _dvrStateImg;

	private View _disabledView;


	public ShowingView(Context context)
	{
		super(context);
	}

	public ShowingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ShowingView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		_programTitleTv = (TextView) findViewById(R.id.ProgramTitleText);
		_episodeTv = (TextView) findViewById(R.id.EpisodeTitleText);
		_containerLayout = findViewById(R.id.ProgramContentLayout);
		_dvrStateImg = (ImageView) findViewById(R.id.ProgramDVRStateImage);
		_disabledView = findViewById(R.id.ProgramDisabledOverlay);
		_lockImg = (ImageView) findViewById(R.id.ProgramLock);
		// The lock drawable is colorized once, at inflation, not on each bind.
		ColorImageHelper.colorize(_lockImg.getDrawable(), true);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Acts only on a real change of state; the overlay is gone while enabled and visible while
		// disabled.
		if (enabled != isEnabled())
		{
			super.setEnabled(enabled);
			_disabledView.setVisibility(enabled ? View.GONE : View.VISIBLE);
		}
	}
	
	public int getPosition()
	{
		return _position;
	}

	public void setPosition(int position)
	{
		_position = position;
	}

	public void setProgramTitle(String title)
	{
		_programTitleTv.setText(title);
	}

	public void setEpisodeTitle(String episodeName)
	{
		// Null is treated as empty text, and empty text hides the episode line instead of leaving
		// a blank row.
		if (episodeName == null)
		{
			_episodeTv.setText("");
		}
		else
		{
			_episodeTv.setText(episodeName);
		}
		if (_episodeTv.getText().length() == 0)
		{
			_episodeTv.setVisibility(View.GONE);
		}
		else
		{
			_episodeTv.setVisibility(View.VISIBLE);
		}
	}

	public void keepContentOnScreen(int screenLeftSideStart)
	{
		// For screenLeftSideStart 500 and a cell left of 300, calculatedX is -200; scrolling by
		// -200 minus the current scroll moves the content 200 px right, to the screen's left edge.
		if (screenLeftSideStart > getLeft())
		{
			int calculatedX = getLeft() - screenLeftSideStart;
			int currentTranslationX = _containerLayout.getScrollX();
			_containerLayout.scrollBy(calculatedX - currentTranslationX, 0);
			_contentScrolled = true;
		}
	}

	public void resetContentPosition()
	{
		if (_contentScrolled)
		{
			_containerLayout.scrollTo(0 , 0);
			_contentScrolled = false;
		}
	}
	
	public long getDuration()
	{
		return _end - _start;
	}

	public long getStart()
	{
		return _start;
	}

	public void setStart(long start)
	{
		_start = start;
	}

	public long getEnd()
	{
		return _end;
	}

	public void setEnd(long end)
	{
		_end = end;
	}

	public void setRecordingStatus(IDVRRecording.DVRShowingStatus status, boolean isFlagged)
	{
		Drawable iconDrawable = null;
		// The icon is chosen only when isFlagged is true and the status is one of the four cases;
		// any other status leaves it null and the image is hidden.
		if(isFlagged)
			switch (status)
			{
				case DVRShowingStatusInProgress:
				{
					iconDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recording,
							R.color.recording_flag_recording);
					break;
				}
				case DVRShowingStatusFuture:
				{
					iconDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_scheduled,
							R.color.recording_flag_scheduled);
					break;
				}
				case DVRShowStatusForever:
				{
					iconDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_protected,
							R.color.recording_flag_protected);
					break;
				}
				case DVRShowingStatusComplete:
				{
					iconDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recorded,
							R.color.recording_flag_recorded);
					break;
				}
			}
		if (iconDrawable != null && isFlagged == true)
		{
			_dvrStateImg.setImageDrawable(iconDrawable);
			_dvrStateImg.setVisibility(View.VISIBLE);
		}
		else
		{
			_dvrStateImg.setVisibility(View.GONE);
		}
	}

	public void setLockStatus(boolean isLocked)
	{
		// Locking hides both text lines; unlocking shows the episode line only if it holds text,
		// leaving an empty line hidden.
		if(isLocked)
		{
			_lockImg.setVisibility(View.VISIBLE);
			_programTitleTv.setVisibility(View.GONE);
			_episodeTv.setVisibility(View.GONE);
		}
		else
		{
			_lockImg.setVisibility(View.GONE);
			_programTitleTv.setVisibility(View.VISIBLE);
			if (_episodeTv.getText().length() > 0)
			{			
				_episodeTv.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
