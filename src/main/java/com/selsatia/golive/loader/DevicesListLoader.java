/*
 * Fetches the device list from DataManager and wraps it in a DevicesResult. BaseAuthLoader retries
 * once after a token refresh if the request fails as not authenticated.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.loader.result.DevicesResult;
import com.selsatia.golive.loader.result.LoadingResult;

public class DevicesListLoader extends BaseAuthLoader<DevicesResult> {


    public DevicesListLoader(Context context) {
        super(context);
    }

    @Override
    public LoadingResult performAuthorizedLoad() throws LoadDataException {
        DataManager dataManager = DataManager.getInstance(getContext());

        return new DevicesResult(dataManager.getDevices());
    }
}
