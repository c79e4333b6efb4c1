import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * There is no Unity here, so this does Unity's part under Robolectric. It sets the activity that
 * the game runs in, creates the three plug-ins and uses each feature once as a game would. The
 * UnityPlayer stand-in prints what the game receives; the rest is printed here.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void runAsTheGameWould()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        System.out.println("Notifications allowed: " + new AndroidPermissionsPlugin().IsHasPushNotificationsPermissions());

        PushNotificationsPlugin.CreateNotificationGroup();
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels())
        {
            System.out.println("Channel " + channel.getId() + " in " + channel.getGroup() + ", importance "
                    + channel.getImportance() + ", sound " + channel.getSound());
        }

        BillingIntegrationPlugin billing = new BillingIntegrationPlugin();
        billing.OpenSubscriptionsPage();
        billing.OpenOfferCodePage();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
        {
            System.out.println("Started " + intent.getAction() + " " + intent.getDataString());
        }

        billing.SetAccountId("player-1");
        billing.Init();
        shadowOf(Looper.getMainLooper()).idle();
        billing.BuyProduct("com.unity3d.subscription.onemonth", "monthly");
        billing.BuyProduct("com.unity3d.purchase.lifetime", "");
        billing.CheckPurchases(true);
    }
}
