/*
 * Turns Android activity and fragment lifecycle callbacks into page events on the static methods
 * of SimplePageHandler. A page starts when it is created, becomes current when resumed, and ends
 * when destroyed. An activity's showing closes when it pauses, and a fragment's showing closes
 * when its view is destroyed. One instance serves as the application's activity callback and also
 * as the fragment callback of each FragmentActivity, so all events meet in the same handler state.
 * The empty overrides are required by the activity interface and do nothing.
 */
package com.lorvelia.tianeye.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Hands the app's activity and fragment lifecycles to {@link SimplePageHandler}; TianEye.init
 * registers it. A fragment turning from visible to hidden is left to the app's own call of
 * {@code SimplePageHandler.onPause(fragment, false)}.
 */
public class PageLifecycleCallbacks extends FragmentManager.FragmentLifecycleCallbacks
        implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        SimplePageHandler.onPageStart(activity);
        // Only a FragmentActivity has a support FragmentManager, so fragments of other activities
        // are never tracked as pages.
        if (activity instanceof FragmentActivity) {
            // Recursive, so that child fragments are pages too.
            ((FragmentActivity) activity).getSupportFragmentManager()
                    .registerFragmentLifecycleCallbacks(this, true);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        SimplePageHandler.onResume(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        SimplePageHandler.onPause(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        SimplePageHandler.onPageEnd(activity);
    }

    @Override
    public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f,
                                  @Nullable Bundle savedInstanceState) {
        SimplePageHandler.onPageStart(f);
    }

    @Override
    public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
        // A resumed fragment is handed to the same onResume entry that activities use.
        SimplePageHandler.onResume(f);
    }

    @Override
    public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
        // The true flag marks a hide caused by the view going away. Per the test, a showing that
        // the app already closed with onPause(fragment, false) is not reported a second time here.
        SimplePageHandler.onPause(f, true);
    }

    @Override
    public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
        SimplePageHandler.onPageEnd(f);
    }
}
