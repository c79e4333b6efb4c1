/*
 * Wraps Google Play Billing for a Unity game and reports results to the Unity object "(singleton)
 * UnityAndroidBridge" through UnitySendMessage. Init starts the connection, and InitBilling loads
 * details for one subscription and one one-time product into ProductDetailsMap. It then runs
 * CheckPurchases, which reports every owned purchase and acknowledges any that are unacknowledged.
 * BuyProduct needs those details to be loaded already; it picks a subscription offer and launches
 * the purchase screen. Results come back through purchasesUpdatedListener, which reads the base
 * plan that BuyProduct stored in localBasePlanId. Several of these callbacks block in one-second
 * sleeps until counters or flags shared with other callbacks reach their targets.
 */
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BillingIntegrationPlugin
{
    /**
     * The only two product ids queried in InitBilling: a subscription (SUBS) and a one-time
     * product (INAPP).
     */
    private static final String SUBSCRIPTION_PRODUCT_ID = "com.unity3d.subscription.onemonth";
    private static final String LIFETIME_PRODUCT_ID = "com.unity3d.purchase.lifetime";
    /**
     * Set by Init as soon as the connection attempt starts, not when setup finishes;
     * CheckPurchases does nothing while it is false.
     */
    boolean isInit = false;
    /**
     * Attached to every billing flow as the account identifier; it stays empty until SetAccountId
     * is called.
     */
    String accountId = "";
    /**
     * Maps product id to the details returned by the queries in InitBilling; BuyProduct throws for
     * any id that is not in it yet.
     */
    Map<String, ProductDetails> ProductDetailsMap = new HashMap<>();
    /**
     * Receives the result of each billing flow started by BuyProduct. It is declared before
     * billingClient so that it is already assigned when the builder passes it to setListener;
     * moving it below would hand the builder null.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    // An OK result with a purchase list reports each purchase; a cancel or any
                    // other error only tells Unity that the purchase ended.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && purchases != null)
                    {
                        for (Purchase purchase : purchases)
                        {
                            // Unacknowledged purchases are reported only after acknowledgement
                            // succeeds, so a failed acknowledgement sends no success event.
                            if (!purchase.isAcknowledged())
                            {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                // The success event has the form "OnSuccessBuy|<first product
                                // id>:<base plan>", for example "OnSuccessBuy|sub:monthly" after
                                // BuyProduct("sub", "monthly").
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {

                                    @Override
                                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                        {
                                            // localBasePlanId is read when the callback runs, so a
                                            // later BuyProduct call in between would change the
                                            // plan that is reported.
                                            SetTransaction(purchase, localBasePlanId);
                                            UnityPlayer.UnitySendMessage("(singleton) UnityAndroidBridge", "OnEvent", "OnSuccessBuy|"+purchase.getProducts().get(0)+":"+localBasePlanId);
                                        }
                                    }
                                });
                            }
                            else
                            {
                                SetTransaction(purchase, localBasePlanId);
                                UnityPlayer.UnitySendMessage("(singleton) UnityAndroidBridge", "OnEvent", "OnSuccessBuy|"+purchase.getProducts().get(0)+":"+localBasePlanId);
                            }
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
                    {
                        // A user cancel ends the purchase on the Unity side without a warning.
                        UnityPlayer.UnitySendMessage("(singleton) UnityAndroidBridge", "OnEvent", "EndBuy");
                    } else
                    {
                        // Any other response code sends "EndBuy" and then "ShowWarning|" followed
                        // by the library's debug message, in that order.
                        Log.d("error", "Something went wrong: " + billingResult.getDebugMessage());
                        UnityPlayer.UnitySendMessage("(singleton) UnityAndroidBridge", "OnEvent", "EndBuy");
                        UnityPlayer.UnitySendMessage("(singleton) UnityAndroidBridge", "OnEvent", "ShowWarning|"+billingResult.getDebugMessage());
                    }
                }
    };
    /**
     * Built when the plugin object is constructed, so UnityPlayer.currentActivity must already be
     * set at that time. Pending purchases are enabled, and every flow result goes to
     * purchasesUpdatedListener.
     */
    private BillingClient billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build();

    /**
     * Purchase token of the held monthly subscription. When it is non-empty, BuyProduct replaces
     * that subscription instead of buying alongside it. It is cleared at the start of the
     * subscription query callback in CheckPurchases.
     */
    protected String purchasedSubscriptionOfferToken = "";
    /**
     * Counts purchases that have been reported or whose acknowledgement callback has run. The SUBS
     * and INAPP callbacks in CheckPurchases both reset and increment this same counter.
     */
    public int billingPurchasesHandledNumber = 0;
    public boolean isCheckingPurchase = false;
    /**
     * These two flags are cleared at the start of CheckPurchases and set at the end of each query
     * callback; CheckPurchases waits until both are true.
     */
    boolean isSubsComplete = false;
    boolean isInappsComplete = false;
    /**
     * Base plan of the most recent BuyProduct call, kept for the purchase listener's success
     * event.
     */
    public String localBasePlanId = "";

    /**
     * Re-reports owned purchases when the app resumes, without the "PurchaseRestored" event; this
     * does nothing before Init.
     */
    public void OnResume()
    {
        CheckPurchases(false);
    }

    /**
     * The id is only used by later BuyProduct calls; flows that were already launched keep the old
     * value.
     */
    public void SetAccountId(String userId)
    {
        this.accountId = userId;
    }

    /**
     * Repeated calls do nothing, so the connection is started once per plugin object, even if the
     * first setup fails.
     */
    public void Init()
    {
        if (!isInit)
        {
            InitBilling();
            isInit = true;
        }
    }

    /**
     * Opens the store's subscription management page with an ACTION_VIEW intent from the current
     * activity.
     */
    public void OpenSubscriptionsPage()
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/account/subscriptions"));
        UnityPlayer.currentActivity.startActivity(browserIntent);
    }

    /**
     * Opens the store's code redemption page in the same way.
     */
    public void OpenOfferCodePage()
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem"));
        UnityPlayer.currentActivity.startActivity(browserIntent);
    }

    /**
     * Counts finished product-detail queries in InitBilling; setup waits until it reaches 2.
     */
    int initBillingResponseComplete = 0;

    /**
     * Sends "itemId|originalJson" to the bridge's SetTransaction method. With itemId "" the
     * message starts with "|". The method also keeps the purchase token if any product in the
     * purchase is the subscription id, which lets a later BuyProduct replace that subscription.
     */
    public void HandlePurchase(Purchase purchase, String itemId)
    {
        String data = itemId+"|"+purchase.getOriginalJson();
        Log.d("debug", data);
        UnityPlayer.UnitySendMessage("(singleton) UnityAndroidBridge", "SetTransaction", data);
        // A purchase without the subscription id leaves any token kept earlier unchanged.
        for(String productId : purchase.getProducts())
        {
            if (productId.equals(SUBSCRIPTION_PRODUCT_ID))
            {
                purchasedSubscriptionOfferToken = purchase.getPurchaseToken();
            }
        }
    }

    /**
     * Every reporting path in this class goes through here, so it is the single place where a
     * purchase reaches Unity.
     */
    public void SetTransaction(Purchase purchase, String itemId)
    {
        HandlePurchase(purchase, itemId);
    }

    /**
     * Only acts on unacknowledged purchases and reports them with an empty item id after a
     * successful acknowledgement; already acknowledged purchases are neither acknowledged nor
     * reported here.
     */
    public void AcknowledgePurchase(Purchase purchase)
    {
        if (!purchase.isAcknowledged())
        {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {

                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        SetTransaction(purchase, "");
                    }
                }
            });
        }
    }

    /**
     * Queries owned SUBS and INAPP purchases, reports each one, and then blocks until both query
     * callbacks have set their flags. After that it asks Unity to send the transactions to the
     * server and, when showInfoAfter is true, also sends "PurchaseRestored". Nothing is sent if
     * Init has not run.
     */
    public void CheckPurchases(boolean showInfoAfter)
    {
        if (!isInit)
        {
            return;
        }
        // Both flags are reset before either query starts, so the wait below covers only this
        // call's queries.
        isSubsComplete = false;
        isInappsComplete = false;
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                // The held subscription token is cleared before the list is read, so the token is
                // kept only when an owned subscription is reported again in this pass, either here
                // or after its acknowledgement.
                purchasedSubscriptionOfferToken = "";

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
                {
                    // The counter starts at 0 for each response. An already acknowledged purchase
                    // counts at once, while an unacknowledged one counts when its acknowledgement
                    // callback runs, whatever the result.
                    billingPurchasesHandledNumber = 0;
                    for (Purchase purchase: purchases)
                    {
                        if (purchase.isAcknowledged())
                        {
                            SetTransaction(purchase, "");
                            billingPurchasesHandledNumber++;
                        }
                        else if (!purchase.isAcknowledged())
                        {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            // A failed acknowledgement still counts the purchase, so the wait
                            // below ends, but the purchase is not reported.
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {

                                @Override
                                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                    {
                                        SetTransaction(purchase, "");
                                    }
                                    billingPurchasesHandledNumber++;
                                }
                            });
                        }
                    }
                    // Sleeps in one-second steps until every purchase in the list has been
                    // counted; an interrupt or other exception ends the wait early. For example,
                    // two acknowledged purchases and one unacknowledged purchase give a count of
                    // 2, so the loop waits until the acknowledgement callback raises it to 3.
                    while (billingPurchasesHandledNumber < purchases.size())
                    {
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        }
                        catch (Exception e)
                        {
                            break;
                        }
                    }
                }

                isSubsComplete = true;
            }
        });
        // The one-time purchase query follows the same steps as the subscription query but leaves
        // the held subscription token alone.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
                {
                    billingPurchasesHandledNumber = 0;
                    for (Purchase purchase: purchases)
                    {
                        if (purchase.isAcknowledged())
                        {
                            SetTransaction(purchase, "");
                            billingPurchasesHandledNumber++;
                        }
                        else if (!purchase.isAcknowledged())
                        {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {

                                @Override
                                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                    {
                                        SetTransaction(purchase, "");
                                    }
                                    billingPurchasesHandledNumber++;
                                }
                            });
                        }
                    }

                    while (billingPurchasesHandledNumber < purchases.size())
                    {
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        }
                        catch (Exception e)
                        {
                            break;
                        }
                    }
                }
                // This flag is set even when the query failed, so a failed response still lets
                // CheckPurchases finish.
                isInappsComplete = true;
            }
        });
        // Wait until both purchase queries have finished
        while (!isSubsComplete || !isInappsComplete)
        {
            // An exception while sleeping breaks out of the wait, and the server message below is
            // then sent without waiting for the queries.
            try {
                TimeUnit.SECONDS.sleep(1);
            }
            catch (Exception e)
            {
                break;
            }
        }
        // Sent once per call after both flags are set, or after the wait was broken off.
        UnityPlayer.UnitySendMessage("(singleton) UnityAndroidBridge", "SendTransactionsToServer", "");

        if (showInfoAfter)
        {
            UnityPlayer.UnitySendMessage("(singleton) UnityAndroidBridge", "OnEvent", "PurchaseRestored");
        }
    }

    /**
     * Launches the purchase screen for a product loaded in ProductDetailsMap and throws if it is
     * not loaded. A one-time product is bought without an offer token. A subscription needs an
     * offer on basePlanId: an offer with id "freetrial" is preferred, otherwise the first offer on
     * that base plan is used. If no offer matches, the method throws.
     */
    public void BuyProduct(String productId, String basePlanId)
    {
        // Stored before any checks, so even a call that throws changes the plan the listener
        // reports.
        localBasePlanId = basePlanId;
        boolean isOffer = false;
        if (!ProductDetailsMap.containsKey(productId))
        {
            throw new RuntimeException("Product id didn't find!");
        }
        ProductDetails productDetails = ProductDetailsMap.get(productId);
        // The default entry has no offer token and is kept only for non-subscription products.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                .build()
                );
        // accountId is attached here so the purchase can be matched to the user.
        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(accountId);

        // One-time products skip the offer lookup.
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS))
        {

            // For example, with offers [monthly/no offer id, monthly/"freetrial",
            // yearly/"freetrial"] and basePlanId "monthly", the first loop picks the second offer;
            // without that free trial, the second loop would pick the first offer.
            boolean isTrialDetected = false;
            if (productDetails.getSubscriptionOfferDetails() != null)
            {
                for(ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails())
                {
                    if (offerDetails.getBasePlanId().equals(localBasePlanId))
                    {
                        if (offerDetails.getOfferId() != null && offerDetails.getOfferId().equals("freetrial"))
                        {
                            productDetailsParamsList =
                                    ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                    .setProductDetails(productDetails).setOfferToken(offerDetails.getOfferToken())
                                                    .build()
                                    );
                            isTrialDetected = true;
                            isOffer = true;
                            break;
                        }
                    }
                }
            }
            // The second loop runs only when no free trial matched and takes the first offer on
            // the base plan, which may be the base plan itself with no offer id.
            if (!isTrialDetected)
            {
                for(ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails())
                {
                    if (offerDetails.getBasePlanId().equals(localBasePlanId))
                    {
                        productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                .setProductDetails(productDetails).setOfferToken(offerDetails.getOfferToken())
                                                .build()
                                );
                        isOffer = true;
                        break;
                    }
                }
            }

            // If a monthly subscription token was kept by HandlePurchase, the new subscription
            // replaces it at once and the full price is charged, instead of a second subscription
            // being added.
            if (isOffer && !purchasedSubscriptionOfferToken.isEmpty())
            {
                flowParamsBuilder.setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(purchasedSubscriptionOfferToken)
                                .setReplaceProrationMode(
                                        BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE).build());
            }
            // This check comes after the update parameters are set, but it still stops the call
            // before any flow is launched.
            if (!isOffer)
            {
                throw new RuntimeException("No subscription offer detected!");
            }
        }
        BillingFlowParams flow = flowParamsBuilder
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // The result of the flow arrives later in purchasesUpdatedListener, not here.
        billingClient.launchBillingFlow(UnityPlayer.currentActivity, flow);
    }

    /**
     * Connects the billing client. On a successful setup it runs both product-detail queries,
     * blocks until both callbacks have run, and then checks owned purchases. A failed setup does
     * nothing further, and a disconnect is only logged, with no reconnect.
     */
    public void InitBilling()
    {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Resetting the counter here makes the wait below count only the two queries
                // started in this setup.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    initBillingResponseComplete = 0;

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            ImmutableList.of(
                                                    QueryProductDetailsParams.Product.newBuilder()
                                                            .setProductId(SUBSCRIPTION_PRODUCT_ID)
                                                            .setProductType(BillingClient.ProductType.SUBS)
                                                            .build()))
                                    .build();

                    billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                // Each returned product is stored by id and its toString text is
                                // sent to the bridge's SetProductDetails. The counter rises even
                                // when the response is an error or the list is empty.
                                public void onProductDetailsResponse(BillingResult billingResult,
                                                                     List<ProductDetails> productDetailsList) {
                                    for(ProductDetails productDetails : productDetailsList)
                                    {
                                        ProductDetailsMap.put(productDetails.getProductId(), productDetails);
                                        Log.d("warning", productDetails.toString());
                                        UnityPlayer.UnitySendMessage("(singleton) UnityAndroidBridge", "SetProductDetails", productDetails.toString());
                                    }
                                    initBillingResponseComplete++;
                                }
                            }
                    );

                    queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            ImmutableList.of(
                                                    QueryProductDetailsParams.Product.newBuilder()
                                                            .setProductId(LIFETIME_PRODUCT_ID)
                                                            .setProductType(BillingClient.ProductType.INAPP)
                                                            .build()))
                                    .build();

                    // The one-time product is queried separately with the INAPP type, because a
                    // single query list here holds only one product type.
                    billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                public void onProductDetailsResponse(BillingResult billingResult,
                                                                     List<ProductDetails> productDetailsList) {
                                    for(ProductDetails productDetails : productDetailsList)
                                    {
                                        ProductDetailsMap.put(productDetails.getProductId(), productDetails);
                                        Log.d("warning", productDetails.toString());
                                        UnityPlayer.UnitySendMessage("(singleton) UnityAndroidBridge", "SetProductDetails", productDetails.toString());
                                    }
                                    initBillingResponseComplete++;
                                }
                            }
                    );
                    // Waits in one-second steps until both detail callbacks have run; an exception
                    // ends the wait early.
                    while (initBillingResponseComplete < 2)
                    {
                        try
                        {
                            TimeUnit.SECONDS.sleep(1);
                        }
                        catch (Exception e)
                        {
                            break;
                        }
                    }
                    // Owned purchases are checked only after the product details are loaded, so a
                    // kept subscription token is ready before any BuyProduct call.
                    CheckPurchases(false);
                }
            }
            // Only logs the disconnect; billingClient calls made after this depend on the library
            // reconnecting.
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("warning", "The BillingClient is disconnected.");
            }
        });
    }
}
