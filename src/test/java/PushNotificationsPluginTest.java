/*
 * Checks that two calls to CreateNotificationGroup leave one channel group,
 * direct_app_alert_group, and exactly three channels rather than duplicates. Each channel
 * doctor_alertN must sit in that group with high importance and play raw sound N, so the loop
 * checks them one by one against the sounds array.
 */
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;

import com.icalethics.icaros.assets.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsPluginTest
{
    @Test
    public void createsTheGroupWithThreeAlertChannelsAndReplacesThemOnASecondCall()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        PushNotificationsPlugin.CreateNotificationGroup();
        PushNotificationsPlugin.CreateNotificationGroup();

        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, notificationManager.getNotificationChannelGroups().size());
        assertEquals("direct_app_alert_group", notificationManager.getNotificationChannelGroups().get(0).getId());
        assertEquals(3, notificationManager.getNotificationChannels().size());
        // Index i goes with channel doctor_alert(i+1), so doctor_alert1 must use
        // R.raw.doctor_alert1.
        int[] sounds = {R.raw.doctor_alert1, R.raw.doctor_alert2, R.raw.doctor_alert3};
        for (int i = 0; i < sounds.length; i++)
        {
            NotificationChannel channel = notificationManager.getNotificationChannel("doctor_alert" + (i + 1));
            assertEquals("direct_app_alert_group", channel.getGroup());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
            assertEquals(Uri.parse("android.resource://" + activity.getPackageName() + "/" + sounds[i]), channel.getSound());
        }
    }
}
