package com.selsatia.golive.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FontsManager {

    /**
     * Held weakly, so the singleton and its cached fonts can be collected once no caller keeps a
     * strong reference. The next getInstance then builds a fresh one with that call's context.
     */
    private volatile static WeakReference<FontsManager> instance;
    private HashMap<String, WeakReference<Typeface>> typefaces;
    private Context context;

    private FontsManager(Context context) {
        typefaces = new HashMap<>();

        if(this.context == null)
            this.context = context;
    }

    /**
     * The context passed here is kept only when a new instance is created. Later calls reuse the
     * first one.
     */
    public static WeakReference<FontsManager> getInstance(Context context) {
        if (instance == null || instance.get() == null) {
            synchronized (FontsManager.class) {
                if (instance == null || instance.get() == null)
                    instance = new WeakReference<>(new FontsManager(context));
            }
        }
        return instance;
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
