/*
 * Checks what a posted notification carries and where a click leads. Each click goes through
 * click(), which posts a fresh push, fires its content intent and pops the next started activity,
 * so successive clicks in one test each read their own intent. Icons are checked with a context
 * whose resources answer only two names. The image test serves a generated PNG and waits until the
 * posted notification is updated with it.
 */
package ir.fennolin.sdk_notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.squareup.picasso.Picasso;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;

/** What a notification shows and what a click on it opens. */
public class NotificationRulesTest extends Harness {

    /** An activity of the app, for OPEN_CLASS. */
    public static class OrderActivity extends Activity {
    }

    private Intent click(String clickActionType, String clickAction) throws Exception {
        send(show(app, "", clickActionType, clickAction).contentIntent);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachClickActionTypeOpensItsTarget() throws Exception {
        ComponentName order = new ComponentName(app, OrderActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(order);
        // The action is the nested class's binary name without its package; the assertion shows
        // that it opens this test's OrderActivity.
        Intent opened = click("OPEN_CLASS", "NotificationRulesTest$OrderActivity");
        assertEquals(order, opened.getComponent());
        assertEquals("{\"orderId\":\"1001\"}", opened.getStringExtra("extraData"));

        opened = click("OPEN_LINK", "https://shop.example/orders/1001");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://shop.example/orders/1001"), opened.getData());

        opened = click("CALL_PHONE", "+982100000000");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // CALL_PHONE gets a tel: scheme put before the number.
        assertEquals(Uri.parse("tel:+982100000000"), opened.getData());
    }

    @Test
    public void theIconIsTheAppsDrawableOrElseItsLauncherIcon() throws Exception {
        Context withIcons = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources resources = super.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String packageName) {
                        // getPackageName here is the wrapper's, which is the app's package; a
                        // lookup for another package gets 0, the same as a name Resources cannot
                        // find.
                        if (!packageName.equals(getPackageName())) return 0;
                        if (name.equals("ic_order") && type.equals("drawable")) return android.R.drawable.star_on;
                        if (name.equals("ic_launcher") && type.equals("mipmap")) return android.R.drawable.sym_def_app_icon;
                        return 0;
                    }
                };
            }
        };

        assertEquals(android.R.drawable.star_on, show(withIcons, "ic_order", "OPEN_APP", "").icon);
        // ic_unknown is not found, so the icon falls back to the mipmap ic_launcher; the empty
        // name on the next line falls back the same way.
        assertEquals(android.R.drawable.sym_def_app_icon, show(withIcons, "ic_unknown", "OPEN_APP", "").icon);
        assertEquals(android.R.drawable.sym_def_app_icon, show(withIcons, "", "OPEN_APP", "").icon);
    }

    @Test
    public void aPushsImageIsPostedAsTheLargeIcon() throws Exception {
        Picasso.setSingletonInstance(new Picasso.Builder(app).build());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 8 by 6 PNG, so that the large icon can be told apart by its size.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        MockWebServer images = new MockWebServer();
        images.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray())));
        images.start();
        try {
            Notification posted = show(app, "", images.url("/push.png").toString(), "OPEN_APP", "");
            NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The image arrives after the push is posted. The loop runs at most 100 rounds until
            // the notification has a large icon; each round sleeps 100 ms of real time and
            // advances the main looper by 300 ms.
            for (int round = 0; round < 100 && posted.getLargeIcon() == null; round++) {
                System.gc();
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                // Rereads the notification, because the update posts a new one in place of the
                // object held in posted.
                posted = shadowOf(notificationManager).getAllNotifications().get(0);
            }
            assertNotNull("the posted notification never got the image", posted.getLargeIcon());
            Bitmap largeIcon = posted.getLargeIcon().getBitmap();
            assertEquals(8, largeIcon.getWidth());
            assertEquals(6, largeIcon.getHeight());
            // A count of one shows that the image replaced the posted notification rather than
            // adding a second one.
            assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        } finally {
            images.shutdown();
        }
    }
}
