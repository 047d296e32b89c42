/*
 * Checks start-up. When the WebView features are present, the activity loads the portal root,
 * registers the FrozenatNative listener and injects the two asset scripts joined by a newline as
 * one script. When the features are missing, it shows an update message and loads nothing.
 */
package mx.rallato.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import mx.rallato.business.stubs.ShadowWebViewCompat;
import mx.rallato.business.stubs.ShadowWebViewFeature;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends Launch {
    @Test
    public void startLoadsThePortalWithTheBridgeAndShowsLoading() {
        assertEquals("https://portal.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(ShadowWebViewCompat.hasListener(web, "FrozenatNative"));
        assertEquals(java.util.List.of(PortalBridge.asset(activity, "android-portal.js") + "\n"
                        + PortalBridge.asset(activity, "android-notifications.js")),
                ShadowWebViewCompat.scripts(web));
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://portal.example/", null);
        assertEquals("Cargando Mayoristas…", banner.getText().toString());
    }

    @Test
    public void withoutWebViewFeaturesAsksToUpdateAndLoadsNothing() {
        // setMissing must come before the relaunch, because the feature check runs during launch.
        ShadowWebViewFeature.setMissing(true);
        launch();
        assertEquals("Actualiza Android System WebView o Google Chrome para usar Mayoristas.",
                banner.getText().toString());
        assertNull(shadowOf(web).getLastLoadedUrl());
    }
}
