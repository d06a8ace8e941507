/*
 * Holds a fixed application connection result that Cast.CastApi builds for a CastorApiClient. The
 * constructor stores status text, session id, launch flag and a Status wrapping the result code,
 * and the getters return them unchanged.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.cast.companionlibrary.utils.LogUtils;

public class CastorApplicationConnectionResult
		implements
			com.google.android.gms.cast.Cast.ApplicationConnectionResult {

	public static void logNotImplemented() {
		LogUtils.LOGD("CastorApplicationConnectionResult", "NotImplemented");

	}

	private String mApplicationStatus;
	private String mSessionId;
	private Status mStatus;
	private boolean mWasLaunched;

	public CastorApplicationConnectionResult(String appStatus, String id, boolean wasLaunched, int result_code) {
		mApplicationStatus = appStatus;
		mSessionId = id;
		mWasLaunched = wasLaunched;
		// Only the code is wrapped, with no message; callers pass CastStatusCodes.SUCCESS, so
		// getStatus().isSuccess() reports success.
		mStatus = new Status(result_code);
	}

	@Override
	public String getApplicationStatus() {
		return mApplicationStatus;
	}

	@Override
	public ApplicationMetadata getApplicationMetadata() {
		// No application metadata is carried, so callers get null.
		return null;
	}

	@Override
	public String getSessionId() {
		return mSessionId;
	}

	@Override
	public boolean getWasLaunched() {
		return mWasLaunched;
	}

	@Override
	public Status getStatus() {
		return mStatus;
	}

}
