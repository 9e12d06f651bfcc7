package com.lorvelia.tianeye.util;

import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

public class Validate {

    public static boolean checkValidId(String id) {
        return !TextUtils.isEmpty(id);
    }

    /**
     * True when the fragment's view is a page of a ViewPager.
     */
    public static boolean isViewPageFragment(Fragment fragment) {
        View view = fragment.getView();
        return view != null && view.getParent() instanceof ViewPager;
    }
}
