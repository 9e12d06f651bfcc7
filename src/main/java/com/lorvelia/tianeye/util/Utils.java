/*
 * Holds the process-wide set of page classes that are left out of tracking. setIgnoredPages
 * replaces the whole set, and lookups match the exact class, so a subclass of an ignored class is
 * still tracked.
 */
package com.lorvelia.tianeye.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Utils {

    private static final Set<Class<?>> IGNORED_PAGES = new HashSet<>();

    /**
     * The page classes that the app named in TianEye.init.
     */
    public static synchronized void setIgnoredPages(Class<?>... pageClasses) {
        IGNORED_PAGES.clear();
        Collections.addAll(IGNORED_PAGES, pageClasses);
    }

    public static synchronized boolean isIgnoredTrackAppPageCycle(Class pageClass) {
        return IGNORED_PAGES.contains(pageClass);
    }
}
