/*
 * Builds station icon URLs by filling placeholders in a template set through setUrl.
 */
package com.brivivik.whs.views.guide.jsinterface.helpers;

import com.brivivik.whs.model.guide.img.IStationIconRequestFormatter;

public class UrlStationIconRequestFormatter extends IStationIconRequestFormatter {
    private static final int ICON_HEIGHT = 55;
	private static final int ICON_WIDTH = 55;
	private String _url;

	public void setUrl(String url) {
		_url = url;
	}

	@Override
	public String getIconUrl(String stationId, String description) {
		if (_url!=null) {
			String url = _url;
			url = url.replace("$stationId$", stationId);
			url = url.replace("$width$", String.valueOf(ICON_WIDTH));
			url = url.replace("$height$", String.valueOf(ICON_HEIGHT));
			return url;
		} else {
			return null;
		}
	}

	@Override
	public String getStationIconId(String tmsId, String callSign) {
		return callSign;
	}
}
