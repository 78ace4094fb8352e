/*
 * Pairs a registration view with its presenter: the presenter sends the registration request and
 * reports back through the view, and it separately saves or reads the stored registration data.
 */
package ir.fennolin.sdk_notif.presenter.register;

import android.content.Context;

import ir.fennolin.sdk_notif.model.model.Constant;

import java.util.HashMap;

import org.json.JSONObject;

public interface RegisterContract {
    interface RegisterView {
        /**
         * result is the server's content field; the other three arguments echo what was passed to
         * registerToNotification.
         */
        void onSuccess(String result, String fcmToken, Long ssoId, String appId);

        void onError(Exception error);
    }

    interface RegisterPresenter {
        /**
         * Both overloads accept error code 178 as success.
         */
        void registerToNotification(String apiToken, String fcmToken, String appId, String deviceId, String platForm, boolean isSubscriptionRequest, Long ssoId, String packageName, Constant.SERVERS server);

        void registerToNotification(String apiToken, String fcmToken, String appId, String deviceId, String platForm, boolean isSubscriptionRequest, HashMap<String, String> data, Long ssoId, String packageName, Constant.SERVERS server);

        void saveNotificationToken(Context context, String token, String fcmToken, Long ssoId, String appId);

        /**
         * Returns the stored registration data as JSON, or null when the store fails.
         */
        JSONObject checkRegister(Context context);
    }
}
