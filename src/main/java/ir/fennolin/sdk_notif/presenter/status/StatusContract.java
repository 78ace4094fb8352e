/*
 * Declares the view callbacks and the presenter call that together report a push message's status
 * to the server.
 */
package ir.fennolin.sdk_notif.presenter.status;

import android.content.Context;

public interface StatusContract {
    interface StatusView {
        default void onSuccess() {
        }

        default void onError(Exception ex) {
        }
    }

    interface StatusPresenter {
        void setStatus(Context context, int status, String messageId);
    }
}
