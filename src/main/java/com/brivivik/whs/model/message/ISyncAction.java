/*
 * Adds sync constants to IExternalAction. The SYNCDIRECTION codes are the consecutive values 0 to
 * 4, while the SYNCFLAG codes are distinct bits, so a mask such as 1|4 = 5 keeps both flags.
 */
package com.brivivik.whs.model.message;

public interface ISyncAction extends IExternalAction {
	
	//
	// SYNC FLAGS
	//
	
	public static final int SYNCDIRECTION_SET = 0;
	public static final int SYNCDIRECTION_GET_CACHE = 1;
	public static final int SYNCDIRECTION_GET_MERGE = 2;
	public static final int SYNCDIRECTION_GET_OVERWRITE = 3;
	public static final int SYNCDIRECTION_GET_FOR_SET = 4;
	
	public static final int SYNCFLAG_VISIBLE_STATIONS = 1;
	public static final int SYNCFLAG_FAVORITE_STATIONS = 2;
	public static final int SYNCFLAG_DVR_DEFAULTS = 4;


}
