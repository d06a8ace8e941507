/*
 * Replaces a registered device with this one through the authorized load path. It deletes the
 * given device, registers a device built from this device's id, then fetches channels again with
 * the flag set to true. The steps run in that fixed order, and any failure is thrown as
 * LoadDataException to the base loader before the later steps run.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.loader.result.ReplaceResult;
import com.selsatia.golive.model.Device;
import com.selsatia.golive.model.ServiceDevice;
import com.selsatia.golive.player.PlayerFactory;

public class ReplaceDeviceLoader extends BaseAuthLoader<ReplaceResult> {

    private final ServiceDevice deviceToDelete;

    public ReplaceDeviceLoader(Context context, ServiceDevice deviceToDelete) {
        super(context);
        this.deviceToDelete = deviceToDelete;
    }

    @Override
    public LoadingResult performAuthorizedLoad() throws LoadDataException {
        // Deletion comes first, so an error here leaves this device unregistered and skips the
        // channel reload.
        DataManager.getInstance(getContext()).deleteDevice(deviceToDelete);

        Device device = new Device(PlayerFactory.getDeviceId(getContext()));
        DataManager.getInstance(getContext()).initDevice(device);

        DataManager.getInstance(getContext()).getChannels(true);
        return new ReplaceResult(true);
    }
}
