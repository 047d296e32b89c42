/*
 * Base for the Robolectric tests. Before each test it takes BusinessActivity through the full
 * create, start and resume cycle and picks the banner and WebView out of the layout. After each
 * test it resets the WebView stubs. The helpers stand in for the platform's timing and inputs:
 * post sends a bridge message and returns its one reply, request builds navigation requests, and
 * idle and until run work posted to the main looper.
 */
package mx.rallato.business;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mx.rallato.business.stubs.ShadowWebViewCompat;
import mx.rallato.business.stubs.ShadowWebViewFeature;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launches BusinessActivity as Android does and plays the page's and the WebView's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class Launch {
    /**
     * Rebuilt by every launch; tests drive pause, stop, destroy and configuration changes through
     * it.
     */
    ActivityController<BusinessActivity> controller;
    BusinessActivity activity;
    TextView banner;
    WebView web;

    @Before
    public void launch() {
        // Tests call launch again to relaunch, which builds a new activity and rebinds the four
        // fields.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(BusinessActivity.class).setup();
        activity = controller.get();
        // Assumes the content view's first child is a group holding the banner at index 0 and the
        // WebView at index 1; changing that layout breaks every test.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        banner = (TextView) root.getChildAt(0);
        web = (WebView) root.getChildAt(1);
    }

    @After
    public void reset() {
        ShadowWebViewFeature.reset();
        ShadowWebViewCompat.reset();
    }

    /** The page's FrozenatNative.postMessage from a portal frame; the single reply. */
    static JSONObject post(WebView view, boolean mainFrame, String request) throws Exception {
        // The stub delivers the message as coming from the portal origin, with mainFrame choosing
        // main frame or subframe. idle lets queued replies arrive, and anything other than exactly
        // one reply gives null.
        List<String> replies = ShadowWebViewCompat.post(view, "FrozenatNative", PortalPolicy.ORIGIN,
                mainFrame, request);
        idle();
        return replies.size() == 1 ? new JSONObject(replies.get(0)) : null;
    }

    JSONObject post(String request) throws Exception {
        return post(web, true, request);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fixed GET request with a gesture and no redirect, so only the URL and the frame flag vary
     * between calls.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Lets the app's background work run until done holds, for at most five seconds. */
    static void until(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of a 10 ms sleep plus a main-looper drain. The final assert fails the
        // test if the condition never held.
        for (int wait = 0; wait < 500 && !done.getAsBoolean(); wait++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Shadow of the most recently created AlertDialog, used to read its title, message and items
     * or to click an item.
     */
    static ShadowAlertDialog dialog() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
    }
}
