package com.brivivik.whs.views.utils;

/**
 * Shared state for fragment transition animations.
 */
public class FragmentHelper {

	/**
	 * These are static and shared by the whole process, so readers see whatever was written last.
	 */
	public static float _animationStartPositionY;
	public static float _animationStartPositionX;
	public static boolean _disableFragmentAnimations = false;

}
