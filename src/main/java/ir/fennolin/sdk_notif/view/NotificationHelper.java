/*
 * Builds and posts a system notification from push message fields, then reports status
 * PUSH_RECEIVED to the server. Constructing a NotificationHelper, directly or through
 * Builder.build, immediately calls createNotification, so each construction posts a new
 * notification. createNotification assembles a NotificationCompat builder and lets the set helpers
 * add the icon, image, sound, lights and colour. On Android O and later it also creates the
 * channel, then it notifies, wakes the screen and reports status. Taps and dismissals go as
 * broadcasts to ActionClickReceiver and NotificationDismissedReceiver, which report their own
 * status codes for the same message id.
 */
package ir.fennolin.sdk_notif.view;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import ir.fennolin.sdk_notif.model.LightSetting;
import ir.fennolin.sdk_notif.presenter.status.StatusContract;
import ir.fennolin.sdk_notif.presenter.status.StatusPresenterImpl;
import ir.fennolin.sdk_notif.receiver.ActionClickReceiver;
import ir.fennolin.sdk_notif.receiver.NotificationDismissedReceiver;

import java.util.Random;

import org.json.JSONObject;

public class NotificationHelper implements StatusContract.StatusView {
    /**
     * This status code is sent once the notification is posted; the receivers send 29 on tap and
     * 27 on dismiss.
     */
    public static final int PUSH_RECEIVED = 25;
    private static final String TAG = "NotificationHelper";
    /**
     * Every notification this class posts uses this channel id, which is set on the builder and
     * also used to create the channel.
     */
    private static final String CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
    private static final String CHANNEL_TITLE = "NOTIFICATION_CHANNEL_TITLE";
    private int color;
    private String clickAction;
    private String clickActionType;
    private Context context;
    private JSONObject data;
    private String title;
    private String body;
    private String icon;
    private String image;
    private String sound;
    private String messageId;
    private LightSetting lightSetting;
    private StatusContract.StatusPresenter presenter;
    /**
     * Each argument is stored as given, and then the notification is posted at once. icon, image,
     * sound and data must therefore be non-null here, because creation calls matches() or
     * toString() on them.
     */
    public NotificationHelper(Context context, JSONObject data, String title, String body, String icon, String image, int color, String sound, String messageId, String clickAction, String clickActionType, LightSetting lightSetting) {
        this.context = context;
        this.data = data;
        this.title = title;
        this.body = body;
        this.icon = icon;
        this.image = image;
        this.color = color;
        this.sound = sound;
        this.messageId = messageId;
        this.clickAction = clickAction;
        this.clickActionType = clickActionType;
        this.lightSetting = lightSetting;
        // The presenter must exist before createNotification runs, because createNotification uses
        // it for the PUSH_RECEIVED report.
        presenter=new StatusPresenterImpl(this);
        createNotification();
    }

    public Context getContext() {
        return context;
    }

    public JSONObject getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getIcon() {
        return icon;
    }

    public String getImage() {
        return image;
    }

    public int getColor() {
        return color;
    }

    public String getSound() {
        return sound;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getClickAction() {
        return clickAction;
    }

    public String getClickActionType() {
        return clickActionType;
    }


    public LightSetting getLightSetting() {
        return lightSetting;
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onError(Exception ex) {

    }

    /**
     * Collects the twelve constructor arguments. Unset strings stay null and colour stays 0, and
     * build() both creates the helper and posts its notification.
     */
    public static final class Builder {
        private Context context;
        private JSONObject data;
        private String title;
        private String body;
        private String icon;
        private String image;
        private int color;
        private String sound;
        private String messageId;
        private String clickAction;
        private String clickActionType;
        private LightSetting lightSetting;

        public Builder() {
        }

        /**
         * Copies every field of an existing helper, so building from the copy posts a second
         * notification with the same content but a new random id.
         */
        public Builder(@NonNull NotificationHelper notification) {
            this.context = notification.context;
            this.data = notification.data;
            this.title = notification.title;
            this.body = notification.body;
            this.icon = notification.icon;
            this.image = notification.image;
            this.color = notification.color;
            this.sound = notification.sound;
            this.messageId = notification.messageId;
            this.clickAction = notification.clickAction;
            this.clickActionType = notification.clickActionType;
            this.lightSetting = notification.lightSetting;
        }

        public Builder setContext(Context context) {
            this.context = context;

            return this;
        }

        public Builder setData(JSONObject data) {
            this.data = data;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        public Builder setImage(String image) {
            this.image = image;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setSound(String sound) {
            this.sound = sound;
            return this;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setClickAction(String clickAction) {
            this.clickAction = clickAction;
            return this;
        }

        public Builder setClickActionType(String clickActionType) {
            this.clickActionType = clickActionType;
            return this;
        }

        public Builder setLightSetting(LightSetting lightSetting) {
            this.lightSetting = lightSetting;
            return this;
        }

        public NotificationHelper build() {
            return new NotificationHelper(this.context, this.data, this.title, this.body, this.icon, this.image, this.color, this.sound, this.messageId, this.clickAction, this.clickActionType, this.lightSetting);
        }
    }

    private void createNotification() {
        // This random id serves as the notification id and as the request code of both
        // PendingIntents, which keeps each notification's intents apart. Because it is random, a
        // repeated message gets a separate notification instead of replacing the earlier one.
        int notificationId = new Random().nextInt();
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.addLine(Html.fromHtml(getBody()));


        // setAutoCancel removes the notification when it is tapped. The content intent then
        // reaches ActionClickReceiver, and the delete intent, fired when the user clears the
        // notification, reaches NotificationDismissedReceiver.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
                .setSmallIcon(setIcon())
                .setContentTitle(Html.fromHtml(getTitle()))
                .setContentText(Html.fromHtml(getBody()))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000})
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(getBody())))

                .setDeleteIntent(createOnDismissedIntent(context, notificationId)).setContentIntent(openApp(notificationId))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // setImage may change this same builder later, after the first notify, once the picture
        // has loaded.
        setImage(notificationBuilder, notificationId);
        setSound(notificationBuilder);
        setLight(notificationBuilder);
        setColor(notificationBuilder);
        NotificationManager notificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel, and the channel's importance, lights,
        // vibration and sound govern its behaviour in place of the builder's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_TITLE, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(
                    new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            // The sound is set on the channel only when a default notification tone URI exists.
            if (soundUri != null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        // Setting the Content Type for the notification sound
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                notificationChannel.setSound(soundUri, audioAttributes);
            }


            assert notificationManager != null;
            notificationBuilder.setChannelId(CHANNEL_ID);


            // Creating a channel that already exists is allowed, so this runs on every
            // notification.
            notificationManager.createNotificationChannel(notificationChannel);
        }


        // Posting comes after the channel is created, because on API 26 and later a notification
        // on a missing channel is not shown.
        notificationManager.notify(notificationId, notificationBuilder.build());
        wakeupScreen();

        // This report is sent only after posting. The call is asynchronous, and its result goes to
        // the empty callbacks above.
        presenter.setStatus(getContext(), PUSH_RECEIVED, getMessageId());

    }

    /**
     * Returns a resource id for the small icon: a drawable named by icon if one exists, otherwise
     * the app's mipmap ic_launcher. getIdentifier returns 0 for an unknown name, so icon "bell"
     * with no drawable named bell falls back to ic_launcher, and an empty icon skips the lookup.
     */
    private int setIcon() {
        if (getIcon().matches("")) {
            return getContext().getResources().getIdentifier("ic_launcher", "mipmap",
                    getContext().getPackageName());
        }
        int icon = getContext().getResources().getIdentifier(getIcon(),
                "drawable", getContext().getPackageName());
        if (icon != 0) {
            return getContext().getResources().getIdentifier(getIcon(),
                    "drawable", getContext().getPackageName());
        } else {
            return getContext().getResources().getIdentifier("ic_launcher", "mipmap",
                    getContext().getPackageName());
        }
    }


    /**
     * Loads the image URL asynchronously with Picasso. The notification is first posted without
     * the image, and on success the same id is notified again with the bitmap as its large icon.
     */
    private void setImage(NotificationCompat.Builder notificationBuilder, int notificationId) {
        // matches("") is true only for an empty string, so an empty image means no picture is
        // loaded.
        if (getImage().matches("")) return;
        try {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // setOnlyAlertOnce keeps this re-post from sounding or vibrating a second
                    // time.
                    notificationBuilder
                            .setLargeIcon(bitmap)
                            .setOnlyAlertOnce(true);
                    ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                            .notify(notificationId, notificationBuilder.build());
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            Picasso.get()
                    .load(getImage())
                    .tag(target)
                    .into(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSound(NotificationCompat.Builder notificationBuilder) {
        Uri uri;
        if (getSound().matches("")) {
            uri = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            int resourceId = getContext().getResources().getIdentifier(getSound(), "raw", getContext().getPackageName());
            uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + resourceId);
        }
        notificationBuilder.setSound(uri);
    }

    /**
     * Lights are set only when a LightSetting was supplied. The four channels of its colour are
     * packed into one ARGB int and paired with the on and off durations, which the builder takes
     * in milliseconds.
     */
    private void setLight(NotificationCompat.Builder notificationBuilder) {
        if (getLightSetting() == null) return;
        notificationBuilder.setLights(Color.argb(getLightSetting().getColor().getAlpha(),
                getLightSetting().getColor().getRed(), getLightSetting().getColor().getGreen(),
                getLightSetting().getColor().getBlue()), getLightSetting().getLightOnDuration(),
                getLightSetting().getLightOffDuration());
    }

    private void setColor(NotificationCompat.Builder notificationBuilder) {
        // Colour is applied only from Lollipop on. A helper built without setColor passes 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(getColor());
        }
    }

    private void setPendingIntent() {
    }

    /**
     * When the screen is off, this wakes it for three seconds so the new notification is visible.
     * The timed acquire releases the lock by itself.
     */
    private void wakeupScreen() {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        // isInteractive exists from API 20, and older versions use isScreenOn instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            isScreenOn = pm.isInteractive();
        else
            isScreenOn = pm.isScreenOn();
        if (!isScreenOn) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, instead of only
            // keeping it on.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
            wl.acquire(3000);
        }
    }

    /**
     * Builds the broadcast fired when the user clears the notification, carrying its id and
     * message id to NotificationDismissedReceiver. FLAG_IMMUTABLE keeps the extras fixed, and
     * using notificationId as the request code keeps two notifications from sharing one
     * PendingIntent.
     */
    private PendingIntent createOnDismissedIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("pushMessageId", getMessageId());
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context.getApplicationContext(),
                        notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /**
     * Builds the tap broadcast to ActionClickReceiver with the message id, click type, click
     * action and data as a JSON string under extraData. It uses the same request code as the
     * delete intent but does not collide with it, because the target component differs.
     */
    private PendingIntent openApp(int notificationId) {
        Intent intent = new Intent(context, ActionClickReceiver.class);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("pushMessageId", getMessageId());
        intent.putExtra("clickActionType", getClickActionType());
        intent.putExtra("clickAction", getClickAction());
        intent.putExtra("extraData", getData().toString());
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context.getApplicationContext(),
                        notificationId,
                        intent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }
}
