/*
 * Runs each main job once against the push back end: registration, unsubscription, showing a push,
 * clicking it and dismissing it. Each test registers through the shared builder. It then checks
 * the listener's event, the stored token and the back end's record, and, where it applies, the
 * notification or the activity started.
 */
package ir.fennolin.sdk_notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;

import com.google.firebase.messaging.FirebaseMessaging;

import ir.fennolin.sdk_notif.view.PushSdk;

import org.junit.Test;

import stubs.PushServer;

/** One test for each job, as an app runs it. */
public class JobsTest extends Harness {

    @Test
    public void registerSubscribesTheDeviceToItsAppTopicAndTheBackEnd() throws Exception {
        String event = register(builder());

        String fcmToken = storedFcmToken();
        // The subscribe event carries the token that was stored, and the back end has registered
        // the same token under APP_ID.
        assertEquals("onSubscribe " + fcmToken, event);
        assertTrue(server.isRegistered(fcmToken, APP_ID));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(APP_ID));
    }

    @Test
    public void unsubscribeLeavesTheTopicAndTheBackEndAndClearsTheStoredTokens() throws Exception {
        PushSdk pushSdk = builder().setSsoId(7L).setApiToken("user-token").build();
        // Takes the subscribe event so that the next call gets the unsubscribe one.
        next();
        String fcmToken = storedFcmToken();

        pushSdk.unsubscribe("user-token");

        assertEquals("onUnsubscribe", next());
        assertFalse(server.isRegistered(fcmToken, APP_ID));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains(APP_ID));
        assertEquals("", storedFcmToken());
    }

    @Test
    public void showPostsTheNotificationAndReportsItReceived() throws Exception {
        register(builder());

        Notification notification = show(app, "", "OPEN_APP", "");

        // The HTML tags in the title and body do not reach the posted text.
        assertEquals("Your order", shadowOf(notification).getContentTitle().toString());
        assertEquals("Order 1001 is on its way", shadowOf(notification).getContentText().toString());
        assertEquals("NOTIFICATION_CHANNEL_ID", notification.getChannelId());
        assertEquals(Color.BLUE, notification.color);
        // Showing a push makes the back end record the token, the message id and status 25.
        assertEquals(new PushServer.Status(storedFcmToken(), "message-1", 25), server.takeStatus());
    }

    @Test
    public void clickReportsThePushSeenAndOpensTheApp() throws Exception {
        ComponentName launcher = new ComponentName(app, "ir.fennolin.sdk_notif.ShopActivity");
        // A MAIN/LAUNCHER activity gives OPEN_APP something to start, since the shadow package
        // manager knows no activity of the app otherwise.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        register(builder());
        Notification notification = show(app, "", "OPEN_APP", "");
        // Takes the status recorded when the push was shown, so the next takeStatus reads the
        // click's.
        server.takeStatus();

        send(notification.contentIntent);

        assertEquals(new PushServer.Status(storedFcmToken(), "message-1", 29), server.takeStatus());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, opened.getComponent());
        // The push data reaches the opened activity as a JSON string in the extra extraData.
        assertEquals("{\"orderId\":\"1001\"}", opened.getStringExtra("extraData"));
    }

    @Test
    public void dismissReportsThePushDismissed() throws Exception {
        register(builder());
        Notification notification = show(app, "", "OPEN_APP", "");
        server.takeStatus();

        send(notification.deleteIntent);

        // Firing the delete intent makes the back end record status 27 for the same token and
        // message.
        assertEquals(new PushServer.Status(storedFcmToken(), "message-1", 27), server.takeStatus());
    }
}
