/*
 * Mirrors the navigation calls of IBaseActivity for use inside a fragment, minus the tagged, find,
 * attach, detach, hide, show and options members, so an implementation can forward each call to
 * its host activity.
 */
package com.brivivik.whs.app;

import android.app.Fragment;
import android.app.FragmentManager;

public interface IBaseFragment {

  FragmentManager getSupportFragmentManager();
  void popBackStack( boolean animate );
  void popAllBackStack();
  Fragment getContentFragment();
  Fragment getOverlayFragment();
  void replaceContentFragment( Fragment fragment );
  void addContentFragment( Fragment fragment, boolean animate );
  void addContentFragment( Fragment fragment, boolean animate, boolean disableContent );
  void addContentFragment( Fragment fragment, boolean animate, int enterAnim,
                           int exitAnim );
  /**
   * Takes no tag parameter; DreamGalleryBaseFragment forwards it with a null tag.
   */
  void addContentFragment( Fragment fragment, boolean animate,
                           boolean disableContent, int enterAnim, int exitAnim,
                           int popEnterAnim, int popExitAnim );

  void addOverlayFragment( Fragment fragment, boolean addToBackStack, boolean layoutDown, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim, boolean fullscreen );
}
