/*
 * Every build returns a new StoreBillingClient with the last listener set; other builder settings
 * are not applied.
 */
package stubs

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.StoreBillingClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the connection to Google Play's billing service: the builder keeps the app's
 * PurchasesUpdatedListener and builds a StoreBillingClient; its other calls run for real.
 */
@Implements(BillingClient.Builder::class)
class ShadowBillingClientBuilder {
    @RealObject
    private lateinit var builder: BillingClient.Builder
    private var listener: PurchasesUpdatedListener? = null

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        this.listener = listener
        return builder
    }

    @Implementation
    fun build(): BillingClient = StoreBillingClient(listener!!)
}
