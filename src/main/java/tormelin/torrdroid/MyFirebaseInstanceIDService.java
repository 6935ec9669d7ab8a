/*
 * Reacts to each Firebase instance ID token refresh by fetching the current token, whose returned
 * value is not kept.
 */
package tormelin.torrdroid;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();
    }
}
