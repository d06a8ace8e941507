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

/**
 * Reports itself connected at all times; Cast.CastApi checks for this type and answers calls
 * locally. Most other methods only log and return false or null.
 */
public class CastorApiClient extends GoogleApiClient {

	public static void nimp() {
		LogUtils.LOGD("CastorApiClient", "NotImplemented");

	}

	@Override
	public boolean hasConnectedApi(@NonNull Api<?> api) {
		nimp();
		return false;
	}

	@Override
	public @NonNull
	ConnectionResult getConnectionResult(@NonNull Api<?> api) {
		nimp();
		return null;
	}

	@Override
	public void connect() {
		nimp();
	}

	@Override
	public ConnectionResult blockingConnect() {
		nimp();
		return null;
	}

	@Override
	public ConnectionResult blockingConnect(long timeout, @NonNull TimeUnit unit) {
		nimp();
		return null;
	}

	/**
	 * Neither logs nor changes state, so isConnected still returns true afterwards.
	 */
	@Override
	public void disconnect() {

	}

	@Override
	public void reconnect() {
		nimp();

	}

	@Override
	public PendingResult<Status> clearDefaultAccountAndReconnect() {
		nimp();
		return null;
	}

	@Override
	public void stopAutoManage(@NonNull FragmentActivity lifecycleActivity) {
		nimp();

	}

	/**
	 * True even before connect() or after disconnect(), so code that waits for a connection goes
	 * straight on to the Cast calls.
	 */
	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public boolean isConnecting() {
		nimp();
		return false;
	}

	@Override
	public void registerConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
		nimp();

	}

	@Override
	public boolean isConnectionCallbacksRegistered(@NonNull ConnectionCallbacks listener) {
		nimp();
		return false;
	}

	@Override
	public void unregisterConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
		nimp();

	}

	@Override
	public void registerConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
		nimp();

	}

	@Override
	public boolean isConnectionFailedListenerRegistered(@NonNull OnConnectionFailedListener listener) {
		nimp();
		return false;
	}

	@Override
	public void unregisterConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
		nimp();

	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		nimp();

	}
}
