/*
 * Shows an overlay over the activity that gets the expansion (OBB) file and reports the outcome to
 * Unity. loadObb or loadObbFromUrl picks a controller and connects it. loadObbInternal then
 * inflates the overlay, checks that storage is mounted and writable, and starts or attaches the
 * download. The IDownloaderClient callbacks drive the progress, network and error views. When the
 * download completes, or the user retries, forceUnityCheckObbFile opens an invisible activity; its
 * result sends IsObbLoaded to Unity, whose answer arrives in onObbLoadedResult and either removes
 * the overlay or restarts loading. Controller connection follows onResume and onPause.
 */
package com.unity3d.mycity.activities.components;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.apollo.lilycity.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.ObbDownloadState;
import com.unity3d.mycity.activities.JustReturnInvisibleActivity;
import com.unity3d.mycity.logic.obb.DevObbController;
import com.unity3d.mycity.logic.obb.ILoadObbController;
import com.unity3d.mycity.logic.obb.UnityObbDownloadController;
import com.unity3d.mycity.utils.LogConsole;
import com.unity3d.mycity.utils.YesNoDialogHolder;
import com.unity3d.mycity.utils.activities.ActivityComponentAdapter;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class LoadObbComponent extends ActivityComponentAdapter implements IDownloaderClient {
    /**
     * Request codes tell onActivityResult and onRequestPermissionsResult apart; the two activity
     * codes must differ for the switch there to route results correctly.
     */
    private final static int GOING_FROM_SETTINGS_REQUEST_CODE = 2035;
    private final static int GOING_FROM_JUST_RETURN_ACTIVITY_REQUEST_CODE = 1350;
    private final static int STORAGE_PERMISSION_REQUEST_CODE = 3927;

    private final static LogConsole lc = new LogConsole(LoadObbComponent.class);
    /**
     * Progress bar scale: onDownloadProgress maps the downloaded fraction onto 0..1000, e.g. 25 of
     * 100 bytes gives 250.
     */
    private static final int MAX_PROGRESS = 1000;
    private final Activity activity;
    /**
     * Replaced on each load call and set to null once Unity accepts the file, which is why
     * onResume and onPause check for null.
     */
    private ILoadObbController obbDownloadController;
    /**
     * Root of the overlay; stays null until ensureInit inflates the stub, so it also records
     * whether the overlay exists.
     */
    private View view;
    private ProgressBar progressBar;
    private View errorPanel;
    private TextView errorPanelTitle, errorPanelDesc;
    private Button errorPanelButton;
    private View permissionTip;
    private View permissionDialog;
    private Button permissionDialogButton;
    private TextView downloadProgressText;
    private View waitingNetworkIcon;
    private View progressPanel;
    /**
     * Unity GameObject that receives the IsObbLoaded message after the invisible activity returns.
     */
    private String obbDownloadViewGameObjectName;
    private YesNoDialogHolder useMobileNetworkOrNotDialogHolder;
    /**
     * True when the check was triggered by STATE_COMPLETED, so a negative answer from Unity means
     * it rejected a file the downloader reported as complete.
     */
    private boolean obbDownloaded;

    public void loadObbFromUrl(String obbDownloadViewGameObjectName, String fileName, String url) {
        // The controller is created here, off the UI thread; only connecting and view work are
        // posted to the UI thread.
        this.obbDownloadController = new DevObbController(url, fileName);
        this.obbDownloadViewGameObjectName = obbDownloadViewGameObjectName;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lc.log("loadObb");
                // Connecting before loadObbInternal lets startDownloadOrAttachIfExist find the
                // controller ready.
                obbDownloadController.connect();
                loadObbInternal();
            }
        });
    }

    public void loadObb(String obbDownloadViewGameObjectName) {
        this.obbDownloadController = new UnityObbDownloadController();
        this.obbDownloadViewGameObjectName = obbDownloadViewGameObjectName;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lc.log("loadObb");
                obbDownloadController.connect();
                loadObbInternal();
            }
        });
    }

    /**
     * Unity's answer to IsObbLoaded. On true it releases the controller and detaches the overlay;
     * on false it reruns loadObbInternal, which resets all views and checks storage again.
     */
    public void onObbLoadedResult(final boolean obbLoaded) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lc.log("onObbLoadedResult " + obbLoaded);
                if (obbLoaded) {
                    // If the overlay was never inflated there is nothing to remove, and the
                    // controller is kept.
                    if (view == null) {
                        return;
                    }
                    // Disconnecting and clearing the field stops onResume from reconnecting once
                    // the file is accepted.
                    obbDownloadController.disconnect();
                    obbDownloadController = null;

                    ViewGroup parent = (ViewGroup) view.getParent();
                    parent.removeView(view);
                    return;
                }
                if (obbDownloaded) {
                    lc.logError("Unity does not except downloaded obb. Probably wrong obb uploaded to play market");
                }
                //  Try loading the obb again.
                loadObbInternal();
            }
        });
    }

    public LoadObbComponent(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onResume() {
        // Paired with the disconnect in onPause, so the controller is connected only while the
        // activity is resumed.
        if (obbDownloadController != null) {
            obbDownloadController.connect();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (obbDownloadController != null) {
            obbDownloadController.disconnect();
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case GOING_FROM_JUST_RETURN_ACTIVITY_REQUEST_CODE:
                // The invisible activity has returned, so Unity is asked to check the file and is
                // passed onObbLoadedResult as the name of the reply method.
                lc.log("UnitySendMessage " + obbDownloadViewGameObjectName + " IsObbLoaded");
                UnityPlayer.UnitySendMessage(obbDownloadViewGameObjectName, "IsObbLoaded", "onObbLoadedResult");
                break;
            case GOING_FROM_SETTINGS_REQUEST_CODE:
                // Back from app settings: the check runs only if the user granted access there;
                // otherwise the permission dialog stays as it was.
                if (selfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    forceUnityCheckObbFile(false);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE: {
                // An empty grantResults array, as from an interrupted request, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    forceUnityCheckObbFile(false);
                } else {
                    // After a denial, no rationale means the system will not show its dialog
                    // again, so the button leads to app settings instead of a new request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        onUserSetAllwaysDeny();
                    } else {
                        onNeedStoragePermission();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Sizes are in bytes; dividing by 1048576 gives MiB, e.g. 52428800 bytes shows as 50.0.
        long currentProgress = progress.mOverallProgress;
        long currentTotal = progress.mOverallTotal;
        this.downloadProgressText.setText(String.format(Locale.getDefault(), activity.getString(R.string.obb_download_progress_text),
                currentProgress / 1048576f, currentTotal / 1048576f));

        // With a zero total the float division gives NaN, which casts to 0, and the text is hidden
        // on the next line.
        progressBar.setProgress((int) (currentProgress / (float) currentTotal * MAX_PROGRESS));

        setVisible(currentTotal > 0, downloadProgressText);
    }

    @Override
    public void onDownloadStateChanged(ObbDownloadState newState) {
        // Clears the indicators of the previous state first, so only the new state's view shows;
        // this needs bind to have created the dialog holder.
        setVisible(false, waitingNetworkIcon, errorPanel, useMobileNetworkOrNotDialogHolder.getDialog());
        switch (newState) {
            case STATE_FAILED_SDCARD_FULL:
                showErrorPanel(activity.getString(R.string.mobile_android_upload1));
                break;
            case STATE_FETCHING_URL:
            case STATE_CONNECTING:
                setVisible(true, waitingNetworkIcon);
                break;
            case STATE_COMPLETED:
                // true marks this check as following a finished download.
                forceUnityCheckObbFile(true);
                break;
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                setVisible(true, useMobileNetworkOrNotDialogHolder.getDialog());
                setVisible(true, waitingNetworkIcon);
                break;
            case STATE_PAUSED_NETWORK_UNAVAILABLE:
            case STATE_PAUSED_NETWORK_SETUP_FAILURE:
                showErrorPanel(activity.getString(R.string.mobile_lost_connection_desc),
                        activity.getString(R.string.mobile_lost_connection_header));
                break;
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
                showErrorPanel(activity.getString(R.string.mobile_android_upload1));
                break;
            case STATE_PAUSED_ROAMING:
                // Roaming shows no button, so the user cannot retry from the panel.
                showErrorPanel(activity.getString(R.string.state_paused_roaming), null, false);
                break;
            case STATE_FAILED_FETCHING_URL:
                showErrorPanel(activity.getString(R.string.mobile_lost_connection_desc),
                        activity.getString(R.string.mobile_lost_connection_header));
                break;
            case STATE_FAILED_UNLICENSED:
            case STATE_FAILED_CANCELED:
            case STATE_FAILED:
                showErrorPanel(activity.getString(R.string.mobile_android_upload2));
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the stub only once; inflation replaces the stub in the layout, so a second lookup
     * by its id would not find it.
     */
    private void ensureInit() {
        if (view == null) {
            view = ((ViewStub) activity.findViewById(R.id.obb_layout_stub)).inflate();
            bind();
            progressBar.setMax(MAX_PROGRESS);
            initListeners();
        }
    }

    private void bind() {
        // Reassigns view to the view found by id in the activity's hierarchy.
        view                        = activity.findViewById(R.id.obb_layout);
        progressBar                 = activity.findViewById(R.id.progress_bar);
        errorPanel                  = activity.findViewById(R.id.error_panel);
        errorPanelTitle             = activity.findViewById(R.id.error_panel_title);
        errorPanelDesc              = activity.findViewById(R.id.error_panel_desc);
        errorPanelButton            = activity.findViewById(R.id.error_panel_button);
        permissionTip               = activity.findViewById(R.id.permission_tip);
        permissionDialog            = activity.findViewById(R.id.permission_dialog);
        permissionDialogButton      = activity.findViewById(R.id.permission_dialog_button);
        downloadProgressText        = activity.findViewById(R.id.download_progress_text);
        waitingNetworkIcon          = activity.findViewById(R.id.waiting_network_icon);
        progressPanel               = activity.findViewById(R.id.progress_panel);
        // Wraps the shared yes/no view; initListeners wires its buttons and message.
        useMobileNetworkOrNotDialogHolder = new YesNoDialogHolder(activity.findViewById(R.id.yes_no_dialog));
        // The waiting-network animation starts here once; hiding and showing the icon does not
        // restart it.
        startBackgroundAnimation(R.id.waiting_network_icon_anim);
    }

    private void initListeners() {
        // Until a download starts, the retry button asks Unity to check the file;
        // startOrAttachObbDownload later rebinds it.
        errorPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forceUnityCheckObbFile(false);
            }
        });

        useMobileNetworkOrNotDialogHolder.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes resumes over cellular, no waits for WiFi; both hide the dialog first.
                setVisible(false, useMobileNetworkOrNotDialogHolder.getDialog());
                obbDownloadController.resumeDownloadOverCellularNetwork();
            }
        });
        useMobileNetworkOrNotDialogHolder.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisible(false, useMobileNetworkOrNotDialogHolder.getDialog());
                obbDownloadController.resumeDownloadOverWiFi();
            }
        });

        useMobileNetworkOrNotDialogHolder.getMessageTextView().setText(
                activity.getString(R.string.mobile_android_upload3));
    }

    private void loadObbInternal() {
        ensureInit();

        // Resets every panel so a retry starts from a clean overlay.
        setVisible(false, errorPanel, downloadProgressText, waitingNetworkIcon,
                useMobileNetworkOrNotDialogHolder.getDialog(), progressPanel, permissionDialog, permissionTip);
        setVisible(true, view);

        // Without mounted external storage, no download is attempted and the retry button leads to
        // a Unity check.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showErrorPanel(activity.getString(R.string.mobile_android_upload1));
            return;
        }

        // Write access is tested by writing a real file into the OBB directory rather than by
        // asking for the permission state; if the write fails, the permission dialog is shown.
        if (!UnityObbDownloadController.tryWriteFileToObbDir(activity, "test_perm.obb", "we are testing if we can create an obb file without a permission")) {
            onNeedStoragePermission();
            return;
        }

        startOrAttachObbDownload();
    }

    private void showErrorPanel(String desc) {
        showErrorPanel(desc, null, true);
    }

    private void showErrorPanel(String desc, String title) {
        showErrorPanel(desc, title, true);
    }

    /**
     * The title is hidden with INVISIBLE, which keeps its layout space, unless a title is given;
     * hasButton decides whether the user can retry.
     */
    private void showErrorPanel(String desc, String title, boolean hasButton) {
        lc.log("showErrorPanel %s", desc);
        setVisible(true, errorPanel);
        errorPanelTitle.setVisibility(View.INVISIBLE);
        if (title != null) {
            setVisible(true, errorPanelTitle);
            errorPanelTitle.setText(title);
        }
        errorPanelDesc.setText(desc);
        setVisible(hasButton, errorPanelButton);
    }

    private void showAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, GOING_FROM_SETTINGS_REQUEST_CODE);
    }

    private void forceUnityCheckObbFile(boolean isObbLoaded) {
        // Stored so that onObbLoadedResult can tell a rejected download from a file that is simply
        // missing.
        this.obbDownloaded = isObbLoaded;
        //  Force unity to check obb file existence
        Intent justReturnIntent = new Intent(activity, JustReturnInvisibleActivity.class);
        justReturnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The round trip through the invisible activity ends in onActivityResult, which sends the
        // Unity message.
        activity.startActivityForResult(justReturnIntent, GOING_FROM_JUST_RETURN_ACTIVITY_REQUEST_CODE);
    }

    private void startOrAttachObbDownload() {
        lc.log("startOrAttachObbDownload");
        // After the download has started, retry restarts or reattaches it instead of asking Unity
        // again, e.g. after a lost connection.
        errorPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrAttachObbDownload();
            }
        });
        setVisible(true, progressPanel);
        // This component is passed as the IDownloaderClient, so progress and state callbacks
        // arrive here.
        obbDownloadController.startDownloadOrAttachIfExist(activity, this);
    }

    private void showPermissionDialog(String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, STORAGE_PERMISSION_REQUEST_CODE);
    }

    /**
     * Checks whether the app has been granted the given permission.
     *
     * @param perm which permission do we want to check
     * @return true if the permission is granted
     */
    private boolean selfPermissionGranted(String perm) {
        // If the package info cannot be read, the method returns false, so the settings path does
        // not trigger a check.
        boolean result = true;

        final String packageName = activity.getPackageName();
        int targetSDKVersion = -1;
        try {
            final PackageInfo info =
                    activity.getPackageManager().getPackageInfo(packageName, 0);
            targetSDKVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            lc.logError("packageName: %s\nexception: %s", packageName == null ? "null" : packageName, e);
            return false;
        }

        // Apps targeting M or later use the runtime grant state; older targets use
        // PermissionChecker, which also reflects app-op restrictions.
        if (targetSDKVersion >= Build.VERSION_CODES.M) {
            result = ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED;
        } else {
            // targetSDKVersion < Android M, we have to use PermissionChecker
            result = PermissionChecker.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED;
        }

        return result;
    }

    /**
     * GONE also removes the views from layout; a null entry would throw.
     */
    private void setVisible(boolean isVisible, View... views) {
        for (View view : views) {
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void onNeedStoragePermission() {
        lc.log("onNeedStoragePermission");
        enablePermissionView(permissionDialog);
        // Each prompt rebinds the one button, so the last prompt shown decides whether it requests
        // the permission or opens settings.
        permissionDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSystemPermissionDialog();
            }
        });
    }

    private void onUserSetAllwaysDeny() {
        lc.log("onUserSetAllwaysDeny");
        enablePermissionView(permissionDialog);
        permissionDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAppSettings();
            }
        });
    }

    private void showSystemPermissionDialog() {
        lc.log("showSystemPermissionDialog");
        // The tip replaces the dialog while the system request is on screen.
        enablePermissionView(permissionTip);
        showPermissionDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Shows at most one of permissionDialog and permissionTip; any other view argument hides both.
     */
    private void enablePermissionView(View view) {
        setVisible(view == permissionDialog, permissionDialog);
        setVisible(view == permissionTip, permissionTip);
    }

    private void startBackgroundAnimation(int iconId) {
        ImageView imageView = activity.findViewById(iconId);
        // The icon's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable anim = (AnimationDrawable) imageView.getBackground();
        anim.start();
    }
}
