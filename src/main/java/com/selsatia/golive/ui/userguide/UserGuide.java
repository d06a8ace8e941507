/*
 * Lifecycle hooks for a screen's guide: create, save on destroy, enter and leave.
 */
package com.selsatia.golive.ui.userguide;

import android.os.Bundle;

public interface UserGuide {

    void create(Bundle savedInstanceState);

    void destroy(Bundle outState);

    void comeToScreen(int originalScreenMode);

    void goOutOfScreen(int newMode);

}
