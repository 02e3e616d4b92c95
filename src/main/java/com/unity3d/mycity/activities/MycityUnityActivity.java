/*
 * Hosts the Unity player inside a custom layout with a splash overlay, and passes the intent's
 * data URI to a Unity callback once the game has registered one. onCreate moves the Unity view
 * into a placeholder and creates the notification, system-info and OBB helpers, which the getters
 * return as Object. A URI that arrives before SetActivityIsReady is held in data and delivered
 * when that method names the callback target. After delivery it is cleared from both the field and
 * the intent, so it is sent only once.
 */
package com.unity3d.mycity.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.apollo.lilycity.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.mycity.activities.components.LoadObbComponent;
import com.unity3d.mycity.nativeapi.LocalNotificationController;
import com.unity3d.mycity.nativeapi.SystemInfoFacade;
import com.unity3d.mycity.utils.LogConsole;
import com.unity3d.mycity.utils.activities.CompositeUnityActivity;
import com.unity3d.player.UnityPlayer;

public final class MycityUnityActivity extends CompositeUnityActivity {
    private static LogConsole lc = new LogConsole(MycityUnityActivity.class);
    private LocalNotificationController localNotificationController;
    private SystemInfoFacade systemInfoFacade;

    private LoadObbComponent loadObbComponent;
    private Uri data;
    private boolean isActivityReady;
    private String callBackGameObjectName;
    private String callBackMethodName;
    private View splashScreen;

    public Object getLocalNotificationController() {
        return localNotificationController;
    }

    public Object getSystemInfoFacade() {
        return systemInfoFacade;
    }

    public Object getObbLoader() {
        return loadObbComponent;
    }

    /**
     * Posts the removal to the UI thread, so callers on other threads can use it; the null check
     * makes repeat calls do nothing.
     */
    public void hideSplashScreen() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (splashScreen != null) {
                    ((ViewGroup) splashScreen.getParent()).removeView(splashScreen);
                    splashScreen = null;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any player left in the inherited field is quit and cleared before the superclass
        // onCreate runs.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);
        lc.log();

        // The content view's first child is taken as the Unity view and moved into the placeholder
        // of the inflated layout, so that layout, including the splash overlay, wraps it.
        ViewGroup contentView = findViewById(android.R.id.content);
        View unityView = contentView.getChildAt(0);

        contentView.removeView(unityView);
        LayoutInflater.from(this).inflate(R.layout.mycity_unity_activity, contentView);

        FrameLayout placeholder = findViewById(R.id.unity_player_holder);
        placeholder.addView(unityView);
        unityView.requestFocus();

        splashScreen = findViewById(R.id.splash_overlay);

        localNotificationController = new LocalNotificationController(this);
        systemInfoFacade = new SystemInfoFacade(this);
        loadObbComponent = new LoadObbComponent(this);
        AddComponent(loadObbComponent);
    }

    public void SetActivityIsReady(String callBackGameObjectName, String callBackMethodName) {
        isActivityReady = true;
        this.callBackGameObjectName = callBackGameObjectName;
        this.callBackMethodName = callBackMethodName;

        if (data != null) {
            UnityPlayer.UnitySendMessage(callBackGameObjectName, callBackMethodName, data.toString());
            data = null;
            getIntent().setData(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();

        if (intent != null) {
            // The URI is kept in data even when it cannot be delivered yet, so SetActivityIsReady
            // can send it later. Clearing the intent's data stops the next onResume from sending
            // it again.
            Uri uri = data = intent.getData();

            if (isActivityReady && uri != null) {
                UnityPlayer.UnitySendMessage(callBackGameObjectName, callBackMethodName, data.toString());
                data = null;
                intent.setData(null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Any Throwable from the superclass teardown is recorded to Crashlytics instead of
        // propagating.
        try {
            super.onDestroy();
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
