/*
 * Stand-in for the WebView provider's part of WebSettingsCompat, which Robolectric does not have:
 * without it, setting WebAuthn support throws as on a WebView too old for it. There is no
 * renderer here for the setting to act on, so it is accepted and has no further effect.
 */
package mx.rallato.business.stubs;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebSettingsCompat.class)
public class ShadowWebSettingsCompat {
    @Implementation
    public static void setWebAuthenticationSupport(WebSettings settings, int support) {
    }
}
