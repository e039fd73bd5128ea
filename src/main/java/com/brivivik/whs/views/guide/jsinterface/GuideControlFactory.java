/*
 * Creates one shared IGuideControl on first use and picks its type from the "app_mode" preference,
 * default "moxi", ignoring case; any other value returns null and the preference is read again on
 * the next call.
 */
package com.brivivik.whs.views.guide.jsinterface;

import com.brivivik.whs.app.MoxiSharedPreferences;

public class GuideControlFactory {

    static IGuideControl _guideControl;

    public static IGuideControl getGuideControl() {
        if(_guideControl == null) {
            String uiType = MoxiSharedPreferences.getInstance().getString("app_mode", "moxi");
            if(uiType.equalsIgnoreCase("moxi")) {
                _guideControl = new MoxiGuideControl();
            }
            else if(uiType.equalsIgnoreCase("DreamGallery")) {
                _guideControl = new GuideControl();
            }
        }
        return _guideControl;
    }

}
