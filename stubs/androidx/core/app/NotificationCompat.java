/*
 * Stand-in for androidx.core.app.NotificationCompat (AndroidX Core), which is not served to this
 * build. This is a replacement written from the project's calls, not the library: its Builder
 * builds a real android.app.Notification through the platform's Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    /** Same value as Notification.PRIORITY_LOW. */
    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;

    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // Needs API 26 here, while AndroidX's builder also works on earlier releases.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
