/*
 * Drives real activity and fragment lifecycles under Robolectric and checks the page reports that
 * SimplePageHandler logs. The reports are read back from the "TianEye" Logcat tag and parsed as
 * JSON. Because App runs TianEye.init, every activity and fragment created here passes through
 * PageLifecycleCallbacks, and only IgnoredActivity is excluded. Pages are identified by their
 * canonical class name or by an override id. The tests check referrer links, show methods, extras
 * from IPageCycle or from argument bundles, and how the live node chain is linked.
 */
package com.lorvelia.tianeye.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorvelia.tianeye.TianEye;
import com.lorvelia.tianeye.arch.IPageCycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Every test closes all the pages it opens: the page chain is the process's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SimplePageHandlerTest.App.class)
public class SimplePageHandlerTest {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // Debug set to true is what makes printPageNode log under "SimplePageHandler", which
            // the last test checks.
            TianEye.init(this, true, IgnoredActivity.class);
        }
    }

    public static class PageA extends FragmentActivity {
    }

    /**
     * Its onLifeBundle extras are merged into its report, so the first test expects "shop" to be
     * "42".
     */
    public static class PageB extends FragmentActivity implements IPageCycle {
        @Override
        public Bundle onLifeBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("shop", "42");
            return bundle;
        }
    }

    public static class IgnoredActivity extends FragmentActivity {
    }

    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // Returns a real view so the fragment has a view to destroy, and a fragment's showing
            // is reported when that view is destroyed.
            return new FrameLayout(inflater.getContext());
        }
    }

    /**
     * A separate class gives a separate page id, so two fragments' reports and nodes can be told
     * apart.
     */
    public static class OtherFragment extends PageFragment {
    }

    public static class PagerActivity extends FragmentActivity {
        ViewPager pager;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pager = new ViewPager(this);
            pager.setId(View.generateViewId());
            setContentView(pager);
            pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                    FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                @Override
                public int getCount() {
                    return 2;
                }

                @Override
                public Fragment getItem(int position) {
                    return position == 0 ? new PageFragment() : new OtherFragment();
                }
            });
        }
    }

    private static String id(Class<?> page) {
        // Default page ids look like "com.lorvelia.tianeye.internal.SimplePageHandlerTest.PageA"
        // for these nested classes.
        return page.getCanonicalName();
    }

    private static List<JSONObject> reports(String pageUid) {
        List<JSONObject> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TianEye")) {
            // Every entry under the tag is parsed before it is filtered, so each entry must be a
            // JSON object.
            JSONObject report = JSON.parseObject(item.msg);
            if (pageUid.equals(report.getString("pageUid"))) {
                reports.add(report);
            }
        }
        return reports;
    }

    @Test
    public void activityPagesReportWhenTheyPause() {
        ActivityController<PageA> a = Robolectric.buildActivity(PageA.class).setup();
        Intent fromA = new Intent().putExtra("page_refer_url", "app://a/list")
                .putExtra("page_show_method", "push");
        // B's intent carries no page_refer_uid, yet its report is expected to name A. The referrer
        // uid therefore comes from the page chain and not from the intent.
        ActivityController<PageB> b = Robolectric.buildActivity(PageB.class, fromA).create();
        // A pauses before B resumes, as in a real transition, and this pause closes A's first
        // showing.
        a.pause();
        b.start().resume().pause();
        // Resuming A starts a second showing. Its report comes from the final pause, and the test
        // expects that showing's method to be "click".
        a.resume();
        b.stop().destroy();
        a.pause().stop().destroy();

        JSONObject reportB = reports(id(PageB.class)).get(0);
        assertEquals(id(PageA.class), reportB.getString("pageReferUid"));
        assertEquals("app://a/list", reportB.getString("pageReferUrl"));
        assertEquals("push", reportB.getString("pageShowMethod"));
        assertEquals("42", reportB.getString("shop"));
        assertTrue(reportB.getLong("pageShowTime") <= reportB.getLong("pageHideTime"));
        List<JSONObject> reportsA = reports(id(PageA.class));
        assertEquals(2, reportsA.size());
        assertEquals("click", reportsA.get(1).getString("pageShowMethod"));

        ShadowLog.clear();
        Robolectric.buildActivity(PageA.class).setup().pause().stop().destroy();
        // With no page open before it, the referrer uid is expected to be "launch".
        assertEquals("launch", reports(id(PageA.class)).get(0).getString("pageReferUid"));

        // A second instance of a class becomes the current page, so the page it opens links it.
        ShadowLog.clear();
        ActivityController<PageA> first = Robolectric.buildActivity(PageA.class).setup();
        ActivityController<PageA> second = Robolectric.buildActivity(PageA.class,
                new Intent().putExtra("page_refer_url", "app://a/second")).setup();
        // B's own intent has no URL, yet its report carries the second instance's URL. That shows
        // B is linked to the later PageA and not to the first.
        Robolectric.buildActivity(PageB.class).setup().pause().stop().destroy();
        second.pause().stop().destroy();
        first.pause().stop().destroy();
        assertEquals("app://a/second", reports(id(PageB.class)).get(0).getString("pageReferUrl"));
    }

    @Test
    public void fragmentReportsWhenItsViewIsDestroyed() {
        ActivityController<PageA> a = Robolectric.buildActivity(PageA.class).setup();
        Bundle extra = new Bundle();
        extra.putString("shop", "7");
        Bundle arguments = new Bundle();
        // The override makes this fragment report as "shop_detail". The nested
        // "fragment_extra_bundle" supplies its "shop" extra of "7".
        arguments.putString("override_page_id", "shop_detail");
        arguments.putBundle("fragment_extra_bundle", extra);
        PageFragment shown = new PageFragment();
        shown.setArguments(arguments);
        PageFragment hidden = new PageFragment();
        // A fragment marked not visible is expected to report nothing, so no report appears under
        // PageFragment's class id.
        hidden.setUserVisibleHint(false);
        OtherFragment hiddenByApp = new OtherFragment();
        FragmentManager fm = a.get().getSupportFragmentManager();
        // commitNow runs the transaction at once, so the fragment callbacks fire before the next
        // line.
        fm.beginTransaction().add(android.R.id.content, shown).add(android.R.id.content, hidden)
                .add(android.R.id.content, hiddenByApp).commitNow();
        // The app closes this showing itself, and removing the fragment afterwards must not add a
        // second report.
        SimplePageHandler.onPause(hiddenByApp, false);
        fm.beginTransaction().remove(shown).remove(hidden).remove(hiddenByApp).commitNow();
        a.pause().stop().destroy();
        // A showing that the app already reported as hidden is not reported again when its view goes.
        assertEquals(1, reports(id(OtherFragment.class)).size());

        List<JSONObject> reports = reports("shop_detail");
        assertEquals(1, reports.size());
        assertEquals("7", reports.get(0).getString("shop"));
        assertEquals(0, reports(id(PageFragment.class)).size());
    }

    @Test
    public void viewPagerPageAndChildFragmentLinkTheCurrentPage() {
        ActivityController<PagerActivity> activity = Robolectric.buildActivity(PagerActivity.class).setup();
        // Switching without animation resumes OtherFragment, so it becomes current, and
        // PageFragment, shown before it, becomes its previous node.
        activity.get().pager.setCurrentItem(1, false);
        SimplePageHandler.PageNode current = SimplePageHandler.getCurrentPageNode();
        assertEquals(id(OtherFragment.class), current.getPageId());
        assertEquals(id(PageFragment.class), current.getPreviousPageNode().getPageId());

        // Index 1 is the second fragment the adapter added, the OtherFragment on page 1.
        Fragment parent = activity.get().getSupportFragmentManager().getFragments().get(1);
        // The child is added without a container, and the test expects the new current node's
        // parent node to be the hosting fragment.
        parent.getChildFragmentManager().beginTransaction().add(new PageFragment(), "child").commitNow();
        assertEquals(id(OtherFragment.class),
                SimplePageHandler.getCurrentPageNode().getParentPageNode().getPageId());
        activity.pause().stop().destroy();
    }

    @Test
    public void ignoredPageReportsNothingAndKeepsTheChain() {
        ActivityController<PageA> a = Robolectric.buildActivity(PageA.class).setup();
        // The ignored activity runs its full lifecycle, yet it must neither report nor become
        // current.
        Robolectric.buildActivity(IgnoredActivity.class).setup().pause().stop().destroy();

        assertEquals(id(PageA.class), SimplePageHandler.getCurrentPageNode().getPageId());
        a.pause().stop().destroy();
        assertEquals(0, reports(id(IgnoredActivity.class)).size());
    }

    @Test
    public void liveNodesAreAnsweredAndPrintedOnlyWithDebug() {
        ActivityController<PageA> a = Robolectric.buildActivity(PageA.class).setup();
        SimplePageHandler.PageNode node = SimplePageHandler.getCurrentPageNode();
        assertEquals(id(PageA.class), node.getPageId());
        // With one page open, the current node is also the tail of the chain.
        assertEquals(node, SimplePageHandler.getTailPageNode());
        // printPageNode returns a map holding the live nodes, and with debug on it logs each
        // node's page id.
        assertTrue(SimplePageHandler.printPageNode().containsValue(node));
        assertTrue(ShadowLog.getLogsForTag("SimplePageHandler").stream()
                .anyMatch(item -> id(PageA.class).equals(item.msg)));

        ShadowLog.clear();
        // Init with debug off stops the logging. With no classes passed, it also leaves the
        // ignored-page set empty.
        TianEye.init(RuntimeEnvironment.getApplication(), false);
        SimplePageHandler.printPageNode();
        assertEquals(0, ShadowLog.getLogsForTag("SimplePageHandler").size());
        a.pause().stop().destroy();
    }
}
