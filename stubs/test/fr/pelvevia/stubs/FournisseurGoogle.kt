// Stand-in for Google Play services' credential provider: the first Google account and an unsigned id token.
package fr.pelvevia.stubs

import android.accounts.AccountManager
import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.*
import androidx.credentials.exceptions.*
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.Executor

class FournisseurGoogle(@Suppress("UNUSED_PARAMETER") c: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val comptes = AccountManager.get(context)
        val compte = comptes.getAccountsByType("com.google").firstOrNull()
        if (option == null || compte == null) return executor.execute { callback.onError(NoCredentialException()) }
        val nom = comptes.getUserData(compte, "nom")
        val b64 = { s: Any -> Base64.getUrlEncoder().withoutPadding().encodeToString(s.toString().toByteArray()) }
        val jeton = b64("""{"alg":"none"}""") + "." +
            b64(JSONObject().put("email", compte.name).put("name", nom).put("aud", option.serverClientId)) + "."
        val google = GoogleIdTokenCredential.Builder().setId(compte.name).setIdToken(jeton).setDisplayName(nom).build()
        executor.execute { callback.onResult(GetCredentialResponse(google)) }
    }

    override fun onCreateCredential(context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>) = Unit

    /**
     * The stub returns without ever invoking the callback, whereas the Play services provider
     * reports when clearing is done.
     */
    override fun onClearCredential(request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>) = Unit
}
