/*
 * Options dialog with two panels: a main panel filled from the subclass's getLayout(), and a
 * sub-panel list shown when a view tagged with an adapter is clicked. On tablets the panels swap
 * in place with slide animations and a back button. On phones the sub list opens as a separate
 * OptionsListOverlay fragment, the action bar gets a custom back and title view, and going back
 * pops the activity back stack. Picks in the sub list first return to the main panel and are then
 * forwarded to the listener passed to setOnItemClickListener.
 */
package com.brivivik.whs.views.overlays;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.OverlayActivity;
import com.brivivik.whs.views.overlays.options.OptionsListOverlay;

/**
 * Base class for displaying the options header were the header has a title and a back button to navigate backwards
 * One could derive from the class to build custom main panels
 *
 */
public abstract class BaseOptionsOverlay extends DialogFragment implements IBaseOptionsOverlay, View.OnClickListener, AdapterView.OnItemClickListener
{
	private TextView 				_titleTextView;
	private TextView 				_backButton;
	private View					_mainPanel;
	private ViewStub 				_mainPanelStub;
	private View					_subPanel;
	private ListView				_subPanelListView;
	/**
	 * onClick records the opened list's selected position here under options_list_selected_pos.
	 */
	private MoxiSharedPreferences	_pref							= MoxiSharedPreferences.getInstance();
	/**
	 * Milliseconds used by every slide and fade built below.
	 */
	private static final int 		ANIMATION_DURATION 				= 300;
	/**
	 * Receives sub-panel item clicks after the delay in onItemClick.
	 */
	private AdapterView.OnItemClickListener 	_itemClickListener;
	
	//This method is called when the layout is created
	//Do not override this method! Overlay is ready for use after this method is called
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The ViewStub is replaced by the subclass layout here, so getLayout() must already return
		// a valid layout when the view is created. On phones the fragment is retained and the
		// action bar is rebuilt, and the title is set last, once the header views are found.
		View root = inflater.inflate(R.layout.options_base, container, false);
		
		_titleTextView = (TextView) root.findViewById(R.id.options_fragment_title_tv);
		_backButton = (TextView) root.findViewById(R.id.options_fragment_back_btn);
		// The listener is attached only if the layout provides the back button.
		if(_backButton != null)
			_backButton.setOnClickListener(this);
		_mainPanel = root.findViewById(R.id.options_main_panel);
		_mainPanelStub = (ViewStub) root.findViewById(R.id.options_main_panel_stub);
		_mainPanelStub.setLayoutResource(getLayout());
		_mainPanelStub.inflate();
		_subPanel = root.findViewById(R.id.options_sub_panel);
		_subPanelListView = (ListView) root.findViewById(R.id.options_sub_panel_listview);

		if(MoxiDefaults.defaults().isPhone()){
			setRetainInstance(true);

			setupPhoneActionBar();
		}

		setTitle(getOverlayTitle());
		
		return root;
	}

	/**
	 * Replaces the action bar content with a custom view whose back label returns to the main
	 * panel and whose title shows getOverlayTitle(); it also hides the home icon and paints the
	 * bar in the options header colour.
	 */
	private void setupPhoneActionBar() {
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		getActivity().getActionBar().setBackgroundDrawable(
				new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(R.color.options_overlay_header_color)));

		//setting custom action bar layout
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View customView = inflater.inflate(R.layout.custom_action_bar_layout, null);
		((TextView)customView.findViewById(R.id.overlay_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				transitionToMainPanel();
			}
		});

		((TextView)customView.findViewById(R.id.overlay_title)).setText(getOverlayTitle());
		getActivity().getActionBar().setCustomView(customView);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Anchors the dialog to the top-right corner and stops it dimming the activity behind it.
		wlp.gravity = Gravity.TOP|Gravity.RIGHT;
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// place the dialog below the action bar
		wlp.y += getActivity().getActionBar().getHeight();
		window.setAttributes(wlp);
		// requestFeature has to run before the window receives its content, so it is done here
		// before the dialog is shown.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	
	/**
	 * Sets the title that is displayed in the header of the widget
	 */
	@Override
	public  void setTitle(String title) {
		// Without a header TextView the argument is ignored, and the action bar shows the fixed
		// back-button string instead.
		if(_titleTextView != null) {
			_titleTextView.setText(title);
		} else {
			getActivity().getActionBar().setTitle(getResources().getString(R.string.showing_overlay_back_button));
		}
	}
	
	/**
	 * Call to properly dismiss the options overlay
	 */
	@Override
	public void dismissOptions()
	{
		// Phones host the overlay in the back stack, so dismissing pops one entry, while
		// dismissAll pops the whole stack; tablets just close the dialog.
		if (MoxiDefaults.defaults().isPhone())
			((BaseActivity)getActivity()).popBackStack(true);
		else
			this.dismiss();
	}
	
	public void dismissAll()
	{
		if (MoxiDefaults.defaults().isPhone())
			((BaseActivity)getActivity()).popAllBackStack();
		else
			this.dismiss();
	}
	
	/**
	 * Set On Item Click behavior 
	 * @param clickListener - The OnItemClickListener
	 */
	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener)
	{
		_itemClickListener = clickListener;
	}
	
	@Override
	public void onClick(View v) 
	{
		// Back returns to the main panel. Any other click opens the sub panel only if the view
		// carries a BaseAdapter tag; such views must also carry an Integer position tag, and may
		// carry a title and an Integer selection-mode tag, which defaults to CHOICE_MODE_NONE.
		if (v.getId() == R.id.options_fragment_back_btn)
		{
			transitionToMainPanel();
		}
		else
		{
			Object tag = v.getTag(R.id.options_adapter_tag);
			if (tag != null && (tag instanceof BaseAdapter))
			{
				int pos = 0;
				pos = (Integer) v.getTag(R.id.options_list_selected_pos_tag);

				_subPanelListView.setAdapter((BaseAdapter) tag);
				_subPanelListView.setOnItemClickListener(this);
				_subPanelListView.setItemChecked(pos, true);
				_pref.putInt("options_list_selected_pos", pos);			
				String optionTitle = (String) v.getTag(R.id.options_title_tag);
				
				Object selectionModeTag = v.getTag(R.id.options_list_selected_mode_tag);
				int selectionMode = AbsListView.CHOICE_MODE_NONE;
				if(selectionModeTag != null && (selectionModeTag instanceof Integer))
					selectionMode = (Integer) selectionModeTag;

				transitionToSubPanel(optionTitle, (BaseAdapter) tag, pos, selectionMode);
			}
		}
	}

	/**
	 * Slides back first and delivers the click 500 ms later, which outlasts the 300 ms panel
	 * animation; the listener gets the original parent, view, position and id.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		transitionToMainPanel();

		Handler handler = new Handler();

		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				if (BaseOptionsOverlay.this._itemClickListener != null) {
					BaseOptionsOverlay.this._itemClickListener.onItemClick(parent, view, position, id);
				}
			}
		},500);
	}
	
	/**
	 * Phones push a separate list fragment with this overlay as its click listener. Tablets slide
	 * the main panel out to the left and the sub panel in from the right within the same dialog,
	 * then show the back button.
	 */
	private void transitionToSubPanel(String overlayTitle, BaseAdapter adapter, int listPos, final int selectionMode)
	{
		if(MoxiDefaults.defaults().isPhone()){
			OptionsListOverlay overlay = OptionsListOverlay.newInstance();
			overlay.setAdapter(adapter);
			overlay.setOnItemClickListener(this);
			overlay.setInitialPosition(listPos);
			overlay.setSelectionMode(selectionMode);
			if(overlayTitle !=null)
				overlay.setTitleValue(overlayTitle);

            ((OverlayActivity)getActivity()).replaceOptionsFragment(overlay);

		}else{

			if(overlayTitle!=null) {
				setTitle(overlayTitle);
			}
			_mainPanel.startAnimation(outToLeftAnimation());
			_mainPanel.setVisibility(View.GONE);
			_subPanel.startAnimation(inFromRightAnimation());
			_subPanel.setVisibility(View.VISIBLE);

			_titleTextView.setAnimation(inFromRightAnimation());
			_backButton.startAnimation(fadeInAnimation());
			_backButton.setVisibility(View.VISIBLE);

			updateToSelectionMode(selectionMode, listPos);
		}
	}
	
	/**
	 * Marks the starting selection. NONE and unknown modes check only listPos. SINGLE checks row 0
	 * when listPos is 0; otherwise it switches to multiple choice and checks rows 1 through
	 * listPos, e.g. listPos 3 checks rows 1, 2 and 3. MULTIPLE checks row 0 when listPos is 0;
	 * otherwise it checks from listPos to the end, e.g. listPos 2 of 5 rows checks rows 2, 3 and
	 * 4.
	 */
	private void updateToSelectionMode(
		int selectionMode, int listPos)
	{
		switch (selectionMode)
		{
			case AbsListView.CHOICE_MODE_NONE:
			default:
				_subPanelListView.setItemChecked(listPos, true);
				break;
			case AbsListView.CHOICE_MODE_SINGLE:
				if (listPos == 0)
				{
					_subPanelListView.setItemChecked(listPos, true);
				}
				else
				{
					_subPanelListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
					for (int i = 1; i <= listPos; i++)
					{
						_subPanelListView.setItemChecked(i, true);	
					}
				}
				break;
			case AbsListView.CHOICE_MODE_MULTIPLE:
				if (listPos == 0)
				{
					_subPanelListView.setItemChecked(listPos, true);
				}
				else
				{
					_subPanelListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
					for (int i = listPos; i < _subPanelListView.getCount(); i++)
					{
						_subPanelListView.setItemChecked(i, true);						
					}
				}
				break;
		}
	}
	
	/**
	 * Reverses the tablet sub-panel slide and resets the title. On phones it also pops the
	 * sub-list fragment from the back stack; on tablets it fades the back button out.
	 */
	private void transitionToMainPanel()
	{
		_subPanel.startAnimation(outToRightAnimation());
		_subPanel.setVisibility(View.GONE);
		_mainPanel.startAnimation(inFromLeftAnimation());
		_mainPanel.setVisibility(View.VISIBLE);

		setTitle(getOverlayTitle());
		if(MoxiDefaults.defaults().isPhone()){
			((OverlayActivity)getActivity()).popBackStack(true);
		}else {
			_titleTextView.setAnimation(inFromLeftAnimation());
			_backButton.startAnimation(fadeOutAnimation());
			_backButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Translate values are fractions of the parent's width, so 1.0 starts one full parent width to
	 * the right and slides to the resting position; the next three helpers mirror this for the
	 * other directions.
	 */
	private static Animation inFromRightAnimation() 
	{
		   Animation inFromRight = new TranslateAnimation(
		      Animation.RELATIVE_TO_PARENT,  1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
		   );
		   inFromRight.setDuration(ANIMATION_DURATION);
		   inFromRight.setInterpolator(new AccelerateInterpolator());
		   return inFromRight;
	}
	
	private static Animation outToLeftAnimation() 
	{
		   Animation outtoLeft = new TranslateAnimation(
		      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
		      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
		   );
		   outtoLeft.setDuration(ANIMATION_DURATION);
		   outtoLeft.setInterpolator(new AccelerateInterpolator());
		   return outtoLeft;
	}
	
	private static Animation inFromLeftAnimation() 
	{
		   Animation inFromLeft = new TranslateAnimation(
		      Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		      Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		   );
		   inFromLeft.setDuration(ANIMATION_DURATION);
		   inFromLeft.setInterpolator(new AccelerateInterpolator());
		   return inFromLeft;
	}
	
	private static Animation outToRightAnimation() 
	{
		   Animation outtoRight = new TranslateAnimation(
		      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
		      Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		   );
		   outtoRight.setDuration(ANIMATION_DURATION);
		   outtoRight.setInterpolator(new AccelerateInterpolator());
		   return outtoRight;
	}
	
	/**
	 * The fade-in decelerates while the fade-out accelerates; both last ANIMATION_DURATION.
	 */
	private static Animation fadeInAnimation()
	{
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(ANIMATION_DURATION);
		return fadeIn;
	}
	
	private static Animation fadeOutAnimation()
	{
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(ANIMATION_DURATION);
		return fadeOut;
	}

	@Override
	public void onDismiss(final DialogInterface dialog)
	{
		// The activity is reached only while the fragment is still added; the content fragment is
		// then told that its options dialog has closed.
		if (isAdded()) {
			Fragment fragment = ((BaseActivity)getActivity()).getContentFragment();
			if(fragment != null && fragment instanceof BaseFragment) {
				((BaseFragment)fragment).setOptionsDialogDismissed();
			}
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onHiddenChanged(final boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// On phones the custom action bar is reinstalled on every visibility change, and the title
		// is refreshed whenever the overlay becomes visible again.
		if(MoxiDefaults.defaults().isPhone())
			setupPhoneActionBar();
		if (!hidden)
			setTitle(getOverlayTitle());
	}

	/**
	 * Subclasses provide the header title and the layout that replaces the main-panel stub.
	 */
	public abstract String getOverlayTitle();
	public abstract int getLayout();
	
}
