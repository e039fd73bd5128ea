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
	 * Takes the x and y offsets (header and footer heights) that positionTo passes on.
	 */
	void positionToFront(int offsetX, int offsetY);
}
