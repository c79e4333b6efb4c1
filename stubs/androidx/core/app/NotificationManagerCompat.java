// Replacement for androidx.core's NotificationManagerCompat, which is not served here: the
// platform's NotificationManager answers.
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat
{
    private final NotificationManager notificationManager;

    private NotificationManagerCompat(Context context)
    {
        notificationManager = context.getSystemService(NotificationManager.class);
    }

    public static NotificationManagerCompat from(Context context)
    {
        return new NotificationManagerCompat(context);
    }

    public boolean areNotificationsEnabled()
    {
        // Always asks the platform; androidx checks app ops itself below API 24.
        return notificationManager.areNotificationsEnabled();
    }
}
