/*
 * Logs under a tag taken from a class name or given directly. Plain and warning logging do nothing
 * here. Errors are formatted and added to the Firebase Crashlytics log, and reportError records a
 * throwable as a non-fatal exception.
 */
package com.unity3d.mycity.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LogConsole {

	public LogConsole(Class<?> clazz) {
		this(clazz.getName(), false);
	}
	
	/** use this ctor for background threads */
	public LogConsole(String logTag, boolean appendThread) {
		this.appendThread = appendThread;
		this.logTag = logTag; 
	}
	
	public void log(){
	}

	public void log(String str, Object... args){
	}
	
	public void logWarning(String str, Object... args){
	}
	
	/**
	 * str is a String.format pattern, so a literal percent sign in a message must be written as %%
	 * or formatting throws.
	 */
	public void logError(String str, Object... args){
		String message = String.format(str, args);
		FirebaseCrashlytics.getInstance().log(String.format("E/TAG: %s", message));
	}
	
	public void reportError(Throwable throwable){
		FirebaseCrashlytics.getInstance().recordException(throwable);
	}

	private static String getCaller() {
		StackTraceElement elem = Thread.currentThread().getStackTrace()[5];
		return elem.getMethodName() + ":" + elem.getLineNumber();
	}
	
	private static String getThreadInfo() {
		return Thread.currentThread().toString();
	}
	
	private String getLogString(String msg) {
		String caller = getCaller();
		String threadInfo = appendThread ? " " + getThreadInfo() : "";
		return caller + " " + msg + threadInfo;
	}
	
	final private boolean appendThread;
	final private String logTag;
}
