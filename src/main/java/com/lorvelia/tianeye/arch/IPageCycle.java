package com.lorvelia.tianeye.arch;

import android.os.Bundle;

/**
 * A page (activity or fragment) that adds its own extras to its page-cycle report.
 */
public interface IPageCycle {

    Bundle onLifeBundle();
}
