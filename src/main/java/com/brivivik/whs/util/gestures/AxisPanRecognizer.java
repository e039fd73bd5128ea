/*
 * Classifies a pan gesture's velocity into an axis, or keeps an axis already fixed.
 */
package com.brivivik.whs.util.gestures;

public class AxisPanRecognizer
{
	public static final int PAN_DELTA_MINIMUM = 5;

	/**
	 * The four fixed axes pass through; ORTHAGONAL picks horizontal or vertical by the larger
	 * rounded component, ties going horizontal; other inputs split the circle into 45-degree
	 * sectors. Speeds below PAN_DELTA_MINIMUM leave UNKNOWN, which also keeps radiansFrom from
	 * dividing by zero.
	 */
	public static EPanAxis calculateAxis(EPanAxis axis, float velocityX, float velocityY)
	{
		EPanAxis ret_val = EPanAxis.PAN_AXIS_UNKNOWN;
		
		switch(axis)
		{
			case PAN_AXIS_HORIZONTAL:
			case PAN_AXIS_VERTICAL:
			case PAN_AXIS_SLASH:
			case PAN_AXIS_BACKSLASH:
				ret_val = axis;
				break;
			case PAN_AXIS_ORTHAGONAL:
				if (calculateDistanceFrom(velocityX, velocityY) >= PAN_DELTA_MINIMUM)
				{
					int x = Math.abs(Math.round(velocityX));
					int y = Math.abs(Math.round(velocityY));
					
					ret_val = (x >= y) ? EPanAxis.PAN_AXIS_HORIZONTAL: EPanAxis.PAN_AXIS_VERTICAL;
				}
				break;
			default:
				if (calculateDistanceFrom(velocityX, velocityY) >= PAN_DELTA_MINIMUM)
				{
					float rads  = radiansFrom(velocityX, velocityY);
					float theta = (float)Math.toDegrees(rads);
					
					// acos gives 0 to 180, so flipping positive-y vectors covers the full circle:
					// (10, -10) gives 45, SLASH; (10, 10) gives 315, offset 337, sector 7 % 4 = 3,
					// BACKSLASH.
					if(velocityY > 0.0)
					{
						theta = 360.0f - theta;
					}
		
					// Shift by half a sector so each 45 degree sector is centred on its axis
					int offsetTheta = (int)(theta + 22.5) % 360;
		
					switch(offsetTheta / 45 % 4)
					{
						case 0:
							ret_val = EPanAxis.PAN_AXIS_HORIZONTAL;
							break;
						case 1:
							ret_val = EPanAxis.PAN_AXIS_SLASH;
							break;
						case 2:
							ret_val = EPanAxis.PAN_AXIS_VERTICAL;
							break;
						case 3:
							ret_val = EPanAxis.PAN_AXIS_BACKSLASH;
							break;
					}
				}
		}

		return ret_val;
	}

	private static float calculateDistanceFrom(float fromX, float fromY) { return (float)Math.hypot(fromX, fromY); }

	private static float radiansFrom(float fromX, float fromY) { return (float)Math.acos(fromX / Math.hypot(fromX, fromY)); }
}
