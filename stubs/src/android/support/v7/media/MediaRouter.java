// Stand-in for the support library's mediarouter MediaRouter (mediarouter-v7 is not among the
// served support 27 libraries). Only RouteInfo and ControlRequestCallback are used: the
// stand-in VideoCastManager drives its one pretend Cast device itself, so a route here takes no
// remote-playback control requests and answers each with an error.
package android.support.v7.media;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class MediaRouter {

    private MediaRouter() {
    }

    public static class RouteInfo {

        private final String id;

        RouteInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * The error reaches the callback on the main thread, after this call returns.
         */
        public void sendControlRequest(final Intent intent, final ControlRequestCallback callback) {
            if (callback == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onError("Route " + id + " does not handle " + intent.getAction(), null);
                }
            });
        }
    }

    public static abstract class ControlRequestCallback {

        public void onResult(Bundle data) {
        }

        public void onError(String error, Bundle data) {
        }
    }
}
