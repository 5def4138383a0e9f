/*
 * Runs Google sign-in through the Credential Manager and reports each outcome to every registered
 * ILoginResult as a code and a string. check asks for an already-authorized account with
 * auto-select, and signUp shows the Sign in with Google flow. Both pass the response to
 * handleSignIn, or the exception to handleFailure, from a GlobalScope coroutine. The shared
 * isSignIn flag, set by whichever of the two was called last, picks the code family, and the
 * single instance comes from getInstance.
 */
package com.galdemex.android

import android.app.Activity
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SignUseCredential {
    /**
     * Each result goes to every entry in order; a listener added twice is notified twice.
     */
    private val clients: MutableList<ILoginResult> = mutableListOf()

    fun addClient(client: ILoginResult) {
        clients.add(client)
    }

    fun removeClient(client: ILoginResult) {
        clients.remove(client)
    }

    private fun notifyClient(code: Int, data: String) {
        clients.forEach {
            it.onLogined(code, data)
        }
    }

    /**
     * Selects the code family. check gives 1 with the ID token, -2 for an unparsable token, -3 for
     * another custom type, -4 for a non-custom credential, -9 when cancelled and -1 for other
     * failures; signUp gives 11, -12, -13, -14, -91 and -11 for the same cases.
     */
    private var isSignIn = false
    internal var credentialManager: CredentialManager? = null
    fun check(activity: Activity) {
        activity.runOnUiThread {
            isSignIn = true
            // A new manager is made on each check and kept for signUp and logout to reuse.
            credentialManager = CredentialManager.create(activity)
            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(true)
                .setServerClientId(SERVER_ID)
                .setAutoSelectEnabled(true)
                .build()
            val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
            // getCredential suspends, so it runs in a coroutine on the default dispatcher;
            // listeners are therefore called off the UI thread.
            GlobalScope.launch {
                try {
                    val result = credentialManager!!.getCredential(
                        activity,
                        request = request,
                    )
                    handleSignIn(result)
                } catch (e: GetCredentialException) {
                    handleFailure(e)
                }
            }
        }
    }

    internal fun handleSignIn(result: GetCredentialResponse) {
        when (val credential = result.credential) {
            is CustomCredential -> {
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        val googleIdTokenCredential = GoogleIdTokenCredential
                            .createFrom(credential.data)
                        // The string passed on is the Google ID token itself.
                        notifyClient(if (isSignIn)1 else 11, googleIdTokenCredential.idToken)
                    } catch (e: GoogleIdTokenParsingException) {
                        notifyClient(if (isSignIn)-2 else -12, e.localizedMessage ?: "")
                    }
                } else {
                    notifyClient(if (isSignIn)-3 else -13, "")
                }
            }
            else -> {
                notifyClient(if (isSignIn)-4 else -14, "")
            }
        }
    }

    fun signUp(activity: Activity) {
        // Set on the calling thread before the request starts, so responses from here map to the
        // second code family.
        isSignIn = false
        val signInWithGoogleOption: GetSignInWithGoogleOption = GetSignInWithGoogleOption
            .Builder(SERVER_ID)
            .build()
        val request: GetCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(signInWithGoogleOption)
            .build()
        if (credentialManager == null) {
            credentialManager = CredentialManager.create(activity)
        }
        GlobalScope.launch {
            try {
                val result = credentialManager!!.getCredential(
                    activity, // Use activity or application context
                    request = request,
                )
                handleSignIn(result)
            } catch (e: GetCredentialException) {
                handleFailure(e)
            }
        }
    }

    internal fun handleFailure(err: GetCredentialException) {
        println("SignSignSignError ${err.localizedMessage}")
        if (err is GetCredentialCancellationException) {
            // A cancellation by the user is told apart from other failures; for example, a
            // cancelled signUp yields -91.
            notifyClient(if (isSignIn)-9 else -91, err.localizedMessage ?: "")
        } else {
            notifyClient(if (isSignIn)-1 else -11, err.localizedMessage ?: "")
        }
    }

    /**
     * Suspends, so callers need a coroutine; it clears the provider's credential state after
     * sign-out, and no listener is notified.
     */
    suspend fun logout(activity: Activity) {
        if (credentialManager == null) {
            credentialManager = CredentialManager.create(activity)
        }
        val clearRequest = ClearCredentialStateRequest()
        credentialManager!!.clearCredentialState(clearRequest)
    }

    companion object Ins {
        /**
         * Server client ID sent with both kinds of request.
         */
        private const val SERVER_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"
        private var instance: SignUseCredential? = null

        /**
         * Created on the first call, and the same object is returned after that.
         */
        @JvmStatic fun getInstance(): SignUseCredential {
            if (instance == null) {
                instance = SignUseCredential()
            }
            return instance!!
        }
    }
}
