package com.selsatia.golive.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FontsManager {

    /**
     * Held strongly, so the weak reference that getInstance hands out is never cleared before the
     * caller reads it. The fonts themselves stay cached weakly.
     */
    private volatile static FontsManager instance;
    private HashMap<String, WeakReference<Typeface>> typefaces;
    private Context context;

    private FontsManager(Context context) {
        typefaces = new HashMap<>();

        if(this.context == null)
            this.context = context;
    }

    /**
     * The application context of the first call is kept; later calls reuse it.
     */
    public static WeakReference<FontsManager> getInstance(Context context) {
        if (instance == null) {
            synchronized (FontsManager.class) {
                if (instance == null)
                    instance = new FontsManager(context.getApplicationContext());
            }
        }
        return new WeakReference<>(instance);
    }

    public Typeface getFont(String name) {
        WeakReference<Typeface> typefaceWR = typefaces.get(name);
        // Typefaces are cached weakly. A collected one is reloaded from assets and cached again.
        if(typefaceWR != null && typefaceWR.get() != null) {
            return typefaceWR.get();
        } else {
            Typeface tf = Typeface.createFromAsset(context.getResources().getAssets(), name);
            typefaces.put(name, new WeakReference<>(tf));
            return tf;
        }
    }
}
