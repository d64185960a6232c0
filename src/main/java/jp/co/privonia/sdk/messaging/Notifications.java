/*
 * Builds and posts status-bar notifications for push and local messages in one of three styles.
 * NotifierFactory picks a subclass from the style's NotificationOption. BaseNotification builds
 * the shared parts (channel, title, icon, tap and delete intents, thumbnail), and each subclass
 * supplies the notification id and the content text. Multiple gives each message a fresh id so
 * every one stays visible, while Overwrite and Stacked reuse id 0 so each message replaces the
 * last; Stacked also reads a stored history and lists every body in an inbox view.
 */
package jp.co.privonia.sdk.messaging;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.List;

class Notifications {

    static class NotifierFactory {
        private Context context;
        private PrivoniaMessaging.Configuration.NotificationStyle notificationStyle;

        NotifierFactory(Context context, PrivoniaMessaging.Configuration.NotificationStyle notificationStyle) {
            this.context = context;
            this.notificationStyle = notificationStyle;
        }

        BaseNotification createNotifier() {
            BaseNotification notification;
            PrivoniaMessaging.Configuration.NotificationOption notificationOption
                    = this.notificationStyle.getNotificationOption();

            // NONE is not filtered here; showNotification avoids calling the factory for it.
            switch (notificationOption) {
                case OVERWRITE: {
                    notification = new OverwriteNotification(this.context, this.notificationStyle);
                    break;
                }
                case STACK: {
                    notification = new StackedNotification(this.context, this.notificationStyle);
                    break;
                }
                // MULTIPLE and any option without its own case share the default branch.
                case MULTIPLE:
                default: {
                    notification = new MultipleNotification(this.context, this.notificationStyle);
                    break;
                }
            }
            return notification;
        }
    }

    abstract static class BaseNotification {

        Context context;
        PrivoniaMessaging.Configuration.NotificationStyle style;

        BaseNotification(Context context, PrivoniaMessaging.Configuration.NotificationStyle notificationStyle) {
            this.context = context;
            this.style = notificationStyle;
        }

        /**
         * Looks up a drawable by name in the app package; an empty name, or a name that resolves
         * to 0, falls back to the platform default app icon.
         */
        private int getIconResourceId(Context context, String styleIcon) {
            int iconResourceId = android.R.drawable.sym_def_app_icon;
            if (!TextUtils.isEmpty(styleIcon)) {
                iconResourceId = context.getResources().getIdentifier(
                        styleIcon, "drawable", context.getPackageName());
                if (iconResourceId == 0) {
                    iconResourceId = android.R.drawable.sym_def_app_icon;
                }
            }
            return iconResourceId;
        }

        private Notification buildNotification(PushMessage message, boolean fromLocalPush) {
            final NotificationManager nm = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android 8.0 every notification needs a channel; creating one with an existing
            // id does not reset settings the user has changed, so it is safe to repeat this on
            // every build.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel =
                        new NotificationChannel("majin", "MAJIN", NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("majin");
            }

            final String title = style.getNotificationTitle();
            // A missing title falls back to a fixed placeholder text.
            builder.setContentTitle(title == null ? "タイトル未指定" : title);
            builder.setSmallIcon(this.getIconResourceId(context, style.getNotificationIcon()));
            builder.setTicker(message.body);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            // The id is stored on the message before anything else uses it; show() then posts
            // under this same id.
            message.notificationId = getNotificationId();

            if (fromLocalPush) {
                builder.setContentIntent(LaunchActionReceiver.newLaunchFromLocalPushPendingIntent(context, message));
            } else {
                builder.setContentIntent(LaunchActionReceiver.newLaunchFromPushPendingIntent(context, message));
            }

            builder.setDeleteIntent(LaunchActionReceiver.newCancelPendingIntent(context));

            this.configureBuilder(builder, message);

            // The thumbnail loads on the calling thread before build(); a null bitmap leaves the
            // large icon unset.
            if (!TextUtils.isEmpty(message.thumbnailUrl)) {
                ThumbnailLoader thumbnailLoader = new ThumbnailLoader(this.context);
                Bitmap bitmap = thumbnailLoader.loadBitmap(message.thumbnailUrl);
                if (bitmap != null) builder.setLargeIcon(bitmap);
            }

            return builder.build();
        }

        protected abstract int getNotificationId();

        protected abstract void configureBuilder(NotificationCompat.Builder builder, PushMessage message);

        void show(PushMessage message, boolean fromLocalPush) {
            Notification notification = buildNotification(message, fromLocalPush);
            NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting again with an id already in use replaces that notification, which is how
            // Overwrite and Stacked keep a single entry.
            nm.notify(message.notificationId, notification);
        }
    }

    private static class MultipleNotification extends BaseNotification {

        MultipleNotification(Context context, PrivoniaMessaging.Configuration.NotificationStyle notificationStyle) {
            super(context, notificationStyle);
        }

        @Override
        protected int getNotificationId() {
            // Uses a persisted counter, so ids stay distinct across restarts and earlier
            // notifications are not replaced.
            return PreferenceStore.NotificationIdGenerator.nextNotificationId(this.context.getApplicationContext());
        }

        @Override
        protected void configureBuilder(NotificationCompat.Builder builder, PushMessage message) {
            builder.setContentText(message.body);
        }
    }

    private static class OverwriteNotification extends BaseNotification {

        OverwriteNotification(Context context, PrivoniaMessaging.Configuration.NotificationStyle notificationStyle) {
            super(context, notificationStyle);
        }

        @Override
        protected int getNotificationId() {
            return 0;
        }

        @Override
        protected void configureBuilder(NotificationCompat.Builder builder, PushMessage message) {
            builder.setContentText(message.body);
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static class StackedNotification extends BaseNotification {

        StackedNotification(Context context, PrivoniaMessaging.Configuration.NotificationStyle notificationStyle) {
            super(context, notificationStyle);
        }

        /**
         * Fills a %d placeholder with the count, so "%d new" with 3 becomes "3 new". A format that
         * throws, such as "%d of %d" with a single argument, is returned unformatted.
         */
        private String getSummaryText(int stackedCount) {
            String summary = style.getSummaryForStackedNotifications();
            if (summary.contains("%d")) {
                try {
                    summary = String.format(summary, stackedCount);
                } catch (Throwable t) {
                    // do nothing
                }
            }
            return summary;
        }

        @Override
        protected int getNotificationId() {
            return 0;
        }

        @Override
        protected void configureBuilder(NotificationCompat.Builder builder, PushMessage message) {
            // The history is read before saving this message, so the message is added only once in
            // memory, at index 0; the store also returns newest first.
            List<String> notifications = PreferenceStore.NotificationHistoryStore.getAllNotifications(context);

            PreferenceStore.NotificationHistoryStore.saveNotification(context, message.body);
            notifications.add(0, message.body);

            // One message is shown as plain text. From two messages on, the content text becomes
            // the summary, and the inbox adds one line per stored body under the style's title.
            if (notifications.size() < 2) {
                builder.setContentText(message.body);
            } else {
                String summary = getSummaryText(notifications.size());
                builder.setContentText(summary);
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(style.getNotificationTitle());
                for (String note : notifications) {
                    inboxStyle.addLine(note);
                }
                inboxStyle.setSummaryText(summary);

                builder.setStyle(inboxStyle);

                builder.setGroupSummary(true).setGroup(context.getPackageName());
            }
        }
    }
}
