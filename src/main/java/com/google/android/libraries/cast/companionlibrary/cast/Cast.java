/*
 * Routes each Cast API call either to the Google Play services Cast API or, when the client passed
 * in is a CastorApiClient, to a local substitute. The branch is picked on every call by an
 * instanceof test on the GoogleApiClient argument, so callers use one entry point for both kinds
 * of client. Static state holds the current media route and the one message callback registered
 * for a CastorApiClient. setRoute must run before join or launch with such a client, because both
 * read the route's id.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.cast.companionlibrary.utils.LogUtils;

import java.io.IOException;

public class Cast{
	// Forwards calls to the Google Cast API, or handles them locally for a CastorApiClient.
	static class CastApi{
		

		/**
		 * Single callback kept for a CastorApiClient; the namespace is not stored, so a later
		 * registration replaces this one under any namespace, and a removal under any namespace
		 * clears it.
		 */
		static com.google.android.gms.cast.Cast.MessageReceivedCallback messageReceivedCallback;
		/**
		 * Static and shared by every caller; its id becomes the session id of the results built
		 * for a CastorApiClient.
		 */
		static MediaRouter.RouteInfo mRoute;
		
		public static void logNotImplemented() {
			LogUtils.LOGD("CastApi", "NotImplemented");
		}

		  static void setRoute(MediaRouter.RouteInfo route) {
		    mRoute = route;
		  }

		  static MediaRouter.RouteInfo getRoute() {
		    return mRoute;
		  }

		  public static void setVolume(GoogleApiClient apiClient, double volume)
		      throws IOException, IllegalArgumentException, IllegalStateException { 
		    // For a CastorApiClient the call only logs, so the volume stays as it was and no
		    // exception is thrown.
		    if (apiClient instanceof CastorApiClient) { 
		    	logNotImplemented();
		    } else {
		    	com.google.android.gms.cast.Cast.CastApi.setVolume(apiClient, volume);
		    }
		  }

		  public static double getVolume(GoogleApiClient apiClient) throws IllegalStateException {
		    if (apiClient instanceof CastorApiClient) { 
		    	// Fixed value for a CastorApiClient; 128F widens to the double 128.0 whatever
		    	// setVolume was given.
		    	return 128F;
		    } else {
		    	return com.google.android.gms.cast.Cast.CastApi.getVolume(apiClient);
		    }
		  }

		  public static boolean isMute(GoogleApiClient apiClient) throws IllegalStateException {
		    if (apiClient instanceof CastorApiClient) { 
		    	// A CastorApiClient is reported as unmuted whatever setMute was given, since
		    	// setMute only logs for it.
		    	return false;
		    } else {
		    	return com.google.android.gms.cast.Cast.CastApi.isMute(apiClient); 
		    }
		  }

		  public static void setMute(GoogleApiClient apiClient, boolean mute)
		      throws IOException, IllegalStateException {
		    if (apiClient instanceof CastorApiClient) { 
		    	logNotImplemented(); 
		    } else {
		    	com.google.android.gms.cast.Cast.CastApi.setMute(apiClient, mute);
		    }
		  }

		  public static void requestStatus(GoogleApiClient apiClient)
		      throws IOException, IllegalStateException {
		    // For a CastorApiClient nothing happens at all, not even a log line.
		    if (!(apiClient instanceof CastorApiClient)) { 
		    	com.google.android.gms.cast.Cast.CastApi.requestStatus(apiClient); 
		    	}
		  }

		  public static PendingResult<com.google.android.gms.cast.Cast.ApplicationConnectionResult> joinApplication(
		      GoogleApiClient apiClient, String applicationId, String sessionId) {
		    if (apiClient instanceof CastorApiClient) { 
		    	// The result is posted at once, so a callback set on the returned object gets it
		    	// either from the handler message or directly in setResultCallback.
		    	CastorPendingResult<com.google.android.gms.cast.Cast.ApplicationConnectionResult> pendingResult = new CastorPendingResult<com.google.android.gms.cast.Cast.ApplicationConnectionResult>(); 
		    	// The result reports status "OK", session id equal to the current route id,
		    	// wasLaunched true and CastStatusCodes.SUCCESS; applicationId and sessionId are
		    	// not consulted. getRoute() must be non-null here, which needs an earlier setRoute
		    	// call.
		    	pendingResult.post(new CastorApplicationConnectionResult("OK", getRoute().getId(), true, CastStatusCodes.SUCCESS) );
		    	return pendingResult; 
		    } else {
		    	return com.google.android.gms.cast.Cast.CastApi.joinApplication(apiClient, applicationId, sessionId);
		    }
		  }

		  public static PendingResult<com.google.android.gms.cast.Cast.ApplicationConnectionResult> launchApplication(
		      GoogleApiClient apiClient, String applicationId, LaunchOptions options) {
			  // Any exception from either branch, including a null route, propagates to the
			  // caller.
			  if (apiClient instanceof CastorApiClient ) { 
				  CastorPendingResult<com.google.android.gms.cast.Cast.ApplicationConnectionResult> pendingResult = new CastorPendingResult<com.google.android.gms.cast.Cast.ApplicationConnectionResult>(); 
			    	// Builds the same result as joinApplication; applicationId and the launch
			    	// options are not read for a CastorApiClient.
			    	pendingResult.post(new CastorApplicationConnectionResult("OK", getRoute().getId(), true, CastStatusCodes.SUCCESS) );
			    	return pendingResult;
			  } else {
			    return com.google.android.gms.cast.Cast.CastApi.launchApplication(apiClient, applicationId, options);
			  }
		  }

		  public static PendingResult<Status> stopApplication(GoogleApiClient apiClient,
		      String sessionId) {
		    if (apiClient instanceof CastorApiClient) { 
		    	logNotImplemented();
		    	// A CastorApiClient gets null rather than a PendingResult, so a caller must test
		    	// for null before setting a result callback.
		    	return null; 
		    } else {
		    	return com.google.android.gms.cast.Cast.CastApi.stopApplication(apiClient, sessionId);
		    }
		  }

		  public static void setMessageReceivedCallbacks(GoogleApiClient apiClient,
		      String namespace,
		      com.google.android.gms.cast.Cast.MessageReceivedCallback callback)
		      throws IOException, IllegalStateException {
		    if (apiClient instanceof CastorApiClient) { 
		    	// Only the callback is kept, so messages for a CastorApiClient reach it through
		    	// this static field rather than through the Cast API.
		    	messageReceivedCallback = callback; 
		    } else {
		    	com.google.android.gms.cast.Cast.CastApi.setMessageReceivedCallbacks(apiClient, namespace, callback);
		    }
		  }

		  public static void removeMessageReceivedCallbacks(GoogleApiClient apiClient,
		      String namespace) throws IOException, IllegalArgumentException {
		    if (apiClient instanceof CastorApiClient) { 
		    	messageReceivedCallback = null; 
		    } else {
		    	com.google.android.gms.cast.Cast.CastApi.removeMessageReceivedCallbacks(apiClient, namespace);
		    }
		  }

		  public static PendingResult<Status> sendMessage(GoogleApiClient apiClient, String namespace,
		      String message) {
		    if (apiClient instanceof CastorApiClient) { 
		    	logNotImplemented();
		    	// Nothing is sent for a CastorApiClient; the null return must be tested before a
		    	// result callback is set.
		    	return null; 
		    } else {
		    	return com.google.android.gms.cast.Cast.CastApi.sendMessage(apiClient, namespace, message);
		    }
		  }

		  public static String getApplicationStatus(GoogleApiClient apiClient)
		      throws IllegalStateException {
		    if (apiClient instanceof CastorApiClient) { 
		    	logNotImplemented();
		    	// Returns null for a CastorApiClient, unlike the "OK" status carried by the join
		    	// and launch results.
		    	return null; 
		    } else {
		    	return com.google.android.gms.cast.Cast.CastApi.getApplicationStatus(apiClient);
		    }
		  }
	}
}
