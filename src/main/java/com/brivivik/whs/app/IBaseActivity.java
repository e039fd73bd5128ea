/*
 * Declares the fragment navigation an activity offers its fragments: one main content container
 * with add, replace, lookup and visibility calls, plus options and overlay slots and back stack
 * popping.
 */
package com.brivivik.whs.app;

import android.app.Fragment;

public interface IBaseActivity {

  /** Returns the current content fragment, if one has been set */
  public Fragment getContentFragment();

  public void replaceContentFragment( Fragment fragment );
  public void addContentFragment( Fragment fragment, boolean animate );
  public void addContentFragment( Fragment fragment, boolean animate, String tag );
  public void addContentFragment( Fragment fragment, boolean animate, boolean disableContent );
  public void addContentFragment( Fragment fragment, boolean animate, int enterAnim,
                                  int exitAnim );
  /**
   * In DreamGalleryBaseActivity, the second argument decides whether a back stack entry is pushed
   * and the third decides whether the current content fragment is hidden; animation ids of 0 mean
   * no animation.
   */
  public void addContentFragment( Fragment fragment, boolean animate,
                                  boolean disableContent,
                                  int enterAnim, int exitAnim,int popEnterAnim, int popExitAnim, String tag);
  /**
   * Looks a fragment up by the tag given to addContentFragment; fragments added without a tag
   * cannot be found this way.
   */
  public Fragment findFragment( String tag );
  public void attachFragment( Fragment fragment );
  public void detachFragment( Fragment fragment );
  public void hideFragment( Fragment fragment );
  public void showFragment( Fragment fragment );

  Fragment getOptionsFragment();
  public void addOptionsFragment( Fragment fragment );
  public void replaceOptionsFragment( Fragment fragment );

  Fragment getOverlayFragment();
  void addOverlayFragment( Fragment fragment, boolean addToBackStack, boolean layoutDown, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim, boolean fullscreen );

  /** pop one level off the fragment back stack */
  public void popBackStack( boolean animate );

  /** pop all of the fragments off the fragment back stack */
  public void popAllBackStack();
}
