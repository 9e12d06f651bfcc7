/*
 * Tracks page views for activities and fragments. Start hooks create a PageNode for each live
 * instance in a shared insertion-ordered map, keyed by class name and hash code. Resume hooks
 * stamp the show time and make that node the current page. Pause hooks build an AppPageCycleEvent
 * from the show and hide times and report it. Each new node links to the page that was current, so
 * reports carry the referring page's id and URL. For activities, start must come before resume,
 * because activity resume only updates an existing node; end hooks remove nodes, and once the map
 * is empty the launch state is restored.
 */
package com.lorvelia.tianeye.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.annotation.JSONField;
import com.lorvelia.tianeye.TianEye;
import com.lorvelia.tianeye.arch.IPageCycle;
import com.lorvelia.tianeye.util.PageViewUtils;
import com.lorvelia.tianeye.util.Utils;
import com.lorvelia.tianeye.util.Validate;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimplePageHandler {

    /**
     * One tracked page instance, with links to the page it was opened from, the parent fragment
     * page and the hosting activity page.
     */
    public static class PageNode implements Serializable {
        public String pageId;
        @Deprecated
        public String previousPageUrl;
        /**
         * Null until a resume stamps it; while it is null, pause hooks report nothing.
         */
        private Long time;
        private String pageReferUrl;
        /**
         * Set by fragment resume and cleared by fragment pause, so a repeated resume without a
         * pause in between is ignored.
         */
        private boolean isResume;
        String overridePageId;
        @Deprecated
        public String previousPage = null;
        /**
         * The link fields are excluded from fastjson serialization, so serializing a node does not
         * walk the whole chain of earlier pages.
         */
        @JSONField(serialize = false)
        private PageNode previousPageNode;
        @JSONField(serialize = false) // 父亲
        private PageNode parentPageNode;
        @JSONField(serialize = false)
        private PageNode hostPageNode;



        PageNode() {
            time = null;
        }

        public PageNode(String pageId,String pageReferUrl) {
            this.pageId = pageId;
            this.pageReferUrl = pageReferUrl;
        }

        /**
         * Never returns null: with no link it returns a fresh node whose id and URL are empty
         * strings, so callers can read fields directly.
         */
        public PageNode getPreviousPageNode() {
            return previousPageNode == null ? new PageNode("","") : previousPageNode;
        }

        /**
         * Creates and stores an empty node on first call, so later calls return that same instance
         * and the field is no longer null.
         */
        public PageNode getParentPageNode() {
            if (parentPageNode == null) {
                parentPageNode = new PageNode();
            }
            return parentPageNode;
        }

        public void setPreviousPageNode() {
            this.previousPageNode = new PageNode();
            previousPageNode.pageId = "tesetid";
        }

        public PageNode getHostPageNode() {
            return hostPageNode;
        }

        public String getPageId() {
            return pageId;
        }

        public String getPageReferUrl() {
            return pageReferUrl;
        }

        void reset() {
            time = null;
        }
    }

    /**
     * Key is hash(page), for example "com.app.MainActivity[12345]", so two live instances of one
     * class get separate nodes.
     */
    private static final LinkedHashMap<String, PageNode> PAGE_ID_MAPS = new LinkedHashMap<>();

    private static String previousPage = "launch";
    private static String previousPageUrl = null;
    /**
     * Referrer for the first page; restored when the last activity page ends.
     */
    private static PageNode mCurrentPageNode = new PageNode("launch", null);

    private static final String TAG = "SimplePageHandler";

    /**
     * Time is left null here; only the later onResume makes the node reportable.
     */
    protected static void onPageStart(Context cxt) {
        String id = getPageClassId(cxt.getClass());
        if (Validate.checkValidId(id)) {
            synchronized (PAGE_ID_MAPS) {
                PageNode node = new PageNode();
                node.pageId = id;
                // Links to whatever page is current now, which for a new activity is the page that
                // opened it.
                node.previousPageNode = mCurrentPageNode;
                node.previousPage = mCurrentPageNode.pageId;
                node.previousPageUrl = mCurrentPageNode.pageReferUrl;
                previousPage = id;
                PAGE_ID_MAPS.put(hash(cxt), node);
            }
        }
    }


    /**
     * Only nodes created by onPageStart are updated; an activity with no node is not tracked.
     */
    public static void onResume(Activity activity) {
        if (activity == null) {
            return;
        }
        String id = getPageClassId(activity.getClass());
        String activityUrl = PageViewUtils.getReferUrl(activity);
        boolean trackPage = Validate.checkValidId(id);
        if (trackPage) {
            synchronized (PAGE_ID_MAPS) {
                // 防止在拿去handler 移除 的间隙 被移除
                PageNode node = PAGE_ID_MAPS.get(hash(activity));
                if (node != null) {
                    node.time = System.currentTimeMillis();
                    node.pageReferUrl = activityUrl;

                    previousPage = id;
                    previousPageUrl = activityUrl;
                    PageViewUtils.injectPageNode(activity, node);
                    // The resumed instance becomes current, also when another instance of its class
                    // was, so the pages it opens link this node.
                    mCurrentPageNode = node;
                }
            }
        }
    }

    public static void onPause(final Activity activity) {
        if (activity == null) {
            return;
        }
        String id = getPageClassId(activity.getClass());
        String referUid = PageViewUtils.getReferUid(activity);
        String referUrl = PageViewUtils.getReferUrl(activity);
        String widgetId = PageViewUtils.getPageReferWidgetId(activity);
        String showMethod = PageViewUtils.getPageMethod(activity);

        // Read without the map lock.
        PageNode node = PAGE_ID_MAPS.get(hash(activity));
        if (node == null || node.time == null) {
            return;
        }
        // An explicit refer id from PageViewUtils wins; otherwise the previous node's id is used,
        // or "" when there is no previous node.
        if (TextUtils.isEmpty(referUid)) {
            referUid = node.getPreviousPageNode().pageId;
        }
        if (TextUtils.isEmpty(referUrl)) {
            referUrl = node.getPreviousPageNode().pageReferUrl;

        }
        // Show method defaults to "click" when PageViewUtils gives none.
        if (TextUtils.isEmpty(showMethod)) {
            showMethod = "click";
        }
        // time is not cleared after reporting, so a later pause without a resume reports again
        // from the same show time.
        long time = node.time;
        long end = System.currentTimeMillis();

        if (TextUtils.isEmpty(node.pageId)) {
            node.pageId = id;
        }


        AppPageCycleEvent.build()
                .setPageUid(node.pageId)
                .setPageReferUid(referUid)
                .setPageShowTime(time)
                .setPageHideTime(end)
                .setPageShowMethod(showMethod)
                .setPageReferWidgetUid(widgetId)
                .setPageReferUrl(referUrl)
                .putAll(activity instanceof IPageCycle ? ((IPageCycle) activity).onLifeBundle() : null)
                .report();
    }

    /**
     * Removing the node makes later pause or resume calls for this instance do nothing.
     */
    protected static void onPageEnd(Context context) {
        String id = getPageClassId(context.getClass());
        if (Validate.checkValidId(id)) {
            synchronized (PAGE_ID_MAPS) {
                PAGE_ID_MAPS.remove(hash(context));
            }
            // With no tracked page left, the referrer chain starts again from "launch".
            if (PAGE_ID_MAPS.isEmpty()) {
                previousPage = "launch";
                previousPageUrl = null;
                mCurrentPageNode = new PageNode("launch", "");
            }
        }
    }

    protected static void onPageStart(Fragment fragment) {
        String id = getPageClassId(fragment.getClass());
        if (Validate.checkValidId(id)) {
            synchronized (PAGE_ID_MAPS) {
                PageNode node = new PageNode();
                node.pageId = id;
                // Fragment nodes take the referrer from the static previousPage strings, not from
                // mCurrentPageNode, and get no previousPageNode here.
                node.previousPage = previousPage;
                node.previousPageUrl = previousPageUrl; // 暂时未进行判空操作
                previousPage = id;
                PAGE_ID_MAPS.put(hash(fragment), node);
            }
        }

    }


    public static void onResume(Fragment fragment) {
        // Fragments that are not user-visible are skipped, so hidden pager pages do not count as
        // shown.
        if (fragment == null || fragment.getActivity() == null || !fragment.getUserVisibleHint()) {
            return;
        }
        FragmentActivity activity = fragment.getActivity();
        PageNode activityNode = PAGE_ID_MAPS.get(hash(activity));

        String fragmentUrl = PageViewUtils.getReferUrl(fragment);
        String id = getPageClassId(fragment.getClass());
        String overridePageId = PageViewUtils.getOverridePageId(fragment);

        // Widget views are tagged with the page id even when the page itself is not tracked.
        PageViewUtils.setWidgetViewPageUid(fragment.getView(),id);

        boolean trackPage = Validate.checkValidId(id);
        if (trackPage) {
            synchronized (PAGE_ID_MAPS) {
                // 防止在拿去handler 移除 的间隙 被移除
                PageNode node = PAGE_ID_MAPS.get(hash(fragment));

                // A fragment resumed without onPageStart still gets a node, which is stored at the
                // end.
                if (node == null) {
                    node = new PageNode();
                } else if (node.isResume) { // 避免多次调用问题
                    return;
                }
                node.pageId = id;
                node.pageReferUrl = fragmentUrl;
                node.overridePageId = overridePageId;
                node.time = System.currentTimeMillis();
                node.hostPageNode = activityNode;
                // Linking and becoming current happen only when this node is not already current;
                // otherwise the node is only re-stored.
                if (mCurrentPageNode != node) {
                    Fragment parentFragment = fragment.getParentFragment();
                    if (parentFragment != null) {
                        PageNode parentPage = PAGE_ID_MAPS.get(hash(parentFragment));
                        // The parent fragment is linked only when it is the page currently shown.
                        if (parentPage != null && TextUtils.equals(parentPage.getPageId(), mCurrentPageNode.getPageId())) {
                            node.parentPageNode = parentPage;
                        }
                    }
                    // Returning to a parent whose child is current exits before the node is stored
                    // or marked resumed.
                    if (mCurrentPageNode.parentPageNode == node) {
                        return;
                    }
                    /*
                     * 1、每个 Fragment 均要求唯一Activity进行托管
                     * 2、该Activity是唯一
                     */
                    if (isParentPageNode(activityNode, node)) {
                        // The host activity or parent fragment is current, so this fragment
                        // inherits that page's own referrer. Example: A opens B, B shows fragment
                        // F, and F's previous page is A.
                        node.previousPageNode = mCurrentPageNode.getPreviousPageNode();
                        node.previousPage = mCurrentPageNode.getPreviousPageNode().pageId;
                        node.previousPageUrl = mCurrentPageNode.getPreviousPageNode().pageReferUrl;
                    } else if (Validate.isViewPageFragment(fragment)) {   //处理ViewPager 中Fragment的Pv上报
                        // Switching pager tabs makes the tab that was current the referrer.
                        node.previousPageNode = mCurrentPageNode;
                        node.previousPage = mCurrentPageNode.pageId;
                        node.previousPageUrl = mCurrentPageNode.pageReferUrl;
                    } else if (isFragmentSameLevel(node)) { // 多个Fragment 存在供用Activity的情况
                        // A sibling fragment under the same host takes the current page's
                        // referrer, not the sibling itself. If no branch matches, a new node keeps
                        // no previous link.
                        node.previousPageNode = mCurrentPageNode.getPreviousPageNode();
                        node.previousPage = mCurrentPageNode.getPreviousPageNode().pageId;
                        node.previousPageUrl = mCurrentPageNode.getPreviousPageNode().pageReferUrl;
                    }
                    PageViewUtils.injectPageNode(fragment, node);
                    previousPage = id;
                    previousPageUrl = fragmentUrl;
                    mCurrentPageNode = node;
                    node.isResume = true;
                }
                // Stored after linking so the node can be found by its pause and end hooks.
                PAGE_ID_MAPS.put(hash(fragment), node);
            }
        }
    }

    /**
     * 父Activity
     */
    private static boolean isParentPageNode(PageNode activityNode, PageNode node) {
        // True when the page being left is this fragment's host activity or its linked parent
        // fragment.
        return activityNode == mCurrentPageNode || node.parentPageNode == mCurrentPageNode;
    }

    /**
     * Also true when both host nodes are null.
     */
    private static boolean isFragmentSameLevel(PageNode node) {
        return mCurrentPageNode.hostPageNode == node.hostPageNode;
    }

    private static boolean isRestorePageNode(PageNode node) {
        return node.hostPageNode == mCurrentPageNode;
    }


    /**
     * @param isDestroyView true 为fragment的onDestroyView回调，false为如果非用户可见则为可见转为不可
     */
    public static void onPause(final Fragment fragment, boolean isDestroyView) {
        // A fragment whose activity is already destroyed reports nothing.
        if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isDestroyed()) {
            return;
        }
        String id = getPageClassId(fragment.getClass());
        String referUid = PageViewUtils.getReferUid(fragment);
        String widgetId = PageViewUtils.getPageReferWidgetId(fragment);
        String showMethod = PageViewUtils.getPageMethod(fragment);
        PageNode node;
        // onDestroyView drops the node; a visibility pause keeps it so the next resume can reuse
        // it.
        if (isDestroyView) {
            node = PAGE_ID_MAPS.remove(hash(fragment));
        } else {
            node = PAGE_ID_MAPS.get(hash(fragment));
        }

        if (node == null || node.time == null) {
            return;
        }

        long time = node.time;
        long end = System.currentTimeMillis();
        if (TextUtils.isEmpty(referUid)) {
            referUid = node.getPreviousPageNode().pageId;
        }
        if (TextUtils.isEmpty(showMethod)) {
            showMethod = "click";
        }

        if (TextUtils.isEmpty(node.pageId)) {
            node.pageId = id;
        }
        // The override replaces pageId on the node itself, so the reported uid and later reads use
        // it.
        if (!TextUtils.isEmpty(node.overridePageId)) {
            node.pageId = node.overridePageId;
        }
        node.isResume = false;
        // The showing is reported once: a view destroyed after a visibility pause reports nothing.
        node.reset();
        AppPageCycleEvent event = AppPageCycleEvent.build();
        event.setPageUid(node.pageId)
                .setPageReferUid(referUid)
                .setPageShowTime(time)
                .setPageHideTime(end)
                .setPageShowMethod(showMethod)
                .setPageReferWidgetUid(widgetId)
                .setPageReferUrl(node.getPreviousPageNode().pageReferUrl)
                .putAll(fragment instanceof IPageCycle ? ((IPageCycle) fragment).onLifeBundle() : null);
        // Arguments may carry a Bundle under "fragment_extra_bundle"; its entries are merged after
        // the onLifeBundle entries.
        Bundle arguments = fragment.getArguments();
        if (arguments != null) {
            Object extra_bundle = arguments.get("fragment_extra_bundle");
            if (extra_bundle instanceof Bundle) {
                event.putAll((Bundle) extra_bundle);
            }
        }
        event.report();
    }

    protected static void onPageEnd(Fragment fragment) {
        String id = getPageClassId(fragment.getClass());
        if (Validate.checkValidId(id)) {
            synchronized (PAGE_ID_MAPS) {
                PAGE_ID_MAPS.remove(hash(fragment));
            }
            // Only the string referrer is reset here; mCurrentPageNode and previousPageUrl are
            // kept.
            if (PAGE_ID_MAPS.isEmpty()) {
                previousPage = "launch";
            }
        }
    }

    /**
     * Returns "" for classes that Utils marks as ignored; otherwise returns the canonical class
     * name.
     */
    private static String getPageClassId(Class pageClass) {
        if (Utils.isIgnoredTrackAppPageCycle(pageClass)) {
            return "";
        }
        return pageClass.getCanonicalName();
    }

    /**
     * Logs page ids in insertion order only in debug mode, and returns the live map itself, not a
     * copy.
     */
    public static LinkedHashMap<String, PageNode> printPageNode() {
        Iterator<Map.Entry<String, PageNode>> entries = PAGE_ID_MAPS.entrySet().iterator();
        if (TianEye.isDebugEnabled()) {
            Log.d(TAG, "=========================");
            while (entries.hasNext()) {
                Log.d(TAG, entries.next().getValue().pageId);
            }
            Log.d(TAG, "=========================");
        }
        return PAGE_ID_MAPS;
    }

    @Deprecated
    public static PageNode getTailPageNode() {
        try {
            // Walks to the last entry in insertion order; putting an existing key again does not
            // move it to the end.
            Iterator<Map.Entry<String, PageNode>> entries = PAGE_ID_MAPS.entrySet().iterator();
            Map.Entry<String, PageNode> lastItem = null;
            while (entries.hasNext()) {
                lastItem = entries.next();
            }
            if (lastItem != null) {
                return lastItem.getValue();
            }
        } catch (Exception e) {
        }
        // An empty map yields a new node whose fields are null.
        return new PageNode();
    }

    public static PageNode getCurrentPageNode() {
        return mCurrentPageNode;
    }

    /**
     * Combines the canonical class name with the instance hash code to form the map key.
     */
    final static String hash(Context cxt) {
        return cxt.getClass().getCanonicalName() + "[" + cxt.hashCode() + "]";
    }

    final static String hash(Fragment fragment) {
        return fragment.getClass().getCanonicalName() + "[" + fragment.hashCode() + "]";
    }
}
