package com.unity3d.mycity.utils.activities;

import android.content.Intent;

/**
 * A part of an activity that CompositeUnityActivity hands its lifecycle calls to. Each call does
 * nothing unless overridden.
 */
public class ActivityComponentAdapter {
	public void onResume() {
	}

	public void onPause() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
