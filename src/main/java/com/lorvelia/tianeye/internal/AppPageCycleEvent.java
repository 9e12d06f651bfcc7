package com.lorvelia.tianeye.internal;

import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One page-cycle event: which page was shown, when, and from where. {@link #report()} writes it as
 * one JSON line to Logcat under the tag "TianEye".
 */
public class AppPageCycleEvent {

    private static final String TAG = "TianEye";

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public static AppPageCycleEvent build() {
        return new AppPageCycleEvent();
    }

    private AppPageCycleEvent put(String key, Object value) {
        fields.put(key, value);
        return this;
    }

    public AppPageCycleEvent setPageUid(String pageUid) {
        return put("pageUid", pageUid);
    }

    public AppPageCycleEvent setPageReferUid(String pageReferUid) {
        return put("pageReferUid", pageReferUid);
    }

    public AppPageCycleEvent setPageShowTime(long pageShowTime) {
        return put("pageShowTime", pageShowTime);
    }

    public AppPageCycleEvent setPageHideTime(long pageHideTime) {
        return put("pageHideTime", pageHideTime);
    }

    public AppPageCycleEvent setPageShowMethod(String pageShowMethod) {
        return put("pageShowMethod", pageShowMethod);
    }

    public AppPageCycleEvent setPageReferWidgetUid(String pageReferWidgetUid) {
        return put("pageReferWidgetUid", pageReferWidgetUid);
    }

    public AppPageCycleEvent setPageReferUrl(String pageReferUrl) {
        return put("pageReferUrl", pageReferUrl);
    }

    /**
     * Adds each entry of the bundle; a null bundle adds nothing.
     */
    public AppPageCycleEvent putAll(Bundle bundle) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                fields.put(key, bundle.get(key));
            }
        }
        return this;
    }

    public void report() {
        Log.i(TAG, JSON.toJSONString(fields));
    }
}
