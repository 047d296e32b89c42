/*
 * Stand-in for the WebView provider's part of WebSettingsCompat, which Robolectric does not have:
 * it keeps the WebAuthn support level per WebSettings, as the provider would.
 */
package mx.rallato.business.stubs;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebSettingsCompat.class)
public class ShadowWebSettingsCompat {
    private static final Map<WebSettings, Integer> authentication = new WeakHashMap<>();

    @Implementation
    public static void setWebAuthenticationSupport(WebSettings settings, int support) {
        authentication.put(settings, support);
    }

    @Implementation
    public static int getWebAuthenticationSupport(WebSettings settings) {
        return authentication.getOrDefault(settings, WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_NONE);
    }

    @Resetter
    public static void reset() {
        authentication.clear();
    }
}
