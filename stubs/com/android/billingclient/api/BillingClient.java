// Stand-in for Google Play Billing (a billing service, not served here): a store in memory.
// Its catalog is the JSON below; the purchases it holds are static, so a new client finds them.
// startConnection answers later on the main looper, as the real service does once bound; every
// other call answers at once on the caller's thread. A billing flow is answered unpaid
// (USER_CANCELED) unless a test's own answerNextBillingFlow call says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient
{
    private static final JSONArray catalog;
    private static final String CATALOG = "["
            + "{'productId': 'com.unity3d.subscription.onemonth', 'type': 'subs', 'subscriptionOfferDetails': ["
            + "{'basePlanId': 'monthly', 'offerToken': 'monthly-base-offer'},"
            + "{'basePlanId': 'monthly', 'offerId': 'freetrial', 'offerToken': 'monthly-freetrial-offer'},"
            + "{'basePlanId': 'monthly-notrial', 'offerToken': 'monthly-notrial-base-offer'}]},"
            + "{'productId': 'com.unity3d.purchase.lifetime', 'type': 'inapp'}]";
    private static final List<Purchase> heldPurchases = new ArrayList<>();
    private static BillingResult nextFlowResult;

    static
    {
        try
        {
            catalog = new JSONArray(CATALOG);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private PurchasesUpdatedListener purchasesUpdatedListener;

    public interface BillingResponseCode
    {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    public interface ProductType
    {
        String SUBS = "subs";
        String INAPP = "inapp";
    }

    public static BillingClient newBuilder(Context context)
    {
        // The context is dropped here; Play Billing's builder keeps it to bind to the billing
        // service.
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener purchasesUpdatedListener)
    {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
        return this;
    }

    public BillingClient enablePendingPurchases()
    {
        return this;
    }

    public BillingClient build()
    {
        // build checks nothing here, unlike Play Billing, which throws when no purchases listener
        // was set or pending purchases were not enabled.
        return this;
    }

    /** For tests only: the next billing flow is paid with OK, or fails with another code. */
    public static void answerNextBillingFlow(int responseCode, String debugMessage)
    {
        nextFlowResult = new BillingResult(responseCode, debugMessage);
    }

    public void startConnection(BillingClientStateListener listener)
    {
        // Setup always succeeds here and onBillingServiceDisconnected is never called, whereas the
        // real service can fail to bind or drop the connection later.
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
    {
        List<ProductDetails> productDetailsList = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList)
        {
            JSONObject item = catalogItem(product.productId);
            if (item != null && item.optString("type").equals(product.productType))
            {
                productDetailsList.add(new ProductDetails(item));
            }
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), productDetailsList);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
    {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : heldPurchases)
        {
            if (catalogItem(purchase.getProducts().get(0)).optString("type").equals(params.productType))
            {
                purchases.add(purchase);
            }
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        for (int i = 0; i < heldPurchases.size(); i++)
        {
            if (heldPurchases.get(i).getPurchaseToken().equals(params.purchaseToken))
            {
                try
                {
                    heldPurchases.set(i, new Purchase(new JSONObject(heldPurchases.get(i).getOriginalJson())
                            .put("acknowledged", true)));
                }
                catch (JSONException e)
                {
                    throw new IllegalStateException(e);
                }
                listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
                return;
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ERROR, "Unknown purchase token"));
    }

    /**
     * A paid flow holds a new, unacknowledged purchase of the first product, with the offer and the
     * account id that the flow gave, in place of the purchase that its update params name.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        BillingResult result = nextFlowResult != null
                ? nextFlowResult : new BillingResult(BillingResponseCode.USER_CANCELED, "");
        nextFlowResult = null;
        List<Purchase> purchases = null;
        if (result.getResponseCode() == BillingResponseCode.OK)
        {
            BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
            JSONObject json = new JSONObject();
            try
            {
                json.put("productIds", new JSONArray().put(item.productDetails.getProductId()))
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("obfuscatedAccountId", params.obfuscatedAccountId)
                        .put("offerToken", item.offerToken)
                        .put("acknowledged", false);
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
            heldPurchases.removeIf(held -> held.getPurchaseToken().equals(params.oldPurchaseToken));
            purchases = Collections.singletonList(new Purchase(json));
            heldPurchases.addAll(purchases);
        }
        purchasesUpdatedListener.onPurchasesUpdated(result, purchases);
        return result;
    }

    private static JSONObject catalogItem(String productId)
    {
        for (int i = 0; i < catalog.length(); i++)
        {
            if (catalog.optJSONObject(i).optString("productId").equals(productId))
            {
                return catalog.optJSONObject(i);
            }
        }
        return null;
    }
}
