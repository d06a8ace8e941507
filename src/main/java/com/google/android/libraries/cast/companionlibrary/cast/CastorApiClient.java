/*
 * Stands in for a GoogleApiClient, so that Cast.CastApi can detect it with instanceof and handle
 * calls locally. It reports itself as connected at all times. Other queries return false or null,
 * and most lifecycle and listener methods only write a not-implemented debug line. No state is
 * held, so every instance behaves the same.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.cast.companionlibrary.utils.LogUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

public class CastorApiClient extends GoogleApiClient {

	public static void logNotImplemented() {
		LogUtils.LOGD("CastorApiClient", "NotImplemented");

	}

	@Override
	public boolean hasConnectedApi(@NonNull Api<?> api) {
		logNotImplemented();
		// Reports no API as connected even though isConnected returns true.
		return false;
	}

	@Override
	public @NonNull
	ConnectionResult getConnectionResult(@NonNull Api<?> api) {
		logNotImplemented();
		return null;
	}

	@Override
	public void connect() {
		// No connection is made and no callbacks fire, since registering them is also a no-op.
		logNotImplemented();
	}

	@Override
	public ConnectionResult blockingConnect() {
		logNotImplemented();
		return null;
	}

	@Override
	public ConnectionResult blockingConnect(long timeout, @NonNull TimeUnit unit) {
		logNotImplemented();
		return null;
	}

	@Override
	public void disconnect() {

	}

	@Override
	public void reconnect() {
		logNotImplemented();

	}

	@Override
	public PendingResult<Status> clearDefaultAccountAndReconnect() {
		logNotImplemented();
		return null;
	}

	@Override
	public void stopAutoManage(@NonNull FragmentActivity lifecycleActivity) {
		logNotImplemented();

	}

	@Override
	public boolean isConnected() {
		// Fixed true, so code that checks the connection before calling Cast.CastApi proceeds with
		// this client.
		return true;
	}

	@Override
	public boolean isConnecting() {
		logNotImplemented();
		return false;
	}

	@Override
	public void registerConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
		// The listener is not stored, so isConnectionCallbacksRegistered still returns false after
		// this call.
		logNotImplemented();

	}

	@Override
	public boolean isConnectionCallbacksRegistered(@NonNull ConnectionCallbacks listener) {
		logNotImplemented();
		return false;
	}

	@Override
	public void unregisterConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
		logNotImplemented();

	}

	@Override
	public void registerConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
		logNotImplemented();

	}

	@Override
	public boolean isConnectionFailedListenerRegistered(@NonNull OnConnectionFailedListener listener) {
		logNotImplemented();
		return false;
	}

	@Override
	public void unregisterConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
		logNotImplemented();

	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		logNotImplemented();

	}
}
