/*
 * Wraps Google Play Billing for subscriptions. A shared instance is set up with an Activity, which
 * builds one BillingClient whose purchase listener reports results to SVIPManager. queryProducts
 * fills three shared collections: product details keyed by product ID, offer tokens keyed by offer
 * or base plan ID, and JSProduct entries that getProducts serializes to JSON. doPurchase splits a
 * "productId#offerId" key and looks up both maps, so queryProducts must finish first. Every
 * suspend entry point calls connect, which waits until the client is ready.
 */
package com.galdemex.android

import android.app.Activity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.google.gson.Gson
import com.galdemex.android.jobj.JSProduct

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IAPHelper {
    /**
     * Created only by init; every other method dereferences it with !!, so init must run before
     * any of them.
     */
    internal var billingClient: BillingClient? = null
    /**
     * queryProducts only appends to this list, so each call adds its offers after the entries
     * already present.
     */
    private var jsProducts=ArrayList<JSProduct>()
    /**
     * Keyed by product ID; querying the same ID again replaces its entry.
     */
    private var productDictionary=LinkedHashMap<String, ProductDetails>()

    /**
     * Offer IDs and base plan IDs share this map, so an offer ID equal to another product's base
     * plan ID overwrites that token.
     */
    private var tokenDict = LinkedHashMap<String, String>()
    /**
     * Kept for launchBillingFlow in doPurchase, which needs an Activity rather than a Context.
     */
    private lateinit var activity:Activity


    /**
     * The activity is replaced on every call, but the client is built only on the first call, from
     * the application context so it does not hold the Activity.
     */
    fun init(activity: Activity){
        this.activity=activity

        if(billingClient==null)
        {
            billingClient=BillingClient.newBuilder(activity.applicationContext).
            enableAutoServiceReconnection()
                .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build()
        }
    }

    // Starts the connection if needed and polls until the client is ready.
    private suspend fun connect()
    {
        // startConnection is issued only when the client is not ready. Its callbacks are empty, so
        // readiness is detected only by the polling loop below.
        if(!billingClient!!.isReady)
        {
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        }
        // Checks once a second with no timeout, so the caller stays suspended until the client
        // reports ready.
        while(!billingClient!!.isReady)
        {
            delay(1000)
        }
    }

    fun getProducts():String{
        return Gson().toJson(jsProducts)
    }

    /**
     * Takes the first run of digits with an optional decimal part. "$4.99" gives 4.99 as a Double,
     * and text without digits gives the Int 0.
     */
    private fun getPrice(formattedPrice:String):Number
    {
        var number =Regex("\\d+(\\.\\d+)?").find(formattedPrice)
        if(number!=null)
        {
            return number.value.toDouble()
        }

        return 0
    }

    suspend fun queryPurchases():List<String>
    {
        withContext(Dispatchers.IO) {
            connect()
        }

        // Only subscriptions are listed, so one-time products never appear in the result.
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(
                // BillingClient.ProductType.SUBS for subscriptions.
                BillingClient.ProductType.SUBS
            )
            .build()

        val result=withContext(Dispatchers.IO)
        {
            billingClient!!.queryPurchasesAsync(params)
        }

        val svipOrderIds=ArrayList<String>()
        if(result.billingResult.responseCode==BillingResponseCode.OK)
        {
            for (purchase in result.purchasesList)
            {
                if(purchase.purchaseState ==  Purchase.PurchaseState.PURCHASED)
                {
                    // acknowledgePurchase suspends until the request is sent, so acknowledgements
                    // go out one at a time while the list is scanned.
                    if(!purchase.isAcknowledged)
                    {
                        acknowledgePurchase(purchase.purchaseToken)
                    }

                    for(product in purchase.products)
                    {
                        // The break stops after the first product containing "svip", so each
                        // purchase adds its order ID at most once.
                        if(product.contains("svip"))
                        {
                            svipOrderIds.add(purchase.orderId!!)
                            break
                        }
                    }
                }
            }
        }

        return svipOrderIds
    }

    /**
     * The callback is empty, so the outcome is never reported and the function returns once the
     * request is issued.
     */
    suspend fun acknowledgePurchase(token:String)
    {
        withContext(Dispatchers.IO) {
            connect()
        }

        val ackPurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(token)
            .build()

        billingClient!!.acknowledgePurchase(ackPurchaseParams)
        {

        }
    }


    /**
     * dict maps each product ID to the product type passed to setProductType, for example
     * "svip_month" to BillingClient.ProductType.SUBS.
     */
    suspend fun queryProducts(dict:Map<String, String>)
    {
        println("try query products")
        withContext(Dispatchers.IO) {
            connect()
        }

        val connected = billingClient!!.isReady
        println(connected)

        val productList = ArrayList<QueryProductDetailsParams.Product>()

        for ((productID, pricingType) in dict) {
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productID)
                    .setProductType(
                        pricingType
                        )
                    .build()
            )
        }

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productList
                )

        val productDetailsResult = withContext(Dispatchers.IO) {
            billingClient!!.queryProductDetails(queryProductDetailsParams.build())
        }

        if(productDetailsResult.billingResult.responseCode== BillingResponseCode.OK )
        {

            for (productDetails in productDetailsResult.productDetailsList!!)
            {
                println("product ${productDetails.productId} ${productDetails.name}")
                productDictionary[productDetails.productId] = productDetails
                    // subscriptionOfferDetails is asserted non-null, so every ID in dict is
                    // expected to name a subscription product.
                    for(offer in productDetails.subscriptionOfferDetails!!)
                    {
                        println("offer ${offer.offerId}  ${offer.basePlanId}")

                        // p0 is the first pricing phase. For an offer with phases [Free for P1W,
                        // $9.99 for P1M], the entry gets period "P1W", price "Free" and the last
                        // phase's "$9.99". A base plan with no offer gets p0's price for both
                        // fields.
                        val p0=offer.pricingPhases.pricingPhaseList.first()
                        if(offer.offerId!=null)
                        {
                            tokenDict[offer.offerId!!] = offer.offerToken
                            val formalPrice= offer.pricingPhases.pricingPhaseList.last().formattedPrice
                            // The "productId#offerId" key is what doPurchase(String) later splits.
                            jsProducts.add(JSProduct(productDetails.productId+"#"+offer.offerId
                                ,p0.billingPeriod,
                                p0.billingCycleCount,p0.formattedPrice,formalPrice
                                ))
                        } else{

                            tokenDict[offer.basePlanId] = offer.offerToken
                            jsProducts.add(JSProduct(productDetails.productId+"#"+offer.basePlanId,
                                p0.billingPeriod,p0.billingCycleCount,p0.formattedPrice,
                                p0.formattedPrice
                                ))
                        }
                    }
            }
        }else{
            println("query product failed" + productDetailsResult.billingResult.responseCode
            .toString())
        }
    }



    /**
     * Expects exactly one "#", so "svip_month#trial7" becomes ("svip_month", "trial7"). It
     * launches on GlobalScope and returns before the billing flow starts.
     */
    fun doPurchase(productId: String)
    {
        var strs=productId.split("#")

        GlobalScope.launch {
            doPurchase(strs[0], strs[1])
        }
    }

    /**
     * Both lookups use !!, so they throw unless queryProducts has already stored this product ID
     * and this offer or base plan ID.
     */
    suspend fun doPurchase(productId: String,offerId:String) {
        println("try purchase $productId ${offerId}")
        withContext(Dispatchers.IO) {
            connect()
        }

        val productDetailsParamsList = listOf(
            productDictionary[productId]!!.let {

                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(it)
                    .setOfferToken(tokenDict[offerId]!!)
                    .build()
            }
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .setObfuscatedAccountId(SVIPManager.getInstance().user.token)
            .build()

        // Launch the billing flow
        val billingResult = billingClient!!.launchBillingFlow(activity, billingFlowParams)
        // This is only whether the flow launched. The purchase outcome arrives later in
        // purchasesUpdatedListener.
        println("billing result ${billingResult.responseCode}")
        if(billingResult.responseCode== BillingResponseCode.USER_CANCELED)
        {
            println("user cancelled")
        }

    }


    companion object{
        private var _instance:IAPHelper?=null
        /**
         * Creates the instance on the first call and returns that same instance after that.
         */
        fun getInstance(): IAPHelper {
            if(_instance==null)_instance= IAPHelper()
            return _instance!!
        }
    }

    /**
     * An OK result with purchases calls onPurchased. An OK result with a null list is reported as
     * failure code -100, and any other code is passed on with its debug message. Acknowledgement
     * is not done here; queryPurchases handles it.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener{
                billingResult, purchases ->
            if(billingResult.responseCode== BillingResponseCode.OK
            ){
                if(purchases!=null) SVIPManager.getInstance().onPurchased()
                else SVIPManager.getInstance().handlePurchaseFailure(-100, "no purchases")

            }else{

                SVIPManager.getInstance().handlePurchaseFailure(billingResult.responseCode,billingResult.debugMessage)
            }
        }

}
