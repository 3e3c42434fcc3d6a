/*
 * Wraps one Android runtime permission request for one activity. A caller sets the activity,
 * permission and string resources, then calls requestPermission. If the permission is already
 * held, or the device runs below Android M, onGranted runs at once. Otherwise the system dialog is
 * shown, preceded by a rationale dialog when Android asks for one. The activity must forward
 * onRequestPermissionsResult to handleResult, which picks granted, denied or permanently denied.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public abstract class PermissionRequest {

    /**
     * Shared by all instances, so each new request gets the next code: 100, 101, 102 and so on.
     */
    protected static int nextRequestCode = 100;

    private Activity activity;

    protected int requestCode;
    protected String permission;

    private int titleRes;
    private int messageRes;
    private int deniedRes;
    private int permanentlyDeniedRes;

    public PermissionRequest() {
        requestCode = nextRequestCode++;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setDeniedRes(int deniedRes) {
        this.deniedRes = deniedRes;
    }

    public void setPermanentlyDeniedRes(int permanentlyDeniedRes) {
        this.permanentlyDeniedRes = permanentlyDeniedRes;
    }

    /**
     * Below Android M permissions are granted at install, so nothing is reported missing.
     */
    private boolean isPermissionMissing() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission() {
        if (isPermissionMissing()) {
            // When a rationale is due, the dialog's OK button sends the request instead of sending
            // it directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                showRationale();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{ permission }, requestCode);
            }
        }
        else {
            onGranted();
        }
    }

    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other requests' codes are ignored, so one activity can forward every result
        // to several requests.
        if (requestCode == this.requestCode) {
            // An empty result array, as after an interrupted dialog, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onGranted();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // A rationale is still due, so the user can be asked again: a plain denial.
                onDenied();
            } else {
                // No rationale after a denial means Android will not show the dialog again, so the
                // denial is treated as permanent.
                onDeniedPermanently();
            }
        }
    }

    protected abstract void onGranted();

    protected void onDenied() {
        showMessage(deniedRes);
    }

    protected void onDeniedPermanently() {
        showMessage(permanentlyDeniedRes);
    }

    /**
     * The string resource takes the app name as its format argument; the message is shown as a
     * warning.
     */
    private void showMessage(int res) {
        String applicationName = activity.getResources().getString(R.string.app_name);
        String message = String.format(activity.getResources().getString(res), applicationName);
        MessageBar.showMessage(activity, message, false);
    }

    protected void showRationale() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        String applicationName = activity.getResources().getString(R.string.app_name);
        String message =String.format(
                activity.getResources().getString(messageRes), applicationName);
        alertDialog.setTitle(activity.getResources().getString(titleRes));
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is sent with the same code, so the result still reaches this
                        // object's handleResult.
                        ActivityCompat.requestPermissions(
                                activity, new String[]{ permission }, requestCode);
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Presets fine location and its GPS messages; the camera variant below does the same for the
     * camera.
     */
    public void configureGpsPermission(Activity activity) {
        setActivity(activity);
        setPermission("android.permission.ACCESS_FINE_LOCATION");
        setPermanentlyDeniedRes(R.string.gpsPermissionPermanentlyDenied);
        setDeniedRes(R.string.gpsPermissionDenied);
        setTitleRes(R.string.gpsTitleRationale);
        setMessageRes(R.string.gpsRationale);
    }

    public void configureCameraPermission(Activity activity) {
        setActivity(activity);
        setPermission("android.permission.CAMERA");
        setPermanentlyDeniedRes(R.string.cameraPermissionPermanentlyDenied);
        setDeniedRes(R.string.cameraPermissionDenied);
        setTitleRes(R.string.cameraTitleRationale);
        setMessageRes(R.string.cameraRationale);
    }
}
