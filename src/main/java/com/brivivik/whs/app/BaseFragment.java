package com.brivivik.whs.app;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.brivivik.whs.R;
import com.brivivik.whs.util.ColorImageHelper;

/**
 * Fragments must extend BaseFragment to get extended capabilities:
 * <ul>
 * <li>Access to content and overlay fragments.</li>
 * <li>Control the popBackStack() operation criteria and get notified when added or removed</li>
 * <li>Automatically send a local broadcast on creation</li>
 * </ul>
 */
public class BaseFragment extends Fragment implements IBaseFragment {

    public static final String ON_CREATE_BROADCAST = "OnCreateBroadcast";
    /**
     * True once an enter animator has taken over sending ON_CREATE_BROADCAST, so onResume does not
     * send it as well.
     */
    private boolean mAnimiationBroadcast = false;

    protected boolean _isShowingOptionsFragment = false;
    
	@Override
	public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
		Animator a = null;

		// whatever created with this call will notify via our OnCreate broadcast when done added above
		if (nextAnim != 0) {
			a = AnimatorInflater.loadAnimator(this.getActivity(), nextAnim);
			// add a listener to the animation, so we can do something when it's done executing.
			if (enter) {
				mAnimiationBroadcast = true;
				a.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {
						LocalBroadcastManager.getInstance(BaseFragment.this.getActivity()).sendBroadcast(new Intent(ON_CREATE_BROADCAST));
					}
				});
			}
		}
		return a;
	}

	/**
	 * The onCreateAnimator() call will not be called if there is not an animator configured. 
	 * This is tricky because we can't tell if 1) there is an animator configured
	 * 2) The animator completed 3) If there is no delay 4) if there is a delay
	 * So we use this onResume as a catchall and a fallback.  If the
	 * animator was executed, the animator completion method will send
	 * the broadcast.  If not, the onResume will send the broadcast.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Sent here only when no enter animator has taken over the broadcast.
		if (!mAnimiationBroadcast) {
			LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(new Intent(ON_CREATE_BROADCAST));
		}
		// Each resume allows a new options fragment to be added.
		_isShowingOptionsFragment = false;
	}
	
	
	@Override
	public FragmentManager getSupportFragmentManager() {
		// Returns the activity's platform FragmentManager, despite the method name.
		return ((BaseActivity)getActivity()).getFragmentManager();
	}

	@Override
	public void popBackStack(boolean immediate) {

		Activity a = getActivity();

		// The fragment may already be detached. The call is then skipped.
		if (a != null) {
			((BaseActivity)a).popBackStack(immediate);
		}

	}

	@Override
	public void popAllBackStack() {
		((BaseActivity)getActivity()).popAllBackStack();

	}

	@Override
	public Fragment getContentFragment() {
		return ((IBaseActivity)getActivity()).getContentFragment();
	}

	@Override
	public void replaceContentFragment(Fragment fragment) {
		((BaseActivity)getActivity()).replaceContentFragment(fragment);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToBackStack) {
		((BaseActivity)getActivity()).addContentFragment(fragment, addToBackStack);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToBackStack, boolean hideCurrent) {
		((BaseActivity)getActivity()).addContentFragment(fragment, addToBackStack, hideCurrent);		
	}

	@Override
	public void addContentFragment(Fragment newFragment, boolean addToBackStack, int enterAnim, int exitAnim) {
		((BaseActivity)getActivity()).addContentFragment(newFragment, addToBackStack, enterAnim, exitAnim);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToBackStack, boolean hideCurrent, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
		((BaseActivity)getActivity()).addContentFragment(fragment, addToBackStack, hideCurrent, enterAnim, exitAnim, popEnterAnim, popExitAnim, null);
	}

	@Override
	public Fragment getOverlayFragment() {
		if (getActivity() != null) {
			return ((BaseActivity)getActivity()).getOverlayFragment();
		}
		return null;
	}

	public void addOverlayFragment(Fragment fragment, boolean checkIfAllowed) {
		// Defaults are addToBackStack true, hideCurrent true, and slide animations: in from the right
		// and out to the left going forward, the reverse on pop.
		addOverlayFragment(fragment, true, true, 
				R.animator.slide_in_right, R.animator.slide_out_left, 
				R.animator.slide_in_left, R.animator.slide_out_right, 
				checkIfAllowed);
	}

	@Override
	public void addOverlayFragment(Fragment fragment, boolean addToBackStack, boolean hideCurrent,
			int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim, boolean checkIfAllowed) {
		((BaseActivity)getActivity()).addOverlayFragment(fragment, addToBackStack, hideCurrent, enterAnim, exitAnim, popEnterAnim, popExitAnim, checkIfAllowed);
	}

	
	public void addOptionsFragment(Fragment options) {
	    // On phones options are always added. Otherwise only one is added until
	    // setOptionsDialogDismissed or the next onResume clears the flag.
	    if(!_isShowingOptionsFragment || MoxiDefaults.defaults().isPhone()) {
    	    _isShowingOptionsFragment = true;
    		((BaseActivity)getActivity()).addOptionsFragment(options);
    	}
	}

	public void setOptionsDialogDismissed() {
	    _isShowingOptionsFragment = false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Items are shown or hidden before the superclass handles the menu.
		validationMenuItems(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	protected void validationMenuItems(Menu menu){
		
		MenuItem helpItem = menu.findItem(R.id.help);
		if(helpItem != null){
			// Help is shown only when a non-empty help URL exists.
			helpItem.setVisible(AlertHandler.getHelpUrl() == null || AlertHandler.getHelpUrl().isEmpty() ? false : true);
			updateMenuItemViews(helpItem);
		}

		MenuItem remoteItem = menu.findItem(R.id.remote);
		if(remoteItem != null){
			updateMenuItemViews(remoteItem);
			// Remote needs both the media player and the remote flags.
			remoteItem.setVisible(MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false)
					&& MoxiSharedPreferences.getInstance().getBoolean("mobile_remote_supported", false));
		}
		
		MenuItem searchItem = menu.findItem(R.id.search);
		if(searchItem != null){
			boolean isEpgSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false);
			boolean isDvrSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false);
			boolean isVodSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_supported_dev", false);
			// Search is shown if any of EPG, DVR or VOD is supported. The VOD key is the
			// development one.
			if(isEpgSupported || isDvrSupported || isVodSupported){
				updateMenuItemViews(searchItem);
				searchItem.setVisible(true);
			} else {
				searchItem.setVisible(false);
			}
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Tinting is applied again each time the menu is prepared.
		for (int i = 0; i < menu.size(); i++) {
			updateMenuItemViews(menu.getItem(i));
		}
	}
	
	private void updateMenuItemViews(MenuItem item) {
		// Only the remote and help icons are tinted.
		if (item.getItemId() == R.id.remote || item.getItemId() == R.id.help) {
			ColorImageHelper.colorize(item.getIcon(), 
			        BaseApplication.getAppContext().getResources().getColor(R.color.icon_not_selected));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.help) {
			AlertHandler.handleHelp(this.getView().getContext());
			
			return true;
		}
		else if (item.getItemId() == R.id.search ) {
			Intent i = new Intent(this.getActivity(), SearchActivity.class);
			startActivity(i);
			return true;
		}
		else if (item.getItemId() == R.id.remote ) {
			Intent i = new Intent(this.getActivity(), RemoteActivity.class);
			startActivity(i);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}



	/**
	 * Interface for fragment communication
	 * 
	 */
	public interface OnFragmentEventListener
	{
		/** Triggered when a fragment is added  */
		void onAddFragment(Fragment fragment);

		/** Triggered when a back-stack fragment is removed */
		void onRemoveFragment(boolean hasMore);
	}



}
