package com.brivivik.whs.views.guide.jsinterface;

import com.brivivik.whs.views.guide.grid.GridGuideController;
import com.brivivik.whs.views.guide.grid.GuideView;

public interface IGuideViewContainer 
{
	GridGuideController getGridGuideController();
	GuideView getGuideView();
	void hide();
	void positionToBack();
	/**
	 * Takes a service id and a program id, not the channel index that positionTo uses.
	 */
	void positionToFront(int serviceId, int programId);
}
