/*
 * Pairs an unsubscribe view with its presenter: the presenter sends the unsubscribe request,
 * clears the stored tokens on success and calls back onSuccess or onError.
 */
package ir.fennolin.sdk_notif.presenter.register;

import android.content.Context;

import ir.fennolin.sdk_notif.model.model.Constant;

import java.util.HashMap;

import org.json.JSONObject;

public interface UnsubscribeContract {
    interface UnsubscribeView {
        void onSuccess();

        void onError(Exception error);
    }

    interface UnsubscribePresenter {
        void unsubscribe(Context context, String apiToken, String fcmToken, String appId, String deviceId,
                         String platForm,
                         boolean isSubscriptionRequest,
                         Long ssoId,
                         String packageName,
                         Constant.SERVERS server);

        /**
         * Same as the first overload, but the data map also travels in the request body.
         */
        void unsubscribe(Context context, String apiToken,
                         String fcmToken, String appId, String deviceId,
                         String platForm,
                         boolean isSubscriptionRequest,
                         HashMap<String, String> data,
                         Long ssoId,
                         String packageName, Constant.SERVERS server);

        /**
         * Reads the stored registration data; null when the store fails.
         */
        JSONObject checkRegister(Context context);
    }
}
