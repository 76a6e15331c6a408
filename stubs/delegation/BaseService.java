/*
 * Stand-in for the delegation service of the trusted-web-activity helper library, which no
 * registry here serves. androidx.browser's TrustedWebActivityService does the delegation work;
 * this adds the store for the verified browser's token that it asks for.
 */
package delegation;

import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityService;

public class BaseService extends TrustedWebActivityService {

    @Override
    public TokenStore getTokenStore() {
        final SharedPreferences prefs = getSharedPreferences("delegation", MODE_PRIVATE);
        return new TokenStore() {
            @Override
            public void store(Token token) {
                prefs.edit().putString("token", token == null
                        ? null : Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
            }

            @Override
            public Token load() {
                String stored = prefs.getString("token", null);
                return stored == null ? null : Token.deserialize(Base64.decode(stored, Base64.NO_WRAP));
            }
        };
    }
}
