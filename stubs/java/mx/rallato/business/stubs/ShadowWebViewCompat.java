/*
 * Stand-in for the WebView provider's message bridge, which Robolectric does not have. It keeps,
 * per WebView, the web message listeners and the document-start scripts with the origins they were
 * registered for, and plays the page's part: post() delivers a message from a frame of a given
 * origin to the named JavaScript object, as the page's postMessage would, and returns the replies.
 */
package mx.rallato.business.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, Registration>> listeners = new WeakHashMap<>();
    private static final Map<WebView, List<String>> scripts = new WeakHashMap<>();

    private static final class Registration {
        final Set<String> origins;
        final WebViewCompat.WebMessageListener listener;

        Registration(Set<String> origins, WebViewCompat.WebMessageListener listener) {
            this.origins = origins;
            this.listener = listener;
        }
    }

    @Implementation
    public static void addWebMessageListener(WebView view, String name, Set<String> origins,
            WebViewCompat.WebMessageListener listener) {
        Map<String, Registration> named = listeners.computeIfAbsent(view, key -> new HashMap<>());
        if (named.containsKey(name)) throw new IllegalArgumentException(name + " already registered");
        named.put(name, new Registration(origins, listener));
    }

    @Implementation
    public static ScriptHandler addDocumentStartJavaScript(WebView view, String script,
            Set<String> origins) {
        List<String> added = scripts.computeIfAbsent(view, key -> new ArrayList<>());
        added.add(script);
        return () -> added.remove(script);
    }

    /** The document-start scripts a page of the view gets, in the order they were added. */
    public static List<String> scripts(WebView view) {
        return scripts.getOrDefault(view, List.of());
    }

    public static boolean hasListener(WebView view, String name) {
        return listeners.getOrDefault(view, Map.of()).containsKey(name);
    }

    /**
     * The page's postMessage on the object called name, from a frame whose origin is origin. As
     * in the WebView, the object exists only in frames of an allowed origin: elsewhere nothing is
     * delivered. Returns the replies that the listener posted back.
     */
    public static List<String> post(WebView view, String name, String origin, boolean mainFrame,
            String message) {
        Registration registration = listeners.getOrDefault(view, Map.of()).get(name);
        List<String> replies = new ArrayList<>();
        if (registration == null
                || !(registration.origins.contains("*") || registration.origins.contains(origin))) {
            return replies;
        }
        registration.listener.onPostMessage(view, new WebMessageCompat(message), Uri.parse(origin),
                mainFrame, new JavaScriptReplyProxy() {
                    @Override public void postMessage(String reply) { replies.add(reply); }
                    @Override public void postMessage(byte[] reply) { replies.add(new String(reply, StandardCharsets.UTF_8)); }
                });
        return replies;
    }

    @Resetter
    public static void reset() {
        listeners.clear();
        scripts.clear();
    }
}
