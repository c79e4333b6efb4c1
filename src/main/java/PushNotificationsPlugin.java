/*
 * Sets up high-importance notification channels for direct app alerts, each with its own bundled
 * sound, inside one channel group. CreateNotificationGroup creates the group and then three
 * channels, and it does this only on Android O or later.
 */
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.icalethics.icaros.assets.R;
import com.unity3d.player.UnityPlayer;

public class PushNotificationsPlugin
{
    static void CreateNotificationChannel(String channelGroupId, String channelId, int sound)
    {
        NotificationManager notificationManager = UnityPlayer.currentActivity.getSystemService(NotificationManager.class);
        Uri soundUri = Uri.parse("android.resource://" + UnityPlayer.currentActivity.getPackageName() + "/"  + sound);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        // Deleting only when the channel exists avoids the call on first install.
        if (notificationManager.getNotificationChannel(channelId) != null)
        {
            notificationManager.deleteNotificationChannel(channelId);
        }
        // Build a new notification channel
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                "Direct App Alert", NotificationManager.IMPORTANCE_HIGH);

        // Set the notification channel description
        notificationChannel.setDescription("Send an alert to the app from another device. Typically used by patients who want to send a signal to a doctor.");

        // Enable the notification light
        notificationChannel.enableLights(true);

        // Set a custom sound for the notification channel
        notificationChannel.setSound(soundUri, audioAttributes);

        // Enable the vibration feature for the notification channel
        notificationChannel.enableVibration(true);

        // Create the notification channel

        notificationChannel.setGroup(channelGroupId);
        // The group must already exist, so CreateNotificationGroup creates it before any channel.
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Notification channels exist only from Android O on; on older versions this method does
     * nothing.
     */
    public static void CreateNotificationGroup()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannelGroup notificationChannelGroup =
                    new NotificationChannelGroup("direct_app_alert_group", "Direct App Alerts");
            NotificationManager notificationManager =
                    UnityPlayer.currentActivity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannelGroup(notificationChannelGroup);

            // The three channels share the group and differ only in id and sound.
            CreateNotificationChannel("direct_app_alert_group", "doctor_alert1", R.raw.doctor_alert1);
            CreateNotificationChannel("direct_app_alert_group", "doctor_alert2", R.raw.doctor_alert2);
            CreateNotificationChannel("direct_app_alert_group", "doctor_alert3", R.raw.doctor_alert3);
        }
    }
}
