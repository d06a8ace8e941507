/*
 * Builds a left-side ResideMenu slide-out drawer for an activity and drives it. The constructor
 * attaches the menu, chooses its background and scale by device type, and adds one item for each
 * MenuItem constant that is enabled at that moment. It then installs a fan-out listener that
 * forwards open and close events to everything registered through addMenuListener. Clicking an
 * item reports the constant's name to analytics, passes the constant to the activity if the
 * activity implements OnMenuItemClickListener, and closes the menu. setEnabled turns menu swipes
 * over the activity's content view off and on by marking that view as ignored.
 */
package com.selsatia.golive;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.analytics.AnalyticsMenuListener;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.utils.Log;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class MenuManager implements View.OnClickListener {
    private static final String TAG = "MenuManager";

    private static final float TABLET_MENU_SCALE = 0.85f;
    private static final float PHONE_MENU_SCALE = 0.7f;

    /**
     * Set only when the constructor's activity implements OnMenuItemClickListener. Otherwise it
     * stays null, so onClick skips the callback and setEnabled returns early.
     */
    private Activity activity;
    private ResideMenu resideMenu;
    private List<ResideMenu.OnMenuListener> menuListenerList;

    /**
     * Starts true because the content view is not in the ignored-view list at construction.
     */
    private boolean isEnabled = true;

    public MenuManager(Activity activity) {
        if (activity instanceof OnMenuItemClickListener) {
            this.activity = activity;
        }

        // The menu is always built from the constructor argument, whether or not the activity
        // field was set.
        resideMenu = new ResideMenu(activity);

        if (App.isTvDongle()) {
            resideMenu.setBackground(R.drawable.back_login_tv);
        } else {
            resideMenu.setBackground(R.drawable.back_login);
        }

        // The background image view is looked up in the ResideMenu's own layout. FIT_XY stretches
        // the drawable to fill it without keeping the aspect ratio. If the view is not found,
        // scaling is skipped.
        final ImageView ivBackground = (ImageView) resideMenu.findViewById(R.id.iv_background);
        if (ivBackground != null) {
            ivBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        resideMenu.attachToActivity(activity);

        final boolean isPhone = activity.getResources().getBoolean(R.bool.device_is_phone);
        final boolean isDongle = App.isTvDongle();

        // Only phones that are not dongles get 0.7. Tablets and dongles, including a dongle
        // reporting device_is_phone, get 0.85.
        if (isPhone && !isDongle) {
            resideMenu.setScaleValue(PHONE_MENU_SCALE);
        } else {
            resideMenu.setScaleValue(TABLET_MENU_SCALE);
        }

        // Right-direction swipes are disabled because items are added only on the left.
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);
        resideMenu.setShadowVisible(false);

        // Placeholder analytics wrapper with no delegate. It is replaced once setMenuListener
        // installs the fan-out listener below.
        resideMenu.setMenuListener(new AnalyticsMenuListener(null));
        resideMenu.setFocusable(false);

        // Make the activity view wrapped by ResideMenu non-focusable
        try {
            // Reads ResideMenu's private field "viewActivity" through reflection. If the field
            // name or access fails, the error is logged and the wrapped view keeps its
            // focusability.
            Field field = resideMenu.getClass().getDeclaredField("viewActivity");
            field.setAccessible(true);
            View viewActivity = (View) field.get(resideMenu);
            viewActivity.setFocusable(false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, "Can't disable ResideMenu focusability", e);
        }

        // Visibility is checked once, here. A delegate whose answer changes later neither adds nor
        // removes an item. The tag holds the constant so onClick can recover it, and the id is its
        // ordinal.
        for (MenuItem menuItem : MenuItem.values()) {
            if (menuItem.isEnabled()) {
                ResideMenuItem item = new MyResideMenuItem(activity, menuItem.icon, menuItem.name);
                item.setOnClickListener(this);
                item.setTag(menuItem);
                item.setId(menuItem.ordinal());
                // Items are focusable so that openMenu can move focus to the first one.
                item.setFocusable(true);
                item.setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_focusable_primary));
                resideMenu.addMenuItem(item, ResideMenu.DIRECTION_LEFT);
            }
        }

        // Created before the fan-out listener is installed, so the callbacks below never see a
        // null list. They call the registered listeners in registration order.
        menuListenerList = new ArrayList<>();
        setMenuListener(new ResideMenu.OnMenuListener() {
            @Override
            public void openMenu() {
                for (int i = 0; i < menuListenerList.size(); i++) {
                    menuListenerList.get(i).openMenu();
                }
            }

            @Override
            public void closeMenu() {
                for (int i = 0; i < menuListenerList.size(); i++) {
                    menuListenerList.get(i).closeMenu();
                }
            }
        });
    }

    static MenuItemEnabledInterface MENU_ITEM_ENABLED = new MenuItemEnabledInterface() {
        @Override
        public boolean isItemEnabled() {
            return true;
        }
    };

    static MenuItemEnabledInterface MENU_ITEM_DISABLED = new MenuItemEnabledInterface() {
        @Override
        public boolean isItemEnabled() {
            return false;
        }
    };

    /**
     * Evaluated on every call, so it reflects the dongle flag at the time it is asked.
     */
    static MenuItemEnabledInterface MENU_ITEM_DISABLED_FOR_TV = new MenuItemEnabledInterface() {
        @Override
        public boolean isItemEnabled() {
            return !App.isTvDongle();
        }
    };

    /**
     * Duplicates are kept, and each copy is called on open and close. List.remove drops only the
     * first matching entry.
     */
    public void addMenuListener(@Nullable ResideMenu.OnMenuListener menuListener) {
        menuListenerList.add(menuListener);
    }

    public void removeMenuListener(@Nullable ResideMenu.OnMenuListener menuListener) {
        menuListenerList.remove(menuListener);
    }

    private void setMenuListener(ResideMenu.OnMenuListener menuListener) {
        if (resideMenu != null) {
            resideMenu.setMenuListener(new AnalyticsMenuListener(menuListener));
        }
    }

    /**
     * Forwards a touch event to the ResideMenu and returns its result. Returns false when there is
     * no menu.
     */
    public boolean touchEvent(MotionEvent event) {
        if (resideMenu == null) {
            return false;
        }

        return resideMenu.dispatchTouchEvent(event);
    }

    public void closeMenu() {
        if (resideMenu != null) {
            resideMenu.closeMenu();
        }
    }

    /**
     * Opens the left menu and focuses its first item. get(0) always finds an item because HOME
     * uses MENU_ITEM_ENABLED, which returns true.
     */
    public void openMenu() {
        if (resideMenu != null) {
            resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
            ResideMenuItem item = resideMenu.getMenuItems(ResideMenu.DIRECTION_LEFT).get(0);
            item.requestFocus();
        }
    }

    public void toggleMenu() {
        // isOpen is false when there is no menu, so toggling then calls openMenu, which does
        // nothing.
        if (isOpen()) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    public boolean isOpen() {
        return resideMenu != null && resideMenu.isOpened();
    }

    @Override
    public void onClick(View view) {
        // A view without a MenuItem tag skips analytics and the callback, but the menu still
        // closes. Analytics receives the constant's name(), for example "TV_GUIDE", not the
        // localized title held in the int field name.
        MenuItem item = (MenuItem) view.getTag();
        if (item != null) {
            AnalyticsManager.getInstance().sendMenuItems(item.name());
            if (activity != null && activity instanceof OnMenuItemClickListener) {
                ((OnMenuItemClickListener) activity).onMenuItemClick(item);
            }
        }

        closeMenu();
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Does nothing when there is no listener activity, no menu, or no change in state. Disabling
     * adds the whole android.R.id.content view to the ignored views, so swipes over it do not open
     * the menu. Enabling removes it again.
     */
    public void setEnabled(boolean enabled) {
        if (activity == null || resideMenu == null) return;
        if (enabled == isEnabled) {
            return;
        }

        isEnabled = enabled;
        final View mainContainer = activity.findViewById(android.R.id.content);
        if (!enabled) {
            resideMenu.addIgnoredView(mainContainer);
        } else {
            resideMenu.removeIgnoredView(mainContainer);
        }
    }

    /**
     * Exempts a single view from menu swipe handling. This works independently of setEnabled and
     * the isEnabled flag.
     */
    public void addIgnoredView(View view) {
        resideMenu.addIgnoredView(view);
    }

    public void removeIgnoredView(View view) {
        resideMenu.removeIgnoredView(view);
    }

    /**
     * Restyles the library's item view after its superclass constructor builds it. Every
     * constructor calls resizeViews last.
     */
    private class MyResideMenuItem extends ResideMenuItem {

        public MyResideMenuItem(Context context) {
            super(context);
            resizeViews();
        }

        public MyResideMenuItem(Context context, int icon, int title) {
            super(context, icon, title);
            resizeViews();
        }

        public MyResideMenuItem(Context context, int icon, String title) {
            super(context, icon, title);
            resizeViews();
        }

        void resizeViews() {
            TextView title = (TextView) findViewById(R.id.tv_title);

            if (title != null) {
                ViewGroup.LayoutParams params = title.getLayoutParams();
                // The title is stretched to the full item width and given the configured colour
                // and size.
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                title.setLayoutParams(params);
                title.setTextColor(getContext().getResources().getColor(R.color.menu_item_text_color));
                // The resource integer becomes a float size in sp, so a value of 18 means 18sp.
                title.setTextSize(getContext().getResources().getInteger(R.integer.menu_text_size));
            }

            ImageView image = (ImageView) findViewById(R.id.iv_icon);

            if (image != null) {
                image.setColorFilter(ContextCompat.getColor(getContext(), R.color.menu_item_icon_color), PorterDuff.Mode.SRC_IN);
                // Copies the icon's current width and height, then sets a 5-pixel left margin and
                // applies the result as LinearLayout parameters.
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(image.getLayoutParams());
                marginParams.setMargins(5, 0, 0, 0);
                image.setLayoutParams(new LinearLayout.LayoutParams(marginParams));
            }
        }
    }

    /**
     * Declaration order is the menu order, because the constructor iterates values(). Each
     * constant carries an icon, a string resource id for its title, and a delegate that decides
     * its visibility.
     */
    public enum MenuItem {
        HOME(R.drawable.icon_home, R.string.menu_home, MENU_ITEM_ENABLED),
        TV_GUIDE(R.drawable.icon_tvguide, R.string.menu_tvguide, new MenuItemEnabledInterface() {
            @Override
            public boolean isItemEnabled() {
                return FeatureConfig.isFeatureTvGuideEnabled();
            }
        }),
        POPULAR(R.drawable.icon_popular, R.string.menu_popular, new MenuItemEnabledInterface() {
            @Override
            public boolean isItemEnabled() {
                return FeatureConfig.isFeaturePopularEnabled();
            }
        }),
        USER_GUIDE(R.drawable.icon_user_guide, R.string.menu_user_guide,
                    new MenuItemEnabledInterface() {
                        @Override
                        public boolean isItemEnabled() {
                            return !App.isTvDongle();
                        }
                    }
        ),
        SETTINGS(R.drawable.icon_settings, R.string.menu_settings, MENU_ITEM_ENABLED),
        DEVICES(R.drawable.icon_devices, R.string.menu_devices, MENU_ITEM_DISABLED),
        PROFILE(R.drawable.icon_profile, R.string.menu_profile,
                MENU_ITEM_DISABLED),
        OFFLINE(R.drawable.icon_offline, R.string.menu_offline,
                MENU_ITEM_DISABLED),
        ABOUT(R.drawable.icon_about, R.string.menu_about, MENU_ITEM_ENABLED),
        CONNECTED_APPS(R.drawable.icon_connected_apps, R.string.menu_connected_apps, new MenuItemEnabledInterface() {
                            @Override
                            public boolean isItemEnabled() {
                                return FeatureConfig.isFeatureConnectedAppsEnabled() && !App.isTvDongle();
                            }
                        }),
        LOGOUT(R.drawable.icon_logout, R.string.menu_logout, MENU_ITEM_ENABLED);

        private MenuItemEnabledInterface delegate;
        private int icon;
        /**
         * A string resource id, separate from Enum.name(), which onClick sends to analytics.
         */
        private int name;

        MenuItem(int icon, int name, MenuItemEnabledInterface delegate) {
            this.icon = icon;
            this.name = name;
            this.delegate = delegate;
        }

        /**
         * Asks the delegate on every call, so feature-config answers depend on when this is
         * called.
         */
        public boolean isEnabled() {
            return delegate.isItemEnabled();
        }
    }

    interface MenuItemEnabledInterface {
        boolean isItemEnabled();
    }
}
