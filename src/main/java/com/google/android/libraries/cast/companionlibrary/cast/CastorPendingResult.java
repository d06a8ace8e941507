/*
 * Delivers one result to one callback asynchronously. post stores the result and sends an empty
 * message to a Handler, whose handleMessage later hands the result to the registered callback. If
 * the callback is set after a result is stored, setResultCallback calls it directly and clears the
 * field, so the pending message finds no callback and the result arrives once. Blocking waits,
 * cancellation and timed callbacks only log.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.libraries.cast.companionlibrary.utils.LogUtils;

import java.util.concurrent.TimeUnit;

public class CastorPendingResult<R extends Result> extends PendingResult {

	public static void logNotImplemented() {
		LogUtils.LOGD("CastorPendingResult", "NotImplemented");
	}

	ResultCallback mResultCallback = null;
	R mResult = null;

	// Delivers the posted result to the registered callback on the handler's thread.
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Skips delivery when no callback is set yet or setResultCallback already delivered
			// and cleared it.
			if (mResultCallback != null) {
				Log.w("CastorPendingResult",  "callback from handler");
				mResultCallback.onResult(mResult);
			}
		}
	};

	public void post(R result) {
		// The message carries no data; it only triggers handleMessage, which reads mResult.
		Message msg = Message.obtain(null, 0, 0, 0);
		// Stored before sending, so handleMessage and any later setResultCallback both see the
		// result.
		mResult = result;
		mHandler.sendMessage(msg);
	}

	@Override
	public @NonNull
	Result await() {
		logNotImplemented();
		return null;
	}

	@Override
	public @NonNull
	Result await(long timeout, @NonNull TimeUnit unit) {
		logNotImplemented();
		return null;
	}

	@Override
	public void cancel() {
		logNotImplemented();

	}

	@Override
	public boolean isCanceled() {
		logNotImplemented();
		// Reports not canceled, since cancel only logs.
		return false;
	}

	@Override
	public void setResultCallback(@NonNull ResultCallback callback) {
		mResultCallback = callback;
		// A result already posted is delivered at once instead of through the handler.
		if(mResult != null){
			// Cleared before the direct call, so the handler message still queued from post skips
			// delivery and the callback runs once.
			mResultCallback = null;
			Log.w("CastorPendingResult",  "Result allready defined");
			callback.onResult(mResult); 
		}
	}

	@Override
	public void setResultCallback(@NonNull ResultCallback callback, long time, @NonNull TimeUnit units) {
		logNotImplemented();

	}
}
