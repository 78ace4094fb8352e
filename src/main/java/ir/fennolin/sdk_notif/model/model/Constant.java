/*
 * Shared string keys and endpoint paths for the notification SDK, plus the server environments
 * whose numeric values select a base URL.
 */
package ir.fennolin.sdk_notif.model.model;

public class Constant {

    public final static String REGISTER_USER = "push/device";
    /**
     * Both the register and the unsubscribe presenters append this path to the native base path of
     * the chosen server.
     */
    public final static String SUBSCRIBE_USER = "push/device/subscribe";
    public final static String STATUS = "push/device/status";
    //local shared preferences
    public static final String SERVER_KEY = "server";
    public static final String NOTIFICATION_OWNER_KEY = "notificationOwner";
    public static final String TOKEN_KEY = "token";
    public static final String FCM_TOKEN_KEY = "fcmToken";
    public static final String SSO_ID_KEY = "ssoId";
    public static final String APP_ID_KEY = "appId";

    public static final String NOTIFICATION_KEY = "notification";
    public static final String NOTIFICATION_LISTENER_KEY = "notificationListener";

    public enum SERVERS {
        LOCAL(1),
        SANDBOX(2),
        PRODUCTION(3);

        /**
         * getValue feeds the native getBasePath, while saveServer stores name(), e.g. "SANDBOX",
         * not this number.
         */
        private int value;

        private SERVERS(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

}
