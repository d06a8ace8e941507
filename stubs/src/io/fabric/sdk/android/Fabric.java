// Stand-in for Fabric (not served): with(..) marks Fabric initialized and logs which kits it was
// given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the first Fabric passed to with(..) and only logs its kits' class names; unlike the real
 * Fabric, which starts each kit, this stub never initializes or runs a kit.
 */
public class Fabric {

    private static final String TAG = "Fabric";

    private static volatile Fabric singleton;

    private final Kit[] kits;
    private final Logger logger;

    private Fabric(Kit[] kits, Logger logger) {
        this.kits = kits;
        this.logger = logger;
    }

    /**
     * The first Fabric given stays; later calls return it unchanged.
     */
    public static Fabric with(Fabric fabric) {
        synchronized (Fabric.class) {
            if (singleton == null) {
                singleton = fabric;
                List<String> names = new ArrayList<>();
                for (Kit kit : fabric.kits) {
                    names.add(kit.getClass().getSimpleName());
                }
                fabric.logger.log(Log.DEBUG, TAG, "Initialized with kits " + names, false);
            }
            return singleton;
        }
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public static class Builder {

        private Kit[] kits = new Kit[0];
        private Logger logger = new DefaultLogger(Log.INFO);

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, logger);
        }
    }
}
