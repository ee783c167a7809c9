/*
 * Wraps the FlurryAgent analytics calls behind a lazily created shared instance reached through
 * flurryAnalytics(). init() needs the cocos2d director's context: it reports the package version
 * name, starts the Flurry session with the app key, and installs the instance as the default
 * uncaught-exception handler so crashes are reported as errors. The logging methods quietly drop
 * calls whose event name, key, value, message or error is null or empty.
 */
package com.evvezo.notg;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ARFlurryAnalytics implements Thread.UncaughtExceptionHandler {
	
	private static final String appKey = "FLURRY_API_KEY_PLACEHOLDER";	
	private static ArLogging log = new ArLogging();
	private static ARFlurryAnalytics flurryAnalytics = null;
	
	/**
	 * The flag goes only to FlurryAgent.setLogEnabled; the event methods below send their events
	 * whatever it is set to.
	 */
	public void setAnalyticsEnabled(boolean isAnalyticsEnabled) {
		FlurryAgent.setLogEnabled(isAnalyticsEnabled);
	}
	
	/**
	 * The first call creates the instance and every later call returns that same one.
	 */
	public static ARFlurryAnalytics flurryAnalytics() {
		if (null == flurryAnalytics) {
			flurryAnalytics = new ARFlurryAnalytics();
		}
		
		return flurryAnalytics;
	}
	
	public void init() {
		setAppVersion();
		FlurryAgent.onStartSession(CCDirector.sharedDirector().getContext(), appKey);
		// From here on, any thread without its own handler sends its uncaught exceptions to
		// uncaughtException below.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	public void setAppVersion() {
		// get application version name
		Context ctx = CCDirector.sharedDirector().getContext();
		PackageManager packageManager = ctx.getPackageManager();
		PackageInfo pinfo = null;
		
		try {
			pinfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			log.error("Can't obtain app version name: ", e);
		}
		
		String versionName = pinfo.versionName;
		
		// An empty version name is reported as "unknown" instead.
		if (versionName.length() > 0) {
			FlurryAgent.setVersionName(versionName);
		} else {
			FlurryAgent.setVersionName("unknown");
		}
	}
	
	public void logEvent(String eventName) {
		if (null != eventName && eventName.length() > 0) {
			FlurryAgent.logEvent(eventName);
		}
	}
	
	public void logStartEvent(String eventName) {
		if (null != eventName && eventName.length() > 0) {
			// Passing true makes this a timed event, which logStopEvent ends when given the same
			// name.
			FlurryAgent.logEvent(eventName, true);
		}
	}
	
	public void logStopEvent(String eventName) {
		if (null != eventName && eventName.length() > 0) {
			FlurryAgent.endTimedEvent(eventName);
		}
	}

	public void logEvent(String eventName, String key, String value) {
		if (null != eventName && eventName.length() > 0 && null != key && key.length() > 0 
				&& null != value && value.length() > 0) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(key, value);
			
			FlurryAgent.logEvent(eventName, map);
		}
	}
	
	public void logError(String errorID, String message, Error error) {
		if (null != errorID && errorID.length() > 0 
				&& null != message && message.length() > 0 
				&& null != error) {
			FlurryAgent.onError(errorID, message, error.toString());
		}
	}

	public void countPageView() {
		FlurryAgent.onPageView();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Only the exception's message is sent as the error detail, not its stack trace.
		FlurryAgent.onError("Uncaught", "Crash!" , ex.getMessage());
	}
}
