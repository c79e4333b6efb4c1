/*
 * Runs the billing plug-in under Robolectric and checks what it sends to Unity, read back from
 * standard output. setUp gives each test a new activity as UnityPlayer.currentActivity and
 * captures System.out. received() returns and clears the bridge messages printed since its last
 * call, so tests call it before an action to drop older output. The tests cover start-up, paid,
 * unpaid and failed buys, subscription replacement, restore, resume, acknowledgement and the two
 * store pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The store's purchases are static, so each test looks only at the purchases it made itself. */
@RunWith(RobolectricTestRunner.class)
public class BillingIntegrationPluginTest
{
    /**
     * The catalog's two products: a subscription with base plans monthly and monthly-notrial, and
     * a one-time lifetime product.
     */
    private static final String SUBSCRIPTION = "com.unity3d.subscription.onemonth";
    private static final String LIFETIME = "com.unity3d.purchase.lifetime";
    /**
     * Prefix of each line meant for Unity in standard output; received() keeps only such lines and
     * strips it.
     */
    private static final String BRIDGE = "(singleton) UnityAndroidBridge.";
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream out = System.out;

    @Before
    public void setUp()
    {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void tearDown()
    {
        System.setOut(out);
    }

    /** What Unity received since the last call, each as "Method: message". */
    private List<String> received()
    {
        List<String> messages = new ArrayList<>();
        // Example: "(singleton) UnityAndroidBridge.OnEvent: EndBuy" yields "OnEvent: EndBuy";
        // lines without the prefix are dropped.
        for (String line : printed.toString().split("\n"))
        {
            if (line.startsWith(BRIDGE))
            {
                messages.add(line.substring(BRIDGE.length()));
            }
        }
        printed.reset();
        return messages;
    }

    private static BillingIntegrationPlugin startedPlugin()
    {
        BillingIntegrationPlugin plugin = new BillingIntegrationPlugin();
        plugin.SetAccountId("account-7");
        plugin.Init();
        // Idling runs the billing setup answer waiting on the main looper; without it no products
        // load and no start-up purchase check runs.
        shadowOf(Looper.getMainLooper()).idle();
        return plugin;
    }

    /** Buys on a paid answer; returns the purchase that Unity got with SetTransaction. */
    private JSONObject paidBuy(BillingIntegrationPlugin plugin, String productId, String basePlanId) throws Exception
    {
        received();
        BillingClient.answerNextBillingFlow(BillingClient.BillingResponseCode.OK, "");
        plugin.BuyProduct(productId, basePlanId);
        List<String> messages = received();
        assertEquals(2, messages.size());
        // The form is "SetTransaction: <basePlanId>|<purchase JSON>"; for the lifetime product the
        // plan is empty, giving "SetTransaction: |{...}".
        assertTrue(messages.get(0).startsWith("SetTransaction: " + basePlanId + "|"));
        assertEquals("OnEvent: OnSuccessBuy|" + productId + ":" + basePlanId, messages.get(1));
        JSONObject purchase = new JSONObject(messages.get(0).substring(messages.get(0).indexOf('|') + 1));
        // The store creates purchases unacknowledged, so this shows the plug-in acknowledged the
        // new one.
        assertTrue(heldPurchase(purchase.getString("purchaseToken")).isAcknowledged());
        return purchase;
    }

    /** Buys the lifetime product on a client of the test's own, which leaves it unacknowledged. */
    private static Purchase unacknowledgedPurchase(BillingIntegrationPlugin plugin)
    {
        List<Purchase> bought = new ArrayList<>();
        BillingClient.answerNextBillingFlow(BillingClient.BillingResponseCode.OK, "");
        // This client's listener only collects, so nothing acknowledges the purchase; its product
        // details come from the plug-in's map, so the plug-in must be started first.
        BillingClient.newBuilder(UnityPlayer.currentActivity).setListener((result, purchases) -> bought.addAll(purchases))
                .build().launchBillingFlow(UnityPlayer.currentActivity, BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(plugin.ProductDetailsMap.get(LIFETIME)).build()))
                        .build());
        // The list is read right after the call, which works because the store has already called
        // the listener by then.
        return bought.get(0);
    }

    private static List<Purchase> held(String productType)
    {
        List<Purchase> held = new ArrayList<>();
        // Returning the list right away relies on the store having answered already; a purchase
        // counts under the catalog type of its first product.
        BillingClient.newBuilder(UnityPlayer.currentActivity).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (result, purchases) -> held.addAll(purchases));
        return held;
    }

    /**
     * Looks in subscriptions, then one-time purchases, for the token; null when none matches, so
     * callers that go on to isAcknowledged would throw.
     */
    private static Purchase heldPurchase(String purchaseToken)
    {
        List<Purchase> purchases = held(BillingClient.ProductType.SUBS);
        purchases.addAll(held(BillingClient.ProductType.INAPP));
        for (Purchase purchase : purchases)
        {
            if (purchase.getPurchaseToken().equals(purchaseToken))
            {
                return purchase;
            }
        }
        return null;
    }

    @Test
    public void initLoadsBothProductsThenChecksPurchasesOnlyOnce()
    {
        BillingIntegrationPlugin plugin = new BillingIntegrationPlugin();
        plugin.Init();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Set.of(SUBSCRIPTION, LIFETIME), plugin.ProductDetailsMap.keySet());
        List<String> messages = received();
        assertEquals("SetProductDetails: " + plugin.ProductDetailsMap.get(SUBSCRIPTION), messages.get(0));
        assertEquals("SetProductDetails: " + plugin.ProductDetailsMap.get(LIFETIME), messages.get(1));
        // The start-up purchase check ends with this message, whose text is empty.
        assertEquals("SendTransactionsToServer: ", messages.get(messages.size() - 1));

        plugin.Init();
        shadowOf(Looper.getMainLooper()).idle();
        // A second Init, even with the looper idled, sends nothing: no second load or check.
        assertEquals(List.of(), received());
    }

    @Test
    public void paidBuysTakeTheOfferOfTheirPlanAndAreAcknowledged() throws Exception
    {
        BillingIntegrationPlugin plugin = startedPlugin();
        JSONObject trial = paidBuy(plugin, SUBSCRIPTION, "monthly");
        // Base plan monthly has two offers; the buy takes the free-trial offer's token, not
        // monthly-base-offer.
        assertEquals("monthly-freetrial-offer", trial.getString("offerToken"));
        assertEquals("account-7", trial.getString("obfuscatedAccountId"));
        assertEquals("monthly-notrial-base-offer", paidBuy(plugin, SUBSCRIPTION, "monthly-notrial").getString("offerToken"));
        // A one-time product has no offer, so the stored token is null, and org.json's put drops a
        // key whose value is null.
        assertFalse(paidBuy(plugin, LIFETIME, "").has("offerToken"));
    }

    @Test
    public void aBuyReplacesTheSubscriptionHeldAtStart() throws Exception
    {
        paidBuy(startedPlugin(), SUBSCRIPTION, "monthly");
        String bought = paidBuy(startedPlugin(), SUBSCRIPTION, "monthly").getString("purchaseToken");

        List<Purchase> subscriptions = held(BillingClient.ProductType.SUBS);
        // Only the new purchase is held, so the second plug-in's buy named the subscription it
        // found at start as the old purchase and the store dropped it.
        assertEquals(1, subscriptions.size());
        assertEquals(bought, subscriptions.get(0).getPurchaseToken());
    }

    @Test
    public void unknownProductsAndPlansWithoutOfferThrow()
    {
        BillingIntegrationPlugin plugin = startedPlugin();
        assertEquals("Product id didn't find!",
                assertThrows(RuntimeException.class, () -> plugin.BuyProduct("com.unity3d.unknown", "monthly")).getMessage());
        assertEquals("No subscription offer detected!",
                assertThrows(RuntimeException.class, () -> plugin.BuyProduct(SUBSCRIPTION, "yearly")).getMessage());
    }

    @Test
    public void unpaidAndFailedBuysEndTheBuy()
    {
        BillingIntegrationPlugin plugin = startedPlugin();
        received();
        // No answer was armed, so the buy is unpaid and only EndBuy reaches Unity.
        plugin.BuyProduct(SUBSCRIPTION, "monthly");
        assertEquals(List.of("OnEvent: EndBuy"), received());

        BillingClient.answerNextBillingFlow(BillingClient.BillingResponseCode.ERROR, "Service unavailable");
        plugin.BuyProduct(LIFETIME, "");
        // A failed flow also ends the buy, then shows the store's debug message as a warning.
        assertEquals(List.of("OnEvent: EndBuy", "OnEvent: ShowWarning|Service unavailable"), received());
    }

    @Test
    public void restoringReportsEveryHeldPurchaseThenAsksForTheServer() throws Exception
    {
        BillingIntegrationPlugin plugin = startedPlugin();
        paidBuy(plugin, SUBSCRIPTION, "monthly");
        Purchase unacknowledged = unacknowledgedPurchase(plugin);
        received();
        plugin.CheckPurchases(true);

        List<String> messages = received();
        assertTrue(messages.contains("SetTransaction: |" + held(BillingClient.ProductType.SUBS).get(0).getOriginalJson()));
        // This JSON still reads acknowledged false, so the purchase was reported as read before
        // the acknowledgement checked on the next line.
        assertTrue(messages.contains("SetTransaction: |" + unacknowledged.getOriginalJson()));
        assertTrue(heldPurchase(unacknowledged.getPurchaseToken()).isAcknowledged());
        assertEquals(List.of("SendTransactionsToServer: ", "OnEvent: PurchaseRestored"),
                messages.subList(messages.size() - 2, messages.size()));
    }

    @Test
    public void onResumeChecksPurchasesOnlyAfterInit()
    {
        new BillingIntegrationPlugin().OnResume();
        assertEquals(List.of(), received());

        BillingIntegrationPlugin plugin = startedPlugin();
        Purchase purchase = unacknowledgedPurchase(plugin);
        received();
        plugin.OnResume();
        List<String> messages = received();
        assertTrue(messages.contains("SetTransaction: |" + purchase.getOriginalJson()));
        // Resume reports the purchase as a restore does, but the server request is the last
        // message, with no PurchaseRestored after it.
        assertEquals("SendTransactionsToServer: ", messages.get(messages.size() - 1));
    }

    @Test
    public void acknowledgePurchaseReportsOnlyAnUnacknowledgedOne()
    {
        BillingIntegrationPlugin plugin = startedPlugin();
        Purchase purchase = unacknowledgedPurchase(plugin);
        received();
        plugin.AcknowledgePurchase(purchase);
        // An unacknowledged purchase gives exactly one SetTransaction, with an empty base plan.
        assertEquals(List.of("SetTransaction: |" + purchase.getOriginalJson()), received());

        // Re-read from the store: acknowledging puts a new Purchase in place of the held one, so
        // purchase still reads unacknowledged.
        Purchase acknowledged = heldPurchase(purchase.getPurchaseToken());
        assertTrue(acknowledged.isAcknowledged());
        plugin.AcknowledgePurchase(acknowledged);
        assertEquals(List.of(), received());
    }

    private static void assertOpens(String address)
    {
        // The next activity started from the current one; null when none was, and then the next
        // line throws.
        Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(address, intent.getDataString());
    }

    @Test
    public void opensTheSubscriptionsPage()
    {
        new BillingIntegrationPlugin().OpenSubscriptionsPage();
        assertOpens("http://play.google.com/store/account/subscriptions");
    }

    @Test
    public void opensTheOfferCodePage()
    {
        new BillingIntegrationPlugin().OpenOfferCodePage();
        assertOpens("https://play.google.com/redeem");
    }
}
