/*
 * getCredential ignores the request and signal and always answers with the one account, unless
 * cancelNext was called first.
 */
package stubs

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Credential Manager's account service, which these machines lack: the device holds
 * one Google account, and a credential request answers with its ID token, a JWT signed here. A
 * test's own call to cancelNext(message) makes the next request end as the user cancelling it.
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    private var cancel = false
    private var cancelMessage: String? = null

    fun cancelNext(message: String?) {
        cancel = true
        cancelMessage = message
    }

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        signal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        if (cancel) {
            cancel = false
            executor.execute {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, cancelMessage))
            }
            return
        }
        // Signed with HMAC256 under SIGNING_KEY, random per run, so unlike a Google-issued token
        // no Google public key verifies it.
        val idToken = JWT.create()
            .withIssuer("https://accounts.google.com")
            .withSubject(ACCOUNT_SUB)
            .withClaim("email", ACCOUNT_EMAIL)
            .withIssuedAt(Date())
            .withExpiresAt(Date(System.currentTimeMillis() + 3600_000))
            .sign(Algorithm.HMAC256(SIGNING_KEY))
        val google = GoogleIdTokenCredential.Builder().setId(ACCOUNT_EMAIL).setIdToken(idToken).build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(google.type, google.data))) }
    }

    @Implementation
    fun clearCredentialState(
        request: ClearCredentialStateRequest,
        signal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void, ClearCredentialStateException>
    ) {
        // Always succeeds and clears nothing.
        executor.execute { callback.onResult(null) }
    }

    companion object {
        const val ACCOUNT_EMAIL = "player@example.com"
        const val ACCOUNT_SUB = "104729351876204519337"
        private val SIGNING_KEY = UUID.randomUUID().toString()
    }
}
