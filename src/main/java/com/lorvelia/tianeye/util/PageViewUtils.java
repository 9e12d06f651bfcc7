/*
 * Reads and writes the values that page tracking keeps on the page object itself: an activity's
 * intent extras, a fragment's argument bundle, or a view tag. Each getter returns the stored
 * string, or null when the key is absent; for a fragment it also returns null when the whole
 * argument bundle is absent. injectPageNode writes the page's node back into that same place, so
 * the page can read it later. The tests put these key strings straight into intents and arguments,
 * so renaming one changes what callers must write.
 */
package com.lorvelia.tianeye.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lorvelia.tianeye.R;
import com.lorvelia.tianeye.internal.SimplePageHandler.PageNode;

/**
 * A page's referrer facts, put by whoever opened it into the activity's intent extras or the
 * fragment's arguments; a missing one reads as null.
 */
public class PageViewUtils {

    private static final String PAGE_REFER_UID = "page_refer_uid";
    private static final String PAGE_REFER_URL = "page_refer_url";
    private static final String PAGE_REFER_WIDGET_ID = "page_refer_widget_id";
    private static final String PAGE_SHOW_METHOD = "page_show_method";
    /**
     * Only fragments read this key. Per the test, a fragment whose arguments hold "shop_detail"
     * here reports under that id instead of its class name.
     */
    private static final String OVERRIDE_PAGE_ID = "override_page_id";
    private static final String PAGE_NODE = "page_node";

    private static String getExtra(Activity activity, String key) {
        // getStringExtra returns null when the key is absent, and also when the intent has no
        // extras.
        return activity.getIntent().getStringExtra(key);
    }

    private static String getArgument(Fragment fragment, String key) {
        Bundle arguments = fragment.getArguments();
        // A fragment created without arguments has a null bundle, so it is checked before any
        // read.
        return arguments == null ? null : arguments.getString(key);
    }

    public static String getReferUid(Activity activity) {
        return getExtra(activity, PAGE_REFER_UID);
    }

    public static String getReferUid(Fragment fragment) {
        return getArgument(fragment, PAGE_REFER_UID);
    }

    public static String getReferUrl(Activity activity) {
        return getExtra(activity, PAGE_REFER_URL);
    }

    public static String getReferUrl(Fragment fragment) {
        return getArgument(fragment, PAGE_REFER_URL);
    }

    public static String getPageReferWidgetId(Activity activity) {
        return getExtra(activity, PAGE_REFER_WIDGET_ID);
    }

    public static String getPageReferWidgetId(Fragment fragment) {
        return getArgument(fragment, PAGE_REFER_WIDGET_ID);
    }

    public static String getPageMethod(Activity activity) {
        return getExtra(activity, PAGE_SHOW_METHOD);
    }

    public static String getPageMethod(Fragment fragment) {
        return getArgument(fragment, PAGE_SHOW_METHOD);
    }

    public static String getOverridePageId(Fragment fragment) {
        return getArgument(fragment, OVERRIDE_PAGE_ID);
    }

    /**
     * Lets the page read its own node under "page_node".
     */
    public static void injectPageNode(Activity activity, PageNode node) {
        // Going through the intent puts the node in the same extras that the activity getters
        // read.
        activity.getIntent().putExtra(PAGE_NODE, node);
    }

    public static void injectPageNode(Fragment fragment, PageNode node) {
        Bundle arguments = fragment.getArguments();
        // A fragment without arguments is given a fresh bundle, so the node can be stored and read
        // back from the same bundle.
        if (arguments == null) {
            arguments = new Bundle();
            fragment.setArguments(arguments);
        }
        // putSerializable compiles here only because PageNode is Serializable.
        arguments.putSerializable(PAGE_NODE, node);
    }

    public static void setWidgetViewPageUid(View view, String pageUid) {
        // A null view is ignored and sets nothing.
        if (view != null) {
            // setTag with a key needs a resource id as that key, which keeps this tag apart from
            // the view's other tags.
            view.setTag(R.id.tianeye_page_uid, pageUid);
        }
    }
}
