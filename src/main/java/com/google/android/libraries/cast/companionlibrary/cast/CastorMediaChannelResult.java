/*
 * Wraps a result code in a Status to serve as a RemoteMediaPlayer media channel result. It carries
 * no custom data.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.cast.companionlibrary.utils.LogUtils;

import org.json.JSONObject;

public class CastorMediaChannelResult
		implements
			RemoteMediaPlayer.MediaChannelResult {

	/**
	 * Its log lines appear under the CastorMediaChannelResult tag.
	 */
	public static void logNotImplemented() {
		LogUtils.LOGD("CastorMediaChannelResult", "NotImplemented");
	}

	private Status mStatus;

	public CastorMediaChannelResult(int result_code) {
		// The Status holds only the code passed in; success depends entirely on the caller's
		// choice.
		mStatus = new Status(result_code);
	}

	@Override
	public JSONObject getCustomData() {
		logNotImplemented();
		// Always null here, after a not-implemented log line.
		return null;
	}

	@Override
	public Status getStatus() {
		return mStatus;
	}

}
