/*
 * Handles a tap on a posted notification. It reads the message id and click settings from the
 * broadcast's extras, reports status PUSH_SEEN through StatusPresenterImpl, and then opens a
 * target chosen by the click action type. The status report is asynchronous, so the target opens
 * without waiting for it, and its outcome lands in the empty onSuccess and onError. Exceptions
 * raised in onReceive or in opening the target are only logged.
 */
package ir.fennolin.sdk_notif.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import ir.fennolin.sdk_notif.presenter.status.StatusContract;
import ir.fennolin.sdk_notif.presenter.status.StatusPresenterImpl;

public class ActionClickReceiver extends BroadcastReceiver implements StatusContract.StatusView {

    public static final int PUSH_SEEN = 29;
    private StatusContract.StatusPresenter statusPresenter;

    public ActionClickReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The extras come from NotificationHelper's content intent. If the intent carries no
            // extras, getExtras() returns null and the resulting exception is logged by the catch
            // below.
            int notificationId = intent.getExtras().getInt("notificationId");
            String messageId = intent.getExtras().getString("pushMessageId");
            String clickActionType = intent.getExtras().getString("clickActionType");
            String clickAction = intent.getExtras().getString("clickAction");
            String extraData = intent.getExtras().getString("extraData");
            statusPresenter = new StatusPresenterImpl(this);
            statusPresenter.setStatus(context, PUSH_SEEN, messageId);
            openApp(context, clickActionType, clickAction, extraData);
        } catch (Exception ex) {
            Log.d("ActionClickReceiver", ex.getMessage());
        }
    }

    private void openApp(Context context, String clickActionType, String clickAction, String extraData) {
        Intent launchIntent = null;
        PackageManager packageManager = context.getPackageManager();
        Bundle bundle = new Bundle();
        bundle.putString("extraData", extraData);
        try {
            // A null clickActionType makes the string switch throw NullPointerException, which is
            // caught below. A type that matches no case leaves launchIntent null.
            switch (clickActionType) {
                case "CALL_PHONE":
                    launchIntent = new Intent(Intent.ACTION_VIEW);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Builds a tel: URI from the action; for example, clickAction "12345" gives
                    // tel:12345.
                    launchIntent.setData(Uri.parse("tel:" + clickAction));
                    break;
                case "OPEN_APP":
                // An empty type is handled like OPEN_APP: it launches the app's own launcher
                // activity with extraData in its extras.
                case "":
                    launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                    launchIntent.putExtras(bundle);
                    break;
                // clickAction is a class name relative to the app package. With package
                // com.example and clickAction "ui.Detail", the target is com.example.ui.Detail.
                case "OPEN_CLASS":
                    // Throws if the class does not exist in the app package
                    Class.forName(context.getPackageName() + "." + clickAction);

                    //This intent is specific to your activity and not generic
                    launchIntent = new Intent();
                    launchIntent.setClassName(context.getPackageName(), context.getPackageName() + "." + clickAction);
                    launchIntent.putExtras(bundle);
                    // NEW_TASK is needed because the activity is started from a receiver's context
                    // rather than from an activity.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (context.getPackageManager().resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        //intent can be redirected to specific activity
                        context.startActivity(launchIntent);
                        return;
                    } else {
                        Log.d("NOTIF_SDK", "Activity Not Found");
                    }
                    break;
                case "OPEN_LINK":
                    launchIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(clickAction));
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
            }

            context.startActivity(launchIntent);
        } catch (Exception ex) {
            Log.d("Start activity", ex.getMessage());
        }

    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(Exception ex) {
    }
}
