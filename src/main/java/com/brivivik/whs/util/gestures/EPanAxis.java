/*
 * Pan axes; AxisPanRecognizer keeps the fixed ones and classifies from the others.
 */
package com.brivivik.whs.util.gestures;

public enum EPanAxis
{
	PAN_AXIS_UNKNOWN,
	PAN_AXIS_VERTICAL,
	PAN_AXIS_HORIZONTAL,
	PAN_AXIS_SLASH,
	PAN_AXIS_BACKSLASH,
	PAN_AXIS_ORTHAGONAL,
	PAN_AXIS_ANY
}
