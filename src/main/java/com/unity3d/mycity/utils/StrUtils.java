/*
 * Treats null, empty and whitespace-only strings as blank by trimming them first.
 */
package com.unity3d.mycity.utils;

public abstract class StrUtils {

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	private StrUtils() {
	}

}
