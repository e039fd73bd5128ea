/*
 * Lets a fragment use its host's fragment operations by casting getActivity() to
 * DreamGalleryBaseActivity and forwarding each call, so the fragment must only be attached to that
 * activity or a subclass of it. Only popBackStack and getOverlayFragment check for a missing
 * activity; the other forwarding methods throw NullPointerException if called while the fragment
 * is detached.
 */
package com.brivivik.whs.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

public class DreamGalleryBaseFragment extends Fragment implements IBaseFragment{

  @Override
  public FragmentManager getSupportFragmentManager() {
    // Returns the platform FragmentManager of the host, not a support-library one, whatever the
    // method name suggests.
    return ( (DreamGalleryBaseActivity) getActivity() ).getFragmentManager();
  }

  @Override
  public void popBackStack( boolean animate ) {
    Activity activity = getActivity();
    // While detached there is no host, so the call is dropped instead of failing.
    if( activity != null) {
      ( (DreamGalleryBaseActivity) activity ).popBackStack(animate);
    }
  }

  @Override
  public void popAllBackStack() {
    ( (DreamGalleryBaseActivity) getActivity() ).popAllBackStack();
  }

  @Override
  public Fragment getContentFragment() {
    return ( (DreamGalleryBaseActivity) getActivity() ).getContentFragment();
  }

  @Override
  public void replaceContentFragment( Fragment fragment ) {
    ( (DreamGalleryBaseActivity) getActivity() ).replaceContentFragment( fragment );
  }

  /**
   * The animate argument lands in the activity's addToBackstack position, so it decides whether a
   * back stack entry is pushed, and when it is true the fragment must implement ITrackableView.
   */
  @Override
  public void addContentFragment( Fragment fragment, boolean animate ) {
    ( (DreamGalleryBaseActivity) getActivity() ).addContentFragment( fragment, animate );
  }

  /**
   * disableContent fills the activity's hideCurrent position, so passing true hides the current
   * content fragment beneath the new one.
   */
  @Override
  public void addContentFragment( Fragment fragment, boolean animate, boolean disableContent ) {
    ( (DreamGalleryBaseActivity) getActivity() ).addContentFragment( fragment, animate, disableContent );
  }

  @Override
  public void addContentFragment( Fragment fragment, boolean animate, int enterAnim, int exitAnim ) {
    ( (DreamGalleryBaseActivity) getActivity() ).addContentFragment( fragment, animate, enterAnim, exitAnim );
  }

  /**
   * Passes a null tag, so a fragment added this way can be found by container id but not through
   * findFragment.
   */
  @Override
  public void addContentFragment( Fragment fragment, boolean animate, boolean disableContent, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim ) {
    ( (DreamGalleryBaseActivity) getActivity() ).addContentFragment( fragment, animate, disableContent, enterAnim, exitAnim, popEnterAnim, popExitAnim, null );
  }

  public void addOptionsFragment( Fragment fragment ) {
    //Not implemented
  }

  public void setOptionsDialogDismissed() {
    //Not implemented
  }

  @Override
  public Fragment getOverlayFragment() {
    if ( null != getActivity() ) {
      return ( (DreamGalleryBaseActivity) getActivity() ).getOverlayFragment();
    }
    else {
      // Returns null while detached instead of casting a missing activity.
      return null;
    }
  }

  @Override
  public void addOverlayFragment( Fragment fragment, boolean animate, boolean disableContent, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim, boolean fullscreen) {
    ( (DreamGalleryBaseActivity) getActivity() ).addOverlayFragment( fragment, animate, disableContent, enterAnim, exitAnim, popEnterAnim, popExitAnim, fullscreen);
  }
}
