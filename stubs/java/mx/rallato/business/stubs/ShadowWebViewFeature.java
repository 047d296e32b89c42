/*
 * Stand-in for the WebView provider's feature support, which Robolectric does not have: under
 * Robolectric androidx.webkit reads every feature as unsupported. A device with a current Android
 * System WebView supports them all; setMissing() plays a device whose WebView is too old.
 */
package mx.rallato.business.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    private static boolean missing;

    public static void setMissing(boolean value) {
        missing = value;
    }

    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return !missing;
    }

    @Resetter
    public static void reset() {
        missing = false;
    }
}
