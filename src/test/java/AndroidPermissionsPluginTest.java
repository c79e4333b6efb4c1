/*
 * Checks the plug-in's answer on notification permission against a Robolectric activity set as
 * UnityPlayer.currentActivity: true while notifications are enabled, false after they are turned
 * off.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidPermissionsPluginTest
{
    @Test
    public void answersWhetherTheUserAllowsNotifications()
    {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidPermissionsPlugin plugin = new AndroidPermissionsPlugin();
        assertTrue(plugin.IsHasPushNotificationsPermissions());

        // Turns notifications off on the notification manager of that same activity, so only this
        // change can flip the second answer.
        shadowOf(UnityPlayer.currentActivity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(plugin.IsHasPushNotificationsPermissions());
    }
}
