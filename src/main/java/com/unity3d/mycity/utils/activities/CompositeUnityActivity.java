/*
 * Keeps an ordered list of ActivityComponentAdapter parts and passes them resume, pause, activity
 * results and permission results. For each call it runs the Unity activity's own handler first,
 * then each part in the order AddComponent added it. Parts can only be added, and the same part
 * added twice receives every call twice.
 */
package com.unity3d.mycity.utils.activities;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Unity activity that hands resume, pause, activity results and permission results to each
 * component added with AddComponent, in the order they were added.
 */
public class CompositeUnityActivity extends UnityPlayerActivity {
	private final List<ActivityComponentAdapter> components = new ArrayList<>();

	/**
	 * A part added after onResume has already run does not get that call replayed.
	 */
	protected void AddComponent(ActivityComponentAdapter component) {
		components.add(component);
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (ActivityComponentAdapter component : components) {
			component.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (ActivityComponentAdapter component : components) {
			component.onPause();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (ActivityComponentAdapter component : components) {
			component.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (ActivityComponentAdapter component : components) {
			component.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
