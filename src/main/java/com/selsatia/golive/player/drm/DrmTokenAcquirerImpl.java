/*
 * Supplies the DRM layer with the current authentication token. The token is fetched from
 * DataManager on a new thread while the caller blocks for the result. A failed load triggers a
 * token refresh and one retry. Any failure that remains yields an empty string instead of an
 * exception.
 */
package com.selsatia.golive.player.drm;

import android.content.Context;
import android.support.annotation.NonNull;

import com.selsatia.client.integrationlayer.api.DrmTokenAcquirer;
import com.selsatia.golive.App;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.utils.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class DrmTokenAcquirerImpl implements DrmTokenAcquirer {
    private static final String TAG = DrmTokenAcquirerImpl.class.getName();

    private final Context context;

    /**
     * Created lazily by getInstance with the application context and reused afterwards.
     */
    static DrmTokenAcquirerImpl instance;

    private DrmTokenAcquirerImpl(Context context) {
        this.context = context;
    }

    public static DrmTokenAcquirerImpl getInstance() {
        if (instance == null) {
            instance = new DrmTokenAcquirerImpl(App.getContext());
        }
        return instance;
    }

    /**
     * Returns authentication token at this moment (or makes a blocking request if necessary)
     *
     * @return @NonNull String with token
     */
    @Override
    public @NonNull String acquireAuthenticationToken() {
        Log.d(TAG, "acquireAuthenticationToken() called");
        // Blocks until the worker thread finishes, including any refresh and retry.
        String token = getAuthenticationToken(context);
        Log.d(TAG, String.format("acquireAuthenticationToken() result: %s",
                token == null || token.isEmpty() ? "empty" : "<hidden>"));
        return token;
    }

    private @NonNull String getAuthenticationToken(Context context) {
        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                String token = "";
                try {
                    token = performAuthorizedLoad();
                } catch (LoadDataException e) {
                    // Only errors other than NOT_AUTHENTICATED are logged and reported, but every
                    // LoadDataException still leads to the refresh and the single retry below.
                    if (e.getError() != com.selsatia.golive.model.Error.Codes.NOT_AUTHENTICATED) {
                        Log.e(TAG, "getAuthenticationToken() failed; e = ", e);
                        Log.logCrashlyticsException(e);
                    }
                    try {
                        DataManager.getInstance(context).refreshCurrentToken();
                        token = performAuthorizedLoad();
                    } catch (LoadDataException e1) {
                        // If the retry also fails, token keeps its initial empty value.
                        Log.e(TAG, "getAuthenticationToken() failed; e = ");
                        Log.logCrashlyticsException(e1);
                    }
                }
                return token;
            }

            private String performAuthorizedLoad() throws LoadDataException {
                return DataManager.getInstance(context).getAuthdata().token;
            }
        };
        // Wrapping the callable in a FutureTask lets get() wait for the thread and receive its
        // return value.
        FutureTask<String> futureTask = new FutureTask<>(callable);
        Thread thread = new Thread(futureTask);
        thread.start();

        try {
            // Interruption, or an exception escaping the callable, ends in the catch below, which
            // returns the empty string.
            return futureTask.get();
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving authentication token", e);
            return "";
        }
    }
}
