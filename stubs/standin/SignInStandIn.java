/*
 * STAND-IN for the sign-in, a service this SDK's app gets elsewhere: it has the cloud stand-in
 * issue tokens for an account and leaves on the device what a sign-in leaves, the user id and
 * the tokens with their expiry times, in the SDK's preferences.
 */
package standin;

import com.bradalin.cloudservice.AC;
import com.bradalin.utils.PreferencesUtils;

public class SignInStandIn {
    public static CloudStandIn.User signIn(CloudStandIn cloud, String account) {
        CloudStandIn.User user = cloud.signIn(account);
        PreferencesUtils.putLong(AC.context, "galbetia_private_userId", user.id);
        PreferencesUtils.putString(AC.context, "galbetia_private_token", user.accessToken);
        PreferencesUtils.putString(AC.context, "galbetia_private_refresh_token", user.refreshToken);
        PreferencesUtils.putLong(AC.context, "galbetia_private_token_expire", user.accessTokenExpire);
        PreferencesUtils.putLong(AC.context, "galbetia_private_fefresh_token_expire", user.refreshTokenExpire);
        return user;
    }
}
