package ir.fennolin.sdk_notif;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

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
        Intent opened = click("OPEN_CLASS", "NotificationRulesTest$OrderActivity");
        assertEquals(order, opened.getComponent());
        assertEquals("{\"orderId\":\"1001\"}", opened.getStringExtra("extraData"));

        opened = click("OPEN_LINK", "https://shop.example/orders/1001");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://shop.example/orders/1001"), opened.getData());

        opened = click("CALL_PHONE", "+982100000000");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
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
                        if (!packageName.equals(getPackageName())) return 0;
                        if (name.equals("ic_order") && type.equals("drawable")) return android.R.drawable.star_on;
                        if (name.equals("ic_launcher") && type.equals("mipmap")) return android.R.drawable.sym_def_app_icon;
                        return 0;
                    }
                };
            }
        };

        assertEquals(android.R.drawable.star_on, show(withIcons, "ic_order", "OPEN_APP", "").icon);
        assertEquals(android.R.drawable.sym_def_app_icon, show(withIcons, "ic_unknown", "OPEN_APP", "").icon);
        assertEquals(android.R.drawable.sym_def_app_icon, show(withIcons, "", "OPEN_APP", "").icon);
    }
}
