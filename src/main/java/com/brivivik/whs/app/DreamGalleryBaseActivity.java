/*
 * Hosts fragment screens in one content container and performs each add, replace, attach, detach,
 * hide and show as a single FragmentTransaction that is committed immediately. After a replace,
 * add, attach or show, it records the active tab in the shared preferences singleton, so onCreate
 * must have called setupInstance before any of these run. It also replaces the platform resources
 * with a MoxiResources instance built on first use, which onCreate relies on when it casts
 * getResources().
 */
package com.brivivik.whs.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.tabs.GuideTab;

public class DreamGalleryBaseActivity extends Activity implements IBaseActivity {

  /**
   * Every fragment operation here targets this one container id, and getContentFragment reads from
   * it.
   */
  private static final int CONTENT_FRAGMENT_ID = R.id.content_fragment;

  // Version of MoxiResources instantiated per activity object.
  private volatile MoxiResources _moxiResources;

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    // The application context is stored before the preferences singleton is built; getResources()
    // on the next line creates the MoxiResources instance on first call, which is why that cast
    // holds.
    BaseApplication.setAppContext(getApplicationContext());

    MoxiSharedPreferences.setupInstance( PreferenceManager.getDefaultSharedPreferences( this ), (MoxiResources) getResources(), getPackageName(), getPackageManager());
  }

  @Override
  public Fragment getContentFragment() {
    // Returns the fragment the manager finds for the container id, or null when none is there; a
    // transaction committed just before may not have run yet, because commit only schedules it.
    return getFragmentManager().findFragmentById(CONTENT_FRAGMENT_ID);
  }

  @Override
  public void replaceContentFragment( Fragment fragment ) {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.replace( CONTENT_FRAGMENT_ID, fragment );
    ft.commit();
    // The tab is recorded as soon as the transaction is scheduled, not after it executes.
    updateActiveTabCategory( fragment );
  }

  @Override
  public void addContentFragment( Fragment fragment, boolean addToBackstack ) {
    // The shorter overloads pass no hiding, animation ids of 0 and a null tag; an animation id of
    // 0 means no custom animation.
    addContentFragment( fragment, addToBackstack, false, 0, 0, 0, 0, null );
  }

  @Override
  public void addContentFragment(Fragment fragment, boolean addToBackstack, String tag) {
    addContentFragment( fragment, addToBackstack, false, 0, 0, 0, 0, tag );
  }

  @Override
  public void addContentFragment( Fragment fragment, boolean addToBackstack, boolean hideCurrent ) {
    addContentFragment( fragment, addToBackstack, hideCurrent, 0, 0, 0, 0, null );
  }

  @Override
  public void addContentFragment( Fragment fragment, boolean addToBackstack, int enterAnim, int exitAnim ) {
    addContentFragment( fragment, addToBackstack, false, enterAnim, exitAnim, 0, 0, null );
  }

  @Override
  public void addContentFragment( Fragment fragment, boolean addToBackstack,
                                  boolean hideCurrent,
                                  int enterAnim, int exitAnim,
                                  int popEnterAnim, int popExitAnim, String tag ) {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.setCustomAnimations( enterAnim, exitAnim,
                            popEnterAnim, popExitAnim );
    // Hiding instead of removing keeps the previous fragment and its state, so popping the back
    // stack entry can show it again; if the container holds no fragment, nothing is hidden.
    if ( hideCurrent ) {
      Fragment fragmentToHide = getContentFragment();
      if ( null != fragmentToHide ) {
        ft.hide( fragmentToHide );
      }
    }
    ft.add( CONTENT_FRAGMENT_ID, fragment, tag );
    if ( addToBackstack ) {
        // Precondition: a fragment pushed to the back stack must implement ITrackableView, or this
        // cast throws ClassCastException; its tracker identity becomes the name of the back stack
        // entry.
        ft.addToBackStack(((ITrackableView)fragment).getTrackerIdentity());
    }
    ft.commit();
    updateActiveTabCategory( fragment );
  }

  @Override
  public Fragment findFragment( String tag ) {
    return getFragmentManager().findFragmentByTag( tag );
  }

  @Override
  public void attachFragment( Fragment fragment ) {
    if ( fragment != null ) {
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.attach( fragment );
      ft.commit();
      updateActiveTabCategory( fragment );
    }
  }

  @Override
  public void detachFragment( Fragment fragment ) {
    // Null and already detached fragments are skipped, so no empty transaction is committed;
    // detaching leaves the recorded tab unchanged.
    if ( fragment != null && !fragment.isDetached() ) {
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.detach( fragment );
      ft.commit();
    }
  }

  @Override
  public void hideFragment( Fragment fragment ) {
    // The same guard applies to fragments that are already hidden; unlike showFragment, hiding
    // does not touch the active tab preference.
    if ( fragment != null && !fragment.isHidden() ) {
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.hide( fragment );
      ft.commit();
    }
  }

  @Override
  public void showFragment( Fragment fragment ) {
    if ( fragment != null ) {
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.show( fragment );
      ft.commit();
      updateActiveTabCategory( fragment );
    }
  }

  /**
   * Only a GuideTab changes the stored category; any other fragment leaves the previous
   * "active_tab" value in place instead of clearing it.
   */
  private void updateActiveTabCategory( Fragment fragment ) {
    String tabCategory = null;
    if ( fragment instanceof GuideTab) {
      tabCategory = "guide.tab";
    }

    if ( tabCategory != null ) {
      MoxiSharedPreferences.getInstance().putString( "active_tab", tabCategory );
    }
  }

  @Override
  public Resources getResources() {
    // The outer check avoids taking the lock on every call after the first; the inner check stops
    // a thread that waited on the lock from building a second instance.
    if (null == _moxiResources) {
      // Need to synchronize here to prevent two threads
      // from instantiating this variable...then still getting an NPE below.
      synchronized (this) {
        // Copy the assets, display metrics, and config from the superclass' resource object
        if (null == _moxiResources) {
          Resources super_resources = super.getResources();
          _moxiResources = new MoxiResources( super_resources.getAssets(),
                                              super_resources.getDisplayMetrics(),
                                              super_resources.getConfiguration(),
                                              this.getPackageName());
        }
      }
    }

    return _moxiResources;
  }

  protected void setupLayouMargins(LinearLayout layoutObject, int topMargin, int bottomMargin) {
    // Precondition: the layout's params must be ViewGroup.MarginLayoutParams or a subclass, or
    // this cast throws ClassCastException.
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutObject.getLayoutParams();
    // Converts dp to pixels with rounding to nearest: a margin of 7 at density 1.5 gives 7 × 1.5 +
    // 0.5 = 11, and the + 0.5 keeps 10.5 from truncating to 10.
    float scale = this.getResources().getDisplayMetrics().density;
    params.topMargin = (int) (topMargin * scale + 0.5f);
    params.bottomMargin = (int) (bottomMargin * scale + 0.5f);

      // Setting the params again is what requests a new layout; changing the fields alone does
      // not.
      layoutObject.setLayoutParams(params);
  }

  @Override
  public void popBackStack( boolean retainState ) {
    //Not implemented
  }

  @Override
  public void popAllBackStack() {
    //Not implemented
  }

  @Override
  public void addOptionsFragment( Fragment dialogFragment ) {
    //Not implemented
  }

  @Override
  public void replaceOptionsFragment( Fragment dialogFragment ) {
    //Not implemented
  }

  @Override
  public Fragment getOptionsFragment() {
    //Not implemented
    return null;
  }

  @Override
  public void addOverlayFragment( Fragment fragment, boolean animate, boolean disableContent, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim, boolean fullscreen) {
    //Not implemented
  }

  @Override
  public Fragment getOverlayFragment() {
    //Not implemented
    return null;
  }
}
