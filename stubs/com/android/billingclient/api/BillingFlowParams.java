// Stand-in for Google Play Billing (a billing service, not served here); see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams
{
    String obfuscatedAccountId;
    String oldPurchaseToken;
    List<ProductDetailsParams> productDetailsParamsList;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setObfuscatedAccountId(String obfuscatedAccountId)
        {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams)
        {
            params.oldPurchaseToken = subscriptionUpdateParams.oldPurchaseToken;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList)
        {
            params.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public BillingFlowParams build()
        {
            // Nothing is checked here; Play Billing's build throws when no product details were
            // given.
            return params;
        }
    }

    public static class ProductDetailsParams
    {
        ProductDetails productDetails;
        String offerToken;

        public static ProductDetailsParams newBuilder()
        {
            return new ProductDetailsParams();
        }

        public ProductDetailsParams setProductDetails(ProductDetails productDetails)
        {
            this.productDetails = productDetails;
            return this;
        }

        public ProductDetailsParams setOfferToken(String offerToken)
        {
            this.offerToken = offerToken;
            return this;
        }

        public ProductDetailsParams build()
        {
            // A missing offer token passes here, whereas Play Billing's build throws for a
            // subscription product without one.
            return this;
        }
    }

    /** The stand-in store replaces the old purchase at once, as IMMEDIATE_AND_CHARGE_FULL_PRICE does. */
    public static class SubscriptionUpdateParams
    {
        String oldPurchaseToken;

        public static SubscriptionUpdateParams newBuilder()
        {
            return new SubscriptionUpdateParams();
        }

        public SubscriptionUpdateParams setOldPurchaseToken(String oldPurchaseToken)
        {
            this.oldPurchaseToken = oldPurchaseToken;
            return this;
        }

        public SubscriptionUpdateParams setReplaceProrationMode(int replaceProrationMode)
        {
            // The mode is dropped in this stub, unlike Play Billing.
            return this;
        }

        public SubscriptionUpdateParams build()
        {
            return this;
        }
    }

    public interface ProrationMode
    {
        int IMMEDIATE_AND_CHARGE_FULL_PRICE = 5;
    }
}
