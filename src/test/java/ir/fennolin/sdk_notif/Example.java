/*
 * Runs the SDK end to end against the in-process push back end: builds PushSdk, posts a push
 * through NotificationHelper, fires its click intent and unsubscribes. It prints each result
 * instead of asserting it. The listener turns every callback into a line on the heard queue. Each
 * step that posts work to the main looper is followed by idling that looper, so the work runs
 * before the queue or the back end is read. The order of setup matters: the key store provider and
 * the four sdk-config properties for PRODUCTION are in place before the builder runs.
 */
package ir.fennolin.sdk_notif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import ir.fennolin.sdk_notif.model.model.Constant;
import ir.fennolin.sdk_notif.presenter.ResponseListener;
import ir.fennolin.sdk_notif.view.NotificationHelper;
import ir.fennolin.sdk_notif.view.PushSdk;

import java.security.Security;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreProvider;
import stubs.PushServer;

/**
 * Plays the app's part: registers for pushes, shows a push, clicks it and unsubscribes, printing
 * what the listener heard and what the push back end recorded. Not part of the test run:
 * mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Installs the in-memory AndroidKeyStore provider before the SDK is built, since
        // Robolectric has no device key store.
        Security.addProvider(new AndroidKeyStoreProvider());
        PushServer server = new PushServer();
        int production = Constant.SERVERS.PRODUCTION.getValue();
        // server.start() gives the back end's base URL, which becomes the PRODUCTION basePath;
        // each property name ends in the server's number.
        System.setProperty("sdk-config.basePath." + production, server.start());
        System.setProperty("sdk-config.applicationId." + production, "1:1000:android:example");
        System.setProperty("sdk-config.apiKey." + production, "example-api-key");
        System.setProperty("sdk-config.projectId." + production, "example-project");
        Application app = RuntimeEnvironment.getApplication();

        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onSubscribe(JSONObject response) {
                heard.add("onSubscribe " + response);
            }

            @Override
            public void onUnsubscribe() {
                heard.add("onUnsubscribe");
            }

            @Override
            public void onError(Exception error) {
                heard.add("onError " + error);
            }
        };
        PushSdk pushSdk = new PushSdk.Builder()
                .setContext(app)
                .setAppId("example-app")
                .setSsoId(42L)
                .setApiToken("example-api-token")
                .setResponseListener(listener)
                .build();
        shadowOf(Looper.getMainLooper()).idle();
        // poll waits up to ten seconds and gives null if nothing arrived, so a registration that
        // never answers prints null rather than failing.
        System.out.println("Listener heard: " + heard.poll(10, TimeUnit.SECONDS));

        new NotificationHelper.Builder()
                .setContext(app)
                .setData(new JSONObject().put("orderId", "1001"))
                .setTitle("<b>Your order</b>")
                .setBody("Order <i>1001</i> is on its way")
                .setIcon("")
                .setImage("")
                .setSound("")
                .setColor(Color.BLUE)
                .setMessageId("message-1")
                .setClickActionType("OPEN_LINK")
                .setClickAction("https://shop.example/orders/1001")
                .build();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) is the first notification the shadow manager holds, which is the push just built.
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        System.out.println("Notification posted: " + shadowOf(notification).getContentTitle());
        System.out.println("Server recorded: " + server.takeStatus());

        // Fires the click as the system would; idling next runs what the click posted, so the
        // following status and started activity belong to the click.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Server recorded: " + server.takeStatus());
        System.out.println("App opened: " + shadowOf(app).getNextStartedActivity());

        pushSdk.unsubscribe("example-api-token");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Listener heard: " + heard.poll(10, TimeUnit.SECONDS));
        server.shutdown();
    }
}
