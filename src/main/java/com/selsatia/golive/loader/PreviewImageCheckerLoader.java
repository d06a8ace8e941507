/*
 * Looks up the preview image name of one channel on a background thread and returns it as a
 * preview URL result, with no authorization step around the call.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.loader.result.PreviewUrlResult;

public class PreviewImageCheckerLoader extends BaseLoader<PreviewUrlResult> {

    private final int channelId;

    public PreviewImageCheckerLoader(Context context, int channelId) {
        super(context);
        this.channelId = channelId;
    }

    @Override
    public LoadingResult loadInBackground() {
        // No checked exception is caught here, so this lookup declares none. Any result, null
        // included, is passed on as is.
        String url = DataManager.getInstance(getContext()).getPreviewImageName(channelId);
        return new PreviewUrlResult(url);
    }

}
