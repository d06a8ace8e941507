/*
 * Wraps a Context so that any request for the platform's overscroll edge or glow drawable returns
 * the app's own overscroll_glow drawable instead. The constructor builds a Resources subclass from
 * the base context's assets, display metrics and configuration. getResources then hands out that
 * subclass in place of the base resources. The subclass resolves the two internal drawable ids by
 * reflection when it is created and compares every getDrawable id against them.
 */
package com.selsatia.golive.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.selsatia.golive.R;
import com.selsatia.golive.utils.Log;

public class ContextWrapperEdgeEffect extends ContextWrapper {
    private static final String TAG = ContextWrapperEdgeEffect.class.getName();

    private ResourcesEdgeEffect resourcesEdgeEffect;

    private class ResourcesEdgeEffect extends Resources {
        /**
         * Both ids are resolved while the subclass is constructed. A failed lookup leaves an id at
         * 0.
         */
        private int overscroll_edge = getPlatformDrawableId("overscroll_edge");
        private int overscroll_glow = getPlatformDrawableId("overscroll_glow");

        public ResourcesEdgeEffect(AssetManager assets, DisplayMetrics metrics, Configuration config) {
            super(assets, metrics, config);
        }

        /**
         * Reads a static int field of the platform's internal drawable R class by reflection.
         * Every failure is logged and yields 0.
         */
        private int getPlatformDrawableId(String name) {
            try {
                int id = ((Integer) Class.forName("com.android.internal.R$drawable").getField(name).get(null)).intValue();
                return id;
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Cannot find internal resource class; e = ", e);
            } catch (NoSuchFieldException e) {
                Log.e(TAG, "Internal resource id does not exist: " + name + "; e = ", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Cannot access internal resource id: " + name + "; e = ", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Cannot access internal resource id: " + name + "; e = ", e);
            }
            return 0;
        }

        @Override
        public Drawable getDrawable(int id) throws NotFoundException {
            // The replacement is loaded through the base context's resources rather than this
            // object, so the request does not come back into this override.
            if(id == overscroll_glow || id == overscroll_edge) return getBaseContext().getResources().getDrawable(R.drawable.overscroll_glow);
            return super.getDrawable(id);
        }

    }

    /**
     * Reuses the base resources' asset manager, metrics and configuration, so every other resource
     * resolves as it would in the base context.
     */
    public ContextWrapperEdgeEffect(Context base) {
        super(base);
        final Resources resources = base.getResources();
        resourcesEdgeEffect = new ResourcesEdgeEffect(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
    }

    @Override
    public Resources getResources() {
        return resourcesEdgeEffect;
    }
}
