package ir.fennolin.sdk_notif.presenter;

import org.json.JSONObject;

/**
 * Callback contract for subscribe results, unsubscribe completion and request errors.
 */
public interface ResponseListener {
    void onSubscribe(JSONObject response);

    void onUnsubscribe();

    void onError(Exception error);
}
