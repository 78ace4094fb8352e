/*
 * Reports a push message's status to a server by posting JSON that holds the message id, the
 * stored registration token and a numeric status code. The token and the chosen server name are
 * read from SharedPreferences. The native library supplies the server's base path, and
 * Constant.STATUS is appended to it. The request runs asynchronously through OkHttp, and both
 * synchronous failures and server replies end in the view's onSuccess or onError.
 */
package ir.fennolin.sdk_notif.presenter.status;

import android.content.Context;

import ir.fennolin.sdk_notif.model.model.Constant;
import ir.fennolin.sdk_notif.model.model.SharedPreferences;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class StatusPresenterImpl implements StatusContract.StatusPresenter {
    private StatusContract.StatusView view;

    static {
        System.loadLibrary("sdk-config");
    }

    public StatusPresenterImpl(StatusContract.StatusView view) {
        this.view = view;
    }

    @Override
    public void setStatus(Context context, int status, String messageId) {
        try {
            JSONObject jsonObject = SharedPreferences.getInfo(context);
            JSONObject object = new JSONObject();
            object.put("messageId", messageId);
            object.put("registrationToken", jsonObject.optString("fcmToken"));
            object.put("status", status);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            JSONObject serverJsonObject = SharedPreferences.getServer(context);
            String server = serverJsonObject.optString("server");
            // valueOf needs the exact enum constant name, so a missing or unknown stored name
            // throws IllegalArgumentException, which the outer catch passes to onError.
            Constant.SERVERS servers = Constant.SERVERS.valueOf(server);
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(JSON, object.toString());
            Request request = new Request.Builder()
                    .url(getBasePath(servers.getValue()) + Constant.STATUS)
                    .post(body)
                    .build();
            // enqueue returns at once, and the callbacks run later on an OkHttp worker thread
            // rather than on the caller's thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    view.onError(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (response.isSuccessful()) {
                            JSONObject bodyObject = new JSONObject(response.body().string());
                            boolean hasError = bodyObject.optBoolean("hasError");
                            // A 2xx reply can still carry an application error. hasError defaults
                            // to false when the key is absent, so a body without it counts as
                            // success.
                            if (hasError) {
                                String errorDescription = bodyObject.optString("errorDescription");
                                view.onError(new Exception(errorDescription));
                            } else {
                                view.onSuccess();
                            }
                        } else {
                            // A non-2xx reply is closed without reading its body and is reported
                            // with the HTTP reason phrase.
                            response.close();
                            view.onError(new RuntimeException(response.message()));
                        }
                    } catch (Exception ex) {
                        view.onError(ex);
                    }
                }
            });


        } catch (Exception ex) {
            view.onError(ex);
        }

    }

    // Base URL for the given server, provided by the native config library
    private static native String getBasePath(int server);
}
