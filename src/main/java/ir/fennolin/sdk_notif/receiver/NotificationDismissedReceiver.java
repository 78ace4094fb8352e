/*
 * Receives the broadcast fired when the user clears a notification and reports status
 * PUSH_DISMISSED (27) for its message id through StatusPresenterImpl. The result callbacks are
 * empty, and any exception is only logged.
 */
package ir.fennolin.sdk_notif.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ir.fennolin.sdk_notif.presenter.status.StatusContract;
import ir.fennolin.sdk_notif.presenter.status.StatusPresenterImpl;

public class NotificationDismissedReceiver extends BroadcastReceiver implements StatusContract.StatusView {
    public static final int PUSH_DISMISSED = 27;
    private StatusContract.StatusPresenter statusPresenter;

    public NotificationDismissedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int notificationId = intent.getExtras().getInt("notificationId");
            // The message id arrives under pushMessageId, which NotificationHelper's delete intent
            // sets.
            String messageId = intent.getExtras().getString("pushMessageId");
            statusPresenter = new StatusPresenterImpl(this);
            statusPresenter.setStatus(context, PUSH_DISMISSED, messageId);

        } catch (Exception ex) {
            Log.d("NotificationDismissed", ex.getMessage());
        }
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onError(Exception ex) {

    }

}
