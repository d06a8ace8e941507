/*
 * Provides a static Break method that writes one debug line under the Debug tag and holds no
 * state.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import com.google.android.libraries.cast.companionlibrary.utils.LogUtils;

public class CastorDebug {

	public CastorDebug() {
	}

	public static void Break() {
		LogUtils.LOGD("Debug", "Break");
	}
}
