package com.lorvelia.tianeye;

import android.app.Application;

import com.lorvelia.tianeye.internal.PageLifecycleCallbacks;
import com.lorvelia.tianeye.util.Utils;

/**
 * The library's start: the app calls {@link #init} in its Application's onCreate, and from then on
 * every activity and fragment is tracked as a page.
 */
public class TianEye {

    private static boolean sDebugEnabled;

    /**
     * @param ignoredPages page classes that report nothing and stay out of the referrer chain
     */
    public static void init(Application application, boolean debugEnabled, Class<?>... ignoredPages) {
        sDebugEnabled = debugEnabled;
        Utils.setIgnoredPages(ignoredPages);
        application.registerActivityLifecycleCallbacks(new PageLifecycleCallbacks());
    }

    public static boolean isDebugEnabled() {
        return sDebugEnabled;
    }
}
