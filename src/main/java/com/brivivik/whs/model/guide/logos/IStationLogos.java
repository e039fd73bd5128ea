package com.brivivik.whs.model.guide.logos;

import android.graphics.Bitmap;

import com.brivivik.whs.model.account.IMoxiAccount;

/**
 * An interface to be implemented by an Android component that processes station logos and caches them for retrieval.
 *
 */
public interface IStationLogos {

	/**
	 * Request all station logos from the server.
	 * @param account The user account.
	 * @param forceRequest Whether to force the logos to be requested.
	 */
	void requestLogosWithAccount(IMoxiAccount account, boolean forceRequest);

	/**
	 * Ends any pending logo requests.
	 */
	void cancelRequest();

	/**
	 * Gets the station logo for the passed station id {@link String}.
	 * @param callSign A {@link String}&nbsp;representing the station id for which the logo is required. 
	 * @return The station logo as a {@link Bitmap}.
	 */
	Bitmap logoForStation(String callSign);

	/**
	 * Gets the local file path to the the station logo with the passed name.
	 * @param logoName A {@link String}&nbsp;representing the logo for which the path is required.
	 * @return The local file path {@link String}&nbsp; to the the station logo.
	 */
	String logoImagePath(String logoName);

	/**
	 * Gets the default logo {@link Bitmap} used as a place holder in the event that 
	 * the correct logo cannot be found.
	 * @return The default logo {@link Bitmap}.
	 */
	Bitmap getDefaultLogo();

	/**
	 * Gets the local path of the station logos.
	 * @return The local path {@link String}&nbsp;of the station logos.
	 */
	String getLogoPath();
}
