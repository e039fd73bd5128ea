/*
 * An empty class with no fields or methods.
 */
package com.brivivik.whs.views.player;

public class ItemOverlayList
{
}
