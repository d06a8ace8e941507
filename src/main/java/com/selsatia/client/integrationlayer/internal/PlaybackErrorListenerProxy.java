/*
 * Logs every playback error and passes it on to an optional listener that can be swapped at any
 * time. Player errors are sorted on the way through: an error whose exception, or any exception in
 * its cause chain, is one of a fixed set of I/O failure types is forwarded as a network error
 * instead. Network and DRM errors are forwarded as they are.
 */
package com.selsatia.client.integrationlayer.internal;

import android.support.annotation.Nullable;

import com.selsatia.client.integrationlayer.api.Logger;
import com.selsatia.client.integrationlayer.api.PlaybackErrorListener;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Logs playback errors and forwards them to a single optional delegate,
 * reporting player errors caused by network problems as network errors.
 */
class PlaybackErrorListenerProxy extends PlaybackErrorListener {

    private static final String TAG = PlaybackErrorListenerProxy.class.getName();

    /**
     * May be null or replaced at any time; while it is null, errors are only logged.
     */
    @Nullable
    private PlaybackErrorListener delegate;

    PlaybackErrorListenerProxy(@Nullable PlaybackErrorListener delegate) {
        this.delegate = delegate;
    }

    void setDelegate(@Nullable PlaybackErrorListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onPlayerError(Exception error) {
        // Logging happens before the listener check, so errors are recorded even with no listener
        // set.
        Logger.e(TAG, "onPlayerError: ", error);
        if (delegate != null) {
            // For example, a player error wrapping an HttpDataSourceException reaches the listener
            // through onNetworkError, not onPlayerError.
            if (isNetworkError(error)) {
                delegate.onNetworkError(error);
            } else {
                delegate.onPlayerError(error);
            }
        }
    }

    /**
     * If exception or any of its cause is one of network error
     * return <code>true</code>, otherwise <code>false</code>.
     */
    private boolean isNetworkError(final Throwable error) {
        if (isNetworkException(error)) {
            return true;
        } else {
            // Walks down the cause chain one link at a time, testing each cause in turn.
            Throwable exception = error;
            while (true) {
                Throwable cause = exception.getCause();
                // The walk stops when there is no further cause, or when an exception names itself
                // as its own cause.
                if (cause != null && exception != cause) {
                    if (isNetworkException(cause)) {
                        return true;
                    } else {
                        exception = cause;
                    }
                } else {
                    return false;
                }
            }
        }
    }

    private boolean isNetworkException(final Throwable exception) {
        // instanceof also matches subclasses, so a SocketTimeoutException (an
        // InterruptedIOException) or a ConnectException (a SocketException) also counts.
        return (exception instanceof SocketException ||
                exception instanceof InterruptedIOException ||
                exception instanceof EOFException ||
                exception instanceof HttpDataSource.HttpDataSourceException ||
                exception instanceof UnknownHostException);
    }

    @Override
    public void onNetworkError(Exception error) {
        Logger.e(TAG, "onNetworkError: ", error);
        if (delegate != null) {
            delegate.onNetworkError(error);
        }
    }

    @Override
    public void onDrmSessionManagerError(Exception error) {
        Logger.e(TAG, "onDrmSessionManagerError: ", error);
        if (delegate != null) {
            delegate.onDrmSessionManagerError(error);
        }
    }
}
