/*
 * Exercises the WebView clients the activity installs by calling their callbacks directly, as the
 * WebView would. The tests cover link routing, the loading and error banner, JavaScript dialogs,
 * file choosing, media and location permissions, pop-up windows, downloads, and the back, resume,
 * rotation and destroy lifecycle. client and chrome fetch the installed clients from the WebView's
 * shadow. Permission flows run in two steps: a runtime permission request, then
 * onRequestPermissionsResult after the state has been granted through the shadow application.
 */
package mx.rallato.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PageTest extends Launch {
    WebViewClient client() { return shadowOf(web).getWebViewClient(); }
    WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }

    @Test
    public void trustedLinksStayExternalOnesLeaveOthersAreDropped() {
        // A main-frame link to the portal stays in the WebView. A different port, user info in the
        // URL, the intent or javascript schemes, and another host in a subframe are all
        // intercepted and open nothing.
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://portal.example/pos", true)));
        for (String url : new String[]{"https://portal.example:8443/", "https://u@portal.example/",
                "intent://x", "javascript:alert(1)", "https://other.example/"}) {
            assertTrue(client().shouldOverrideUrlLoading(web, request(url, false)));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Main-frame links to plain http on another host, mailto, tel, geo or whatsapp leave the
        // app through an intent with the exact URI and the BROWSABLE category.
        for (String url : new String[]{"http://other.example/", "mailto:a@b.mx", "tel:5555", "geo:1,2",
                "whatsapp://send?text=x"}) {
            assertTrue(client().shouldOverrideUrlLoading(web, request(url, true)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Uri.parse(url), opened.getData());
            assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // file URLs are intercepted and open nothing.
        assertTrue(client().shouldOverrideUrlLoading(web, request("file:///etc/passwd", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bannersShowLoadingAndErrorsAndHideWhenLoaded() {
        // An error on a subframe request keeps the loading text, and finishing the page hides the
        // banner.
        client().onPageStarted(web, PortalPolicy.HOME, null);
        client().onReceivedError(web, request(PortalPolicy.HOME, false), null);
        assertEquals("Cargando Mayoristas…", banner.getText().toString());
        client().onPageFinished(web, PortalPolicy.HOME);
        assertFalse(banner.isShown());
        client().onPageStarted(web, PortalPolicy.HOME, null);
        // An HTTP error on the main frame survives onPageFinished and shows its status code.
        client().onReceivedHttpError(web, request(PortalPolicy.HOME, true),
                new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", null, null));
        client().onPageFinished(web, PortalPolicy.HOME);
        assertEquals("El portal respondió con error 502. Pulsa Recargar.", banner.getText().toString());
        assertTrue(banner.isShown());
        // A null error object is accepted; the connection message then replaces the HTTP one
        // because the request is for the main frame.
        client().onReceivedError(web, request(PortalPolicy.HOME, true), null);
        assertEquals("No se pudo cargar el portal. Comprueba Internet y pulsa Recargar.",
                banner.getText().toString());
    }

    @Test
    public void javaScriptDialogsAnswerThePage() {
        // The result receivers do nothing, so the test reads each result's own state afterwards:
        // confirmed, cancelled, or the prompt's string.
        JsPromptResult alert = new JsPromptResult(result -> { }), confirm = new JsPromptResult(result -> { }),
                prompt = new JsPromptResult(result -> { });
        assertTrue(chrome().onJsAlert(web, PortalPolicy.HOME, "Hola", alert));
        assertEquals("Hola", dialog().getMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Cancelling the confirm dialog must cancel the page's result rather than leave it
        // pending.
        chrome().onJsConfirm(web, PortalPolicy.HOME, "¿Borrar?", confirm);
        Dialog shown = ShadowDialog.getLatestDialog();
        shadowOf(shown).getOnCancelListener().onCancel(shown);
        // The prompt shows an EditText; the text in it when the positive button is pressed goes
        // back to the page.
        chrome().onJsPrompt(web, PortalPolicy.HOME, "Nombre", "Ana", prompt);
        shown = ShadowDialog.getLatestDialog();
        ((EditText) dialog().getView()).setText("Luis");
        ((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(alert.getResult());
        assertTrue(shadowOf(confirm).wasCancelled());
        assertEquals("Luis", prompt.getStringResult());
    }

    /**
     * Chooser parameters for a single image pick; createIntent supplies the picker intent the
     * activity starts.
     */
    final WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    };

    @Test
    public void fileChooserDeliversThePickedFileOrNothing() {
        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = chosen::add;
        // Returning true means the activity keeps the callback and must answer it: the picked URI
        // on RESULT_OK, or null on a cancel.
        assertTrue(chrome().onShowFileChooser(web, callback, params));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/photo/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        // A second chooser answered with a cancel hands the page null, as the second recorded
        // entry.
        chrome().onShowFileChooser(web, callback, params);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[]{photo}, chosen.get(0));
        assertNull(chosen.get(1));
    }

    /**
     * A page permission request that records whether the activity granted or denied it; answer
     * stays empty while undecided.
     */
    static class PageRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        String answer = "";

        PageRequest(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }

    @Test
    public void mediaRequestsMapToRuntimePermissions() {
        // Only one media request from the portal origin waits at a time. A second one while the
        // first waits is denied, as are requests from other origins and for MIDI sysex.
        PageRequest camera = new PageRequest(PortalPolicy.ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        PageRequest second = new PageRequest(PortalPolicy.ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        PageRequest stranger = new PageRequest("https://other.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        PageRequest midi = new PageRequest(PortalPolicy.ORIGIN, PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome().onPermissionRequest(camera);
        chrome().onPermissionRequest(second);
        chrome().onPermissionRequest(stranger);
        chrome().onPermissionRequest(midi);
        assertEquals("denied", second.answer);
        assertEquals("denied", stranger.answer);
        assertEquals("denied", midi.answer);
        // Video and audio capture map to CAMERA and RECORD_AUDIO. With only CAMERA granted the
        // waiting request is denied, and once both are held a new request is granted.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(403, new String[0], new int[0]);
        assertEquals("denied", camera.answer);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chrome().onPermissionRequest(camera);
        assertEquals("granted", camera.answer);
    }

    @Test
    public void locationRequestsFollowTheLocationPermissions() {
        List<String> answers = new ArrayList<>();
        // Each answer is recorded as origin, allow and retain joined together, so the expected
        // list reads in answer order.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + allow + retain);
        // The trace runs as follows. The other origin is refused at once, and the second portal
        // prompt is refused while the first waits, hence the first two false entries. Coarse
        // location alone then allows the waiting prompt, and the later prompts are allowed; retain
        // is false in every case.
        chrome().onGeolocationPermissionsShowPrompt("https://other.example", callback);
        chrome().onGeolocationPermissionsShowPrompt(PortalPolicy.ORIGIN, callback);
        chrome().onGeolocationPermissionsShowPrompt(PortalPolicy.ORIGIN, callback);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(404, new String[0], new int[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome().onGeolocationPermissionsShowPrompt(PortalPolicy.ORIGIN, callback);
        chrome().onGeolocationPermissionsShowPrompt(PortalPolicy.ORIGIN, callback);
        assertEquals(List.of("https://other.examplefalsefalse", "https://portal.examplefalsefalse",
                "https://portal.exampletruefalse", "https://portal.exampletruefalse",
                "https://portal.exampletruefalse"), answers);
    }

    /**
     * Asks the chrome client for a new window through a transport message, and returns the created
     * WebView, or null when the client declines.
     */
    WebView popup() {
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        return chrome().onCreateWindow(web, false, true, message) ? transport.getWebView() : null;
    }

    @Test
    public void popUpsOpenAtMostTwoAndClose() throws Exception {
        // The first pop-up shows in a dialog. It may use the bridge for ordinary requests, but
        // checkForUpdates is refused there as a main-screen action.
        WebView first = popup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(true, post(first, true, "{\"id\":\"p\",\"type\":\"getPrinters\"}").get("ok"));
        assertEquals("Abre esta opción desde la pantalla principal.",
                post(first, true, "{\"id\":\"p\",\"type\":\"checkForUpdates\"}").get("error"));
        // At most two pop-ups are open at once. Closing one destroys its WebView and frees a slot,
        // but none may open while the main view shows a page outside the portal.
        WebView second = popup();
        assertNull(popup());
        shadowOf(second).getWebChromeClient().onCloseWindow(second);
        idle();
        assertTrue(shadowOf(second).wasDestroyCalled());
        web.loadUrl("https://other.example/");
        assertNull(popup());
        web.loadUrl(PortalPolicy.HOME);
        assertTrue(popup() != null);
        // Destroying the activity also destroys pop-ups that are still open.
        controller.pause().stop().destroy();
        idle();
        assertTrue(shadowOf(first).wasDestroyCalled());
    }

    @Test
    public void downloadsAskThenEnqueueWithPortalCookiesOnly() {
        // One cookie for the portal and one for another host, to check which one a download
        // carries.
        CookieManager.getInstance().setCookie(PortalPolicy.HOME, "session=abc");
        CookieManager.getInstance().setCookie("https://files.example/", "other=1");
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // Each download is confirmed in a dialog showing the name taken from Content-Disposition.
        // The portal download carries the portal cookie, while the other carries only the
        // User-Agent header.
        for (String url : new String[]{"https://portal.example/r.pdf", "https://files.example/r.pdf"}) {
            shadowOf(web).getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=\"r.pdf\"",
                    "application/pdf", 10);
            assertEquals("r.pdf", dialog().getMessage());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getRequestHeaders().contains(
                Pair.create("Cookie", "session=abc")));
        assertEquals(List.of(Pair.create("User-Agent", "UA")),
                shadowOf(shadowOf(downloads).getRequest(1)).getRequestHeaders());
        assertEquals("Descarga iniciada. Ábrela desde la notificación.", ShadowToast.getTextOfLatestToast());
        // A blob URL is not enqueued; a toast points the user to the module's export button
        // instead.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://portal.example/1", "UA", "", "text/csv", 1);
        assertEquals("Usa el botón Exportar del módulo para guardar este archivo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backResumeRotationAndDestroy() {
        // Back navigates inside the WebView when it can. Otherwise a close confirmation appears,
        // and its neutral button opens the app settings menu.
        shadowOf(web).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("¿Cerrar Mayoristas? Termina cualquier captura pendiente.", dialog().getMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("Configuración de la app", dialog().getTitle());
        // Resuming re-announces the notification permission state to the page with that event.
        controller.pause().resume();
        assertEquals("window.dispatchEvent(new Event('fzn-android-notice-permission'))",
                shadowOf(web).getLastEvaluatedJavascript());
        // A rotation is handled in place and re-applies the display settings through applyDisplay.
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(rotated);
        idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window.FrozenatAndroid?.applyDisplay({"));
        // A pending file chooser and a pending camera request must both be answered when the
        // activity is destroyed: null for the chooser, deny for the camera. The WebView itself is
        // destroyed as well.
        List<Uri[]> chosen = new ArrayList<>();
        chrome().onShowFileChooser(web, chosen::add, params);
        PageRequest camera = new PageRequest(PortalPolicy.ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome().onPermissionRequest(camera);
        controller.pause().stop().destroy();
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));
        assertEquals("denied", camera.answer);
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
