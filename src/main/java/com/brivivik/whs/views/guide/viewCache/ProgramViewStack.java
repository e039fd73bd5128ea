package com.brivivik.whs.views.guide.viewCache;

import android.view.View;

/**
 * A ViewStack holding program (showing) views only.
 */
public class ProgramViewStack extends ViewStack
{
    private static final String PROGRAM = "program";

    public void pushView(View view)
    {
        pushView(PROGRAM, view);
    }

    /**
     * Returns null when no view is pooled.
     */
    public View popView()
    {
        return popView(PROGRAM);
    }
}
