// Stand-in for Google sign-in, which this machine lacks (a sign-in service, not rebuilt): Robolectric
// shadows of GoogleSignIn and GoogleAuthUtil. A sign-in result that carries data signs in one
// account that has granted drive.file; getLastSignedInAccount gives that account from then on, and
// the OAuth token asked for it is a fixed string.
package drive;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class SignInStandIn {
    public static final String EMAIL = "user@example.com";
    public static final String TOKEN = "stand-in-token";
    private static GoogleSignInAccount account;

    /** Forgets the signed-in account, as on a device where no one has signed in yet. */
    public static void signOut() {
        account = null;
    }

    @Implements(GoogleSignIn.class)
    public static class Accounts {
        @Implementation
        protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
            return account;
        }

        @Implementation
        protected static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
            if (data == null) {
                return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
            }
            // (id, id token, email, names, photo, expiry in seconds, obfuscated id, granted scopes)
            account = GoogleSignInAccount.zaa("1", null, EMAIL, null, null, null, null, 4102444800L, "1",
                    Collections.singleton(new Scope("https://www.googleapis.com/auth/drive.file")));
            return Tasks.forResult(account);
        }
    }

    @Implements(GoogleAuthUtil.class)
    public static class Token {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return TOKEN;
        }
    }
}
