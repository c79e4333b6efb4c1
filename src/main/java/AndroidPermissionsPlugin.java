/*
 * Reports whether the user currently lets the running Unity activity's app post notifications.
 */
import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

public class AndroidPermissionsPlugin {
    public boolean IsHasPushNotificationsPermissions(){
        return NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
    }
}
