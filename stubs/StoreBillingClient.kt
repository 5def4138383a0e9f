/*
 * Unlike Play, which answers asynchronously, this client calls its listeners at once on the
 * calling thread; no call checks the connection, and purchases carry an empty signature.
 */
package com.android.billingclient.api

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import java.io.InputStreamReader
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for Google Play's billing service, which these machines lack: the BillingClient that
 * stubs.ShadowBillingClientBuilder builds. It sells from billing_catalogue.json and answers unpaid:
 * a billing flow is cancelled by the user unless a test's own call to completeNextFlow() has made
 * it buy. It lives in this package to build ProductDetails from Play's product JSON.
 */
class StoreBillingClient(private val listener: PurchasesUpdatedListener) : BillingClient() {
    private var ready = false
    private var nextProduct: String? = null
    private val purchases = mutableListOf<JSONObject>()

    init {
        current = this
    }

    fun completeNextFlow(productId: String) {
        nextProduct = productId
    }

    override fun startConnection(listener: BillingClientStateListener) {
        ready = true
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    override fun isReady() = ready

    override fun getConnectionState() = if (ready) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED

    override fun endConnection() {
        ready = false
    }

    /**
     * Returns the whole catalogue whatever products the params ask for, listing none as unfetched.
     */
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val catalogue = InputStreamReader(javaClass.getResourceAsStream("/billing_catalogue.json")!!).use {
            JSONArray(it.readText())
        }
        val details = (0 until catalogue.length()).map { ProductDetails(catalogue.getJSONObject(it).toString()) }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult.create(details, listOf()))
    }

    /**
     * Ignores the product type asked for and returns every purchase this client made.
     */
    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases.map { Purchase(it.toString(), "") })
    }

    /**
     * Answers OK even when no purchase has the token.
     */
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        purchases.filter { it.getString("purchaseToken") == params.purchaseToken }.forEach { it.put("acknowledged", true) }
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK))
    }

    /**
     * The params are ignored: the purchase is for the id given to completeNextFlow, and the result
     * is OK even when the flow reports USER_CANCELED.
     */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val productId = nextProduct
        nextProduct = null
        if (productId == null) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        } else {
            val purchase = JSONObject()
                .put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", activity.packageName)
                .put("productIds", JSONArray().put(productId))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("acknowledged", false)
                .put("autoRenewing", true)
            purchases.add(purchase)
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(Purchase(purchase.toString(), "")))
        }
        return result(BillingResponseCode.OK)
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * These throw UnsupportedOperationException instead of answering.
     */
    override fun isFeatureSupported(feature: String) = throw UnsupportedOperationException()
    override fun showAlternativeBillingOnlyInformationDialog(
        activity: Activity, listener: AlternativeBillingOnlyInformationDialogListener
    ) = throw UnsupportedOperationException()
    override fun showExternalOfferInformationDialog(activity: Activity, listener: ExternalOfferInformationDialogListener) =
        throw UnsupportedOperationException()
    override fun showInAppMessages(activity: Activity, params: InAppMessageParams, listener: InAppMessageResponseListener) =
        throw UnsupportedOperationException()
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = throw UnsupportedOperationException()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(listener: AlternativeBillingOnlyReportingDetailsListener) =
        throw UnsupportedOperationException()
    override fun createBillingProgramReportingDetailsAsync(
        params: BillingProgramReportingDetailsParams, listener: BillingProgramReportingDetailsListener
    ) = throw UnsupportedOperationException()
    override fun createExternalOfferReportingDetailsAsync(listener: ExternalOfferReportingDetailsListener) =
        throw UnsupportedOperationException()
    override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) =
        throw UnsupportedOperationException()
    override fun isAlternativeBillingOnlyAvailableAsync(listener: AlternativeBillingOnlyAvailabilityListener) =
        throw UnsupportedOperationException()
    override fun isBillingProgramAvailableAsync(program: Int, listener: BillingProgramAvailabilityListener) =
        throw UnsupportedOperationException()
    override fun isExternalOfferAvailableAsync(listener: ExternalOfferAvailabilityListener) = throw UnsupportedOperationException()
    override fun launchExternalLink(activity: Activity, params: LaunchExternalLinkParams, listener: LaunchExternalLinkResponseListener) =
        throw UnsupportedOperationException()

    companion object {
        /** The client that the app built last, for a test's own calls. */
        @JvmStatic
        var current: StoreBillingClient? = null
    }
}
