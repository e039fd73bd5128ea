package com.brivivik.whs.views.utils;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A utility class used to generate view IDs on APIs < 17
 */
public class ViewIdGenerator {
    private static final ViewIdGenerator INSTANCE = new ViewIdGenerator();

    /**
     * The counter is shared across threads. Its ids start at 1 and only increase.
     */
    private AtomicInteger seq;

    private ViewIdGenerator() {
        seq = new AtomicInteger(0);
    }

    /**
     * Generates a unique view id.
     *
     * @return the generated id
     */
    public int getUniqueId() {
        // View.generateViewId() should be used on API >= 17.
        if (Build.VERSION.SDK_INT < 17) {
            return seq.incrementAndGet();
        } else {
            return View.generateViewId();
        }
    }

    public static ViewIdGenerator getInstance() {
        return INSTANCE;
    }
}
