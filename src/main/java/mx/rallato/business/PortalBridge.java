/*
 * Connects portal pages in a WebView to native code. Requests the page posts as JSON go to a Host,
 * and a JSON reply is posted back. Two bundled scripts are injected at document start for the same
 * origin. install returns false without registering anything when the WebView lacks either
 * feature; otherwise it adds the listener and then the scripts.
 */
package mx.rallato.business;

import android.content.Context;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

final class PortalBridge {
    /**
     * Supplied by the caller. Keys of the returned object are merged into the reply, and a thrown
     * exception's message becomes the reply's error.
     */
    interface Host {
        JSONObject handle(JSONObject request) throws Exception;
    }

    static boolean install(WebView webview, Host host) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return false;
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false;
        // Exposed to the page under the name FrozenatNative only for the portal origin; the source
        // origin is checked again for each message.
        WebViewCompat.addWebMessageListener(webview, "FrozenatNative",
                Collections.singleton(PortalPolicy.ORIGIN),
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    if (!PortalPolicy.trusted(sourceOrigin)) return;
                    String data = message.getData();
                    // Null messages or messages over 15,000,000 characters are dropped with no
                    // reply.
                    if (data == null || data.length() > 15_000_000) return;
                    JSONObject result = new JSONObject();
                    try {
                        JSONObject request = new JSONObject(data);
                        // Echoes the request id so the page can pair replies with requests; an
                        // absent id becomes an empty string.
                        result.put("replyTo", request.optString("id"));
                        String requestType = request.optString("type");
                        // Settings and notice requests are refused from subframes, and the error
                        // text is returned to the page.
                        if (("openAppSettings".equals(requestType)
                                        || requestType.startsWith("androidNotice"))
                                && !isMainFrame) {
                            throw new IllegalArgumentException("Abre esta opción desde la pantalla principal.");
                        }
                        JSONObject response = host.handle(request);
                        if (response != null) {
                            Iterator<String> keys = response.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Host keys can overwrite replyTo, but ok is written afterwards,
                                // so the host cannot set it.
                                result.put(key, response.get(key));
                            }
                        }
                        result.put("ok", true);
                    } catch (Exception error) {
                        try {
                            // An error reply has ok false and the exception message, or a generic
                            // text when the message is null.
                            result.put("ok", false).put("error", error.getMessage() == null ? "Operación no disponible" : error.getMessage());
                        } catch (Exception ignored) {
                            // Keep a valid JSON object even if putting the error fails.
                        }
                    }
                    // Each accepted message gets exactly one reply, whether it succeeded or
                    // failed.
                    replyProxy.postMessage(result.toString());
                });
        // Both assets are joined with a newline into one script. A failed asset load throws out of
        // install after the listener was already added.
        WebViewCompat.addDocumentStartJavaScript(webview,
                asset(webview.getContext(), "android-portal.js") + "\n"
                        + asset(webview.getContext(), "android-notifications.js"),
                Collections.singleton(PortalPolicy.ORIGIN));
        return true;
    }

    /**
     * Reads the whole asset as UTF-8 and wraps any failure in IllegalStateException.
     */
    static String asset(Context context, String name) {
        try (InputStream input = context.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] data = new byte[8192];
            int size;
            while ((size = input.read(data)) != -1) {
                output.write(data, 0, size);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception error) {
            throw new IllegalStateException("No se pudo cargar " + name, error);
        }
    }
}
