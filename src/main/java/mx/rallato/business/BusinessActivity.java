/*
 * Runs a web portal inside one WebView and gives page script access to native features through
 * PortalBridge, which passes each message to handle() and sends back its JSON result. The
 * WebViewClient and the Chrome client keep navigation inside PortalPolicy's trusted set and hand
 * external main-frame links to other apps. They also turn page requests for files, camera,
 * microphone, location, JavaScript dialogs and pop-up windows into Android dialogs, pickers and
 * runtime-permission prompts. Each pending request waits in one field until
 * onRequestPermissionsResult or onActivityResult completes it, and cancelPagePermissions denies
 * any that are left when a new page starts. The fullscreen choice, display scale settings and
 * install id live in the activity's private preferences, and export writes run on a single
 * background executor.
 */
package mx.rallato.business;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PortalBridge.Host so that bridge messages from the main view and from pop-ups all end
 * up in handle().
 */
public class BusinessActivity extends ComponentActivity implements PortalBridge.Host {
    /**
     * Request codes shared by startActivityForResult and requestPermissions. The result callbacks
     * tell the flows apart only by these values, so the codes must stay distinct.
     */
    private static final int PICK_FILE = 401, SAVE_FILE = 402, MEDIA_PERMISSION = 403,
            LOCATION_PERMISSION = 404, NOTICE_PERMISSION = 405;
    /**
     * Vertical container with the status banner above the WebView. Its inset listener pads it for
     * system bars, display cutouts and the keyboard.
     */
    private LinearLayout root;
    /**
     * Banner for loading and error text. It is hidden when the main page finishes, but only while
     * it still shows the loading message.
     */
    private TextView status;
    private WebView web;
    /**
     * Pop-up WebViews opened by onCreateWindow, capped at two. Each one removes itself from this
     * list when its dialog is dismissed.
     */
    private final List<WebView> popups = new ArrayList<>();
    /**
     * Pending file-chooser callback. It must receive exactly one value, a result or null, before
     * it is replaced or dropped, or the page's chooser keeps waiting.
     */
    private ValueCallback<Uri[]> fileResult;
    /**
     * At most one page media request waits for runtime permissions at a time. Any other request
     * that arrives while this is set is denied.
     */
    private PermissionRequest mediaRequest;
    /**
     * Pending geolocation callback. It is set together with locationOrigin in
     * onGeolocationPermissionsShowPrompt and cleared once it has been invoked.
     */
    private GeolocationPermissions.Callback locationResult;
    private String locationOrigin;
    /**
     * Decoded export waiting for the user to pick a save location. While it is non-null, a second
     * saveFile request throws until onActivityResult takes the bytes.
     */
    private byte[] exportBytes;
    private PortalPrinter printer;
    private AndroidUpdater updater;
    /**
     * Mirrors the "fullscreen" preference. The inset listener reads it to decide whether
     * system-bar insets add padding.
     */
    private boolean fullscreen = true;
    /**
     * One thread, so export writes, and whatever AndroidUpdater submits, run one at a time off the
     * UI thread. It is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Builds the layout in code, restores the fullscreen choice and configures the main WebView.
     * The portal loads, and the update check starts, only if the bridge installs; otherwise the
     * banner asks the user to update the WebView provider and nothing else happens.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        updater = new AndroidUpdater(this, io);
        // Back presses go through backRequested, so page history is popped before the app offers
        // to close.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { backRequested(); }
        });
        fullscreen = getPreferences(MODE_PRIVATE).getBoolean("fullscreen", true);
        // Drawing edge to edge means the activity must pad for the system bars itself, which the
        // listener below does.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // On each side, padding is the larger of the bar inset and the cutout inset; in fullscreen
        // the bar inset counts as zero. The bottom also takes the keyboard into account. Example:
        // in fullscreen, a 48px top cutout and a 900px keyboard give top 48 and bottom 900, so the
        // WebView shrinks to sit above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets safe = fullscreen ? Insets.NONE
                    : insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(
                    Math.max(safe.left, cutout.left), Math.max(safe.top, cutout.top),
                    Math.max(safe.right, cutout.right),
                    Math.max(keyboard.bottom, Math.max(safe.bottom, cutout.bottom)));
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        status = new TextView(this);
        status.setPadding(16, 6, 16, 6);
        root.addView(status);
        printer = new PortalPrinter(this);
        web = new WebView(this);
        // Zero height with weight 1 lets the WebView fill all the height left below the banner.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Runs after setContentView, so root exists and requestApplyInsets re-runs the padding
        // listener.
        applyFullscreen();
        if (!configure(web)) {
            status.setText("Actualiza Android System WebView o Google Chrome para usar " +
                    appName() + ".");
            return;
        }
        web.loadUrl(PortalPolicy.HOME);
        updater.check(false);
    }

    /**
     * Applies the same settings, clients and bridge to the main view and to every pop-up. It
     * returns PortalBridge.install's result, and false tells the caller not to use the view.
     */
    private boolean configure(WebView target) {
        WebSettings settings = target.getSettings();
        // WebAuthn support is turned on only for the main view, never for pop-ups.
        if (target == web && WebViewFeature.isFeatureSupported(
                WebViewFeature.WEB_AUTHENTICATION)) {
            WebSettingsCompat.setWebAuthenticationSupport(settings,
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple-window support must be on for the chrome client's onCreateWindow to be called
        // at all.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // The app marker is appended to the default agent string rather than replacing it, so the
        // engine version stays visible to the server.
        settings.setUserAgentString(settings.getUserAgentString() +
                " FrozenatBusinessAndroid/" + BuildConfig.VERSION_NAME);
        CookieManager.getInstance().setAcceptThirdPartyCookies(target, false);
        target.setWebViewClient(new WebViewClient() {
            // Trusted destinations load in place (returns false). Everything else is blocked
            // (returns true), and only main-frame links that PortalPolicy.external accepts are
            // handed to another app, so an untrusted subframe navigation is simply dropped.
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                Uri destination = request.getUrl();
                if (PortalPolicy.trusted(destination)) return false;
                if (request.isForMainFrame() && PortalPolicy.external(destination)) {
                    openExternal(destination);
                }
                return true;
            }

            // Runs for pop-ups too. Pending camera, microphone or location requests are denied on
            // every page start, so a grant cannot reach a page other than the one that asked.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (view == web) showStatus(loadingMessage());
                cancelPagePermissions();
            }

            @Override public void onPageFinished(WebView view, String url) {
                // The banner hides only if it still holds the loading text. An error message set
                // during the same load therefore stays visible after the load finishes.
                if (view == web && loadingMessage().contentEquals(status.getText())) {
                    status.setVisibility(View.GONE);
                }
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Errors from subresources and from pop-ups are ignored. Only main-frame failures
                // in the main view replace the banner text.
                if (view != web || !request.isForMainFrame()) return;
                showStatus("No se pudo cargar el portal. Comprueba Internet y pulsa Recargar.");
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse response) {
                if (view != web || !request.isForMainFrame()) return;
                showStatus("El portal respondió con error " +
                        response.getStatusCode() + ". Pulsa Recargar.");
            }
        });
        target.setWebChromeClient(new Chrome());
        target.setDownloadListener(this::download);
        // Messages from pop-ups may not open app settings, check for updates or touch notices:
        // those throw before reaching handle. Every other type behaves the same in both kinds of
        // view.
        return PortalBridge.install(target, message -> {
            // optString returns "" when the type is absent, so the startsWith check cannot fail on
            // null, and the message falls to handle's default branch.
            String type = message.optString("type");
            if (("openAppSettings".equals(type) || "checkForUpdates".equals(type) ||
                    type.startsWith("androidNotice")) &&
                    target != web) {
                throw new IllegalArgumentException(
                        "Abre esta opción desde la pantalla principal.");
            }
            return handle(message);
        });
    }

    private String appName() {
        // Uses the label the system shows for the app, so messages match the launcher name.
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    /**
     * onPageFinished compares the banner against this exact string, so both sides must build it
     * the same way.
     */
    private String loadingMessage() { return "Cargando " + appName() + "…"; }

    /**
     * True only when the runtime permission is held (API 33 and up) and notifications are not
     * switched off for the app (API 24 and up). Older versions skip each check.
     */
    private boolean noticesAllowed() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
                getSystemService(NotificationManager.class).areNotificationsEnabled());
    }

    /**
     * Shows the system prompt the first time, and again whenever the system says a rationale
     * should be shown. In every other case it sends the user to the app's notification settings
     * (API 26 and up) or to the app details page, because a repeated request after a final denial
     * does not show a prompt.
     */
    private void requestNoticePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                (!getPreferences(MODE_PRIVATE).getBoolean("noticePermissionAsked", false) ||
                shouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS))) {
            // The flag is saved before requesting, so offerNoticePermission will not ask
            // automatically again, whatever the user answers.
            getPreferences(MODE_PRIVATE).edit()
                    .putBoolean("noticePermissionAsked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTICE_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        } else {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    /**
     * Automatic offer used by the page. It asks only on API 33 and up, only when notices are
     * blocked and only if the app has never asked before. Unlike requestNoticePermission, it never
     * opens settings.
     */
    private void offerNoticePermission() {
        if (!noticesAllowed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !getPreferences(MODE_PRIVATE).getBoolean("noticePermissionAsked", false)) {
            requestNoticePermission();
        }
    }

    /**
     * Static so it can run with any Context, not only this activity. An unknown channel returns
     * false before anything else. Otherwise it returns false when the permission, the app-wide
     * switch or the channel's importance blocks the notice. The notification tag is the channel id
     * and the id comes from the reference, so a new notice with the same channel and reference
     * replaces the earlier one.
     */
    static boolean postPortalNotice(Context context, String channel, String reference) {
        String title, text;
        switch (channel) {
            case "chat" -> { title = "Mensaje de Mayoristas"; text = "Tienes un mensaje nuevo en el chat."; }
            case "order" -> { title = "Pedido actualizado"; text = "Abre Mayoristas para consultar el pedido."; }
            default -> { return false; }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled()) return false;
        // The channel id comes from the kind, so chat and order notices sit in separate channels
        // that the user can silence one by one.
        String channelId = "frozenat-" + channel;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset the importance the user chose
            // for it. The importance is therefore read back, and IMPORTANCE_NONE means the user
            // has muted this kind.
            manager.createNotificationChannel(new NotificationChannel(channelId, title,
                    NotificationManager.IMPORTANCE_DEFAULT));
            if (manager.getNotificationChannel(channelId).getImportance() ==
                    NotificationManager.IMPORTANCE_NONE) return false;
        }
        // CLEAR_TOP together with SINGLE_TOP brings an existing instance to the front instead of
        // stacking a new one.
        Intent open = new Intent(context, BusinessActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with UPDATE_CURRENT means all notices share one PendingIntent.
        // FLAG_IMMUTABLE is required when targeting API 31 and up.
        PendingIntent pending = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        // Calls from the bridge pass "", so the id is always 1 and each new chat or order notice
        // replaces the previous one of the same kind.
        manager.notify(channelId,
                reference.isEmpty() ? 1 : reference.hashCode(),
                builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(title).setContentText(text)
                        .setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true)
                        .setContentIntent(pending).setDefaults(Notification.DEFAULT_SOUND)
                        .build());
        return true;
    }

    /**
     * Only HTTPS downloads reach DownloadManager, and only after the user confirms. Other schemes,
     * such as blob: or data:, get a hint to use the module's export, which goes through saveFile.
     */
    private void download(String url, String agent, String disposition,
            String mime, long size) {
        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            message("Usa el botón Exportar del módulo para guardar este archivo.");
            return;
        }
        // The guessed name goes through PortalPolicy.fileName before it is used as both the dialog
        // text and the destination file name.
        String name = PortalPolicy.fileName(
                URLUtil.guessFileName(url, disposition, mime));
        new AlertDialog.Builder(this).setTitle("Descargar archivo").setMessage(name)
                .setPositiveButton("Descargar", (dialog, item) -> {
                    try {
                        DownloadManager.Request request =
                                new DownloadManager.Request(uri);
                        request.setTitle(name).setMimeType(mime)
                                .setNotificationVisibility(
                                    DownloadManager.Request
                                            .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.addRequestHeader("User-Agent", agent);
                        // Cookies are attached only for trusted URLs, so portal downloads keep the
                        // login session and other hosts get no cookies.
                        String cookie = PortalPolicy.trusted(uri) ?
                                CookieManager.getInstance().getCookie(url) : null;
                        if (cookie != null) request.addRequestHeader("Cookie", cookie);
                        // Saves into the app-specific external Downloads folder, which needs no
                        // storage permission.
                        request.setDestinationInExternalFilesDir(this,
                                Environment.DIRECTORY_DOWNLOADS, name);
                        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE))
                                .enqueue(request);
                        message("Descarga iniciada. Ábrela desde la notificación.");
                    } catch (Exception exception) {
                        message("No se pudo descargar el archivo.");
                    }
                })
                .setNegativeButton("Cancelar", null).show();
    }

    /**
     * Dispatches bridge messages by their "type" and returns a JSON object. Several cases return
     * an empty object once their action has started. Unknown types throw IllegalArgumentException,
     * and any other exception thrown here goes back to the caller.
     */
    @Override
    public JSONObject handle(JSONObject request) throws Exception {
        JSONObject response = new JSONObject();
        switch (request.optString("type")) {
            case "openAppSettings" -> options();
            case "saveFile" -> {
                // Only one export at a time. exportBytes is cleared only in onActivityResult,
                // including when the user cancels the picker.
                if (exportBytes != null) throw new IllegalStateException(
                        "Termina de guardar el archivo anterior.");
                String encoded = request.getString("base64");
                // Rejects oversized Base64 text before decoding it.
                if (encoded.length() > 14000000) {
                    // 14,000,000 Base64 characters decode to at most 10,500,000 bytes (4
                    // characters per 3 bytes), so longer text can never pass the byte limit and is
                    // refused before any decoding work.
                    throw new IllegalArgumentException("El archivo supera 10 MB.");
                }
                byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                // 10485760 is 10 × 1024 × 1024. Text just under the first bound can still decode
                // to up to 10,500,000 bytes, so the exact size is checked again here.
                if (bytes.length > 10485760) {
                    throw new IllegalArgumentException("El archivo supera 10 MB.");
                }
                String mime = request.optString("mime", "application/octet-stream");
                // Only a plain type/subtype reaches the picker. Parameters, spaces or other
                // characters fall back to octet-stream.
                if (!mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) {
                    mime = "application/octet-stream";
                }
                // The picker is launched before exportBytes is set. Both steps run on the UI
                // thread, so the result cannot be delivered between them.
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(mime)
                        .putExtra(Intent.EXTRA_TITLE,
                                PortalPolicy.fileName(request.optString("name"))),
                        SAVE_FILE);
                exportBytes = bytes;
                // "saved" is always false here. Whether the write succeeded is shown only as a
                // toast from onActivityResult.
                response.put("picker_opened", true).put("saved", false);
            }
            case "printHtml" -> {
                // Unless the page supplies them, the base URL is the portal root and the paper
                // width is 0. The page is told only that the job was accepted, never that it
                // printed.
                printer.print(request.getString("html"),
                        request.optString("baseUrl", PortalPolicy.HOME),
                        request.optString("title", "Nordel"),
                        request.optInt("paperWidthMm", 0));
                response.put("accepted", true).put("printed", false);
            }
            case "detectScreen" -> {
                // Switches to automatic scaling and stores 1.0 as the manual value.
                updateScale(true, 1.0);
                response.put("display", display()).put("value", screenScale());
            }
            case "zoomIn" -> {
                // Steps by 0.05 from the current effective scale and switches to manual mode.
                // Example: in auto mode at 0.85, zoomIn stores manual 0.90. Results are clamped to
                // 0.70–1.40, so repeated presses stop at the bounds.
                updateScale(false, screenScale() + 0.05);
                response.put("value", screenScale());
            }
            case "zoomOut" -> {
                updateScale(false, screenScale() - 0.05);
                response.put("value", screenScale());
            }
            case "zoomReset" -> {
                updateScale(false, 1.0);
                response.put("value", screenScale());
            }
            case "setZoom" -> {
                // Can select either mode. The value is clamped, so 2.0 is stored as 1.40 and NaN
                // is stored as 1.0.
                updateScale(request.optBoolean("autoScale", false),
                        request.optDouble("value", 1.0));
                response.put("value", screenScale());
            }
            case "getAppIdentity" -> {
                // The id is created once and kept in preferences, so it stays the same across
                // launches until the app's data is cleared.
                String install = getPreferences(MODE_PRIVATE).getString("installId", null);
                if (install == null) {
                    install = UUID.randomUUID().toString();
                    getPreferences(MODE_PRIVATE).edit().putString("installId", install).apply();
                }
                response.put("install_id", install).put("platform", "android")
                        .put("app_version", BuildConfig.VERSION_NAME)
                        .put("app_build", BuildConfig.VERSION_CODE)
                        .put("device_model", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("os_version", "Android " + Build.VERSION.RELEASE);
            }
            case "androidNoticeStatus" -> response.put("allowed", noticesAllowed())
                    .put("pushEnabled", true);
            case "androidNoticePermission" -> requestNoticePermission();
            case "androidNoticeOffer" -> offerNoticePermission();
            // The kind chooses the channel, and unknown kinds report posted false. The empty
            // reference always gives notification id 1.
            case "androidNoticePost" -> response.put("posted", postPortalNotice(
                    this, request.optString("kind"), ""));
            // A token is requested only while notices are allowed; otherwise the page gets an
            // empty string.
            case "androidNoticeToken" -> response.put("token", noticesAllowed()
                    ? FrozenatMessagingService.token(this) : "");
            case "androidNoticeBind" -> response.put("bound", FrozenatMessagingService.bind(
                    this, request.optString("user"), request.optString("token")));
            case "androidNoticeClear" -> {
                // Clears the messaging service's stored state and also removes every notification
                // this app is showing.
                FrozenatMessagingService.clear(this);
                getSystemService(NotificationManager.class).cancelAll();
            }
            case "setFullscreen" -> {
                // The page's value applies and is not saved; without a value the saved preference
                // applies.
                fullscreen = request.optBoolean("value",
                        getPreferences(MODE_PRIVATE).getBoolean("fullscreen", true));
                applyFullscreen();
                response.put("fullscreen", fullscreen);
            }
            case "toggleFullscreen" -> {
                // Unlike setFullscreen above, toggling goes through setFullscreen(), which also
                // saves the choice.
                setFullscreen(!fullscreen);
                response.put("fullscreen", fullscreen);
            }
            case "checkForUpdates" -> updater.check(true);
            case "getDisplayInfo" -> response.put("display", display());
            case "getDeviceSettings" -> {
                // screenScale here is the effective scale, which in auto mode may differ from the
                // stored manual value. autoScale defaults to true when the key is missing.
                JSONObject settings = deviceSettings();
                settings.put("screenScale", screenScale());
                settings.put("autoScale", settings.optBoolean("autoScale", true));
                response.put("settings", settings);
            }
            case "saveDeviceSettings" -> {
                JSONObject value = request.getJSONObject("settings");
                // The size limit applies to the serialized JSON. The object is stored as given and
                // replaces the whole settings object, scale keys included.
                if (value.toString().length() > 32000) {
                    throw new IllegalArgumentException("Configuración demasiado grande.");
                }
                getPreferences(MODE_PRIVATE).edit().putString("deviceSettings",
                        value.toString()).apply();
                // Pushes the display info to the page so a changed scale mode takes effect right
                // away.
                applyDisplayScale();
            }
            // Always an empty list; printer discovery is not done on this platform.
            case "getPrinters" -> response.put("printers", new JSONArray());
            default -> throw new IllegalArgumentException(
                    "Esta función de Windows aún no está disponible en Android.");
        }
        return response;
    }

    /**
     * The viewport width is in dp, taken from the WebView's width once it is laid out and from the
     * screen width before that. Example: 1080px at density 2.625 gives about 411 dp.
     */
    private JSONObject display() throws JSONException {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double viewport = (web != null && web.getWidth() > 0 ?
                web.getWidth() : metrics.widthPixels) / metrics.density;
        return new JSONObject().put("width", metrics.widthPixels)
                .put("height", metrics.heightPixels).put("dpi", metrics.densityDpi)
                .put("device_pixel_ratio", metrics.density)
                .put("current_scale", screenScale())
                .put("auto_scale", deviceSettings().optBoolean("autoScale", true))
                .put("viewport_width", viewport);
    }

    /**
     * Returns the stored settings, or an empty object when none are saved. Malformed stored text
     * throws JSONException, which callers either pass on or replace with defaults.
     */
    private JSONObject deviceSettings() throws JSONException {
        return new JSONObject(getPreferences(MODE_PRIVATE).getString("deviceSettings", "{}"));
    }

    /**
     * Clamps into 0.70–1.40. NaN and infinities become 1.0.
     */
    private static double validScale(double value) {
        return Double.isFinite(value) ? Math.max(0.70, Math.min(1.40, value)) : 1.0;
    }

    /**
     * In manual mode, returns the stored value clamped. In auto mode, a width under 600 dp gives
     * 1.0; otherwise the scale is the smaller of width/1280 and height/720, clamped to 0.70–0.85.
     * Example: 1280×800 dp gives min(1.0, 1.11), which is capped to 0.85; 960×600 dp gives
     * min(0.75, 0.83) = 0.75. The height always comes from the whole screen, not from the view.
     */
    private double screenScale() {
        JSONObject settings;
        try { settings = deviceSettings(); } catch (JSONException exception) {
            settings = new JSONObject();
        }
        if (!settings.optBoolean("autoScale", true)) {
            return validScale(settings.optDouble("screenScale", 1.0));
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double activeWidth = (web != null && web.getWidth() > 0 ?
                web.getWidth() : metrics.widthPixels) / metrics.density;
        double activeHeight = metrics.heightPixels / metrics.density;
        if (activeWidth < 600) return 1.0;
        return Math.max(0.70, Math.min(0.85,
                Math.min(activeWidth / 1280.0, activeHeight / 720.0)));
    }

    /**
     * Stores the mode and the clamped manual value while keeping the other keys, then sends the
     * new display info to the page. In auto mode, screenScale ignores the stored manual value.
     */
    private void updateScale(boolean automatic, double manualScale) throws JSONException {
        JSONObject value = deviceSettings().put("autoScale", automatic)
                .put("screenScale", validScale(manualScale));
        getPreferences(MODE_PRIVATE).edit().putString("deviceSettings",
                value.toString()).apply();
        applyDisplayScale();
    }

    /**
     * Optional chaining means nothing happens until the page defines applyDisplay. The display
     * JSON is inserted directly as a JavaScript object literal.
     */
    private void applyDisplayScale() {
        if (web == null) return;
        try {
            web.evaluateJavascript("window.FrozenatAndroid?.applyDisplay(" +
                    display() + ")", null);
        } catch (JSONException ignored) {}
    }

    private void completeMediaPermission() {
        // The field is cleared first, so nothing that runs later can answer the same request
        // twice.
        PermissionRequest request = mediaRequest;
        mediaRequest = null;
        if (request == null) return;
        // Grants every resource only if each mapped permission is held; one missing permission
        // denies the whole request. Any resource other than video maps to RECORD_AUDIO, which
        // works because onPermissionRequest already denied every other resource type.
        for (String resource : request.getResources()) {
            String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ?
                    Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO;
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                request.deny();
                return;
            }
        }
        request.grant(request.getResources());
    }

    /**
     * Either location permission allows the page, so a user who grants only approximate location
     * gets true. Passing retain false keeps WebView from remembering the decision for this origin.
     */
    private void completeLocationPermission() {
        if (locationResult == null) return;
        boolean allowed = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        locationResult.invoke(locationOrigin, allowed, false);
        locationResult = null;
    }

    /**
     * Used on page start and in onDestroy, so WebView is never left waiting on a request that will
     * not be answered.
     */
    private void cancelPagePermissions() {
        if (mediaRequest != null) {
            mediaRequest.deny();
            mediaRequest = null;
        }
        if (locationResult != null) {
            locationResult.invoke(locationOrigin, false, false);
            locationResult = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // The results array is ignored. Each completion re-checks the actual permission state
        // instead.
        if (requestCode == MEDIA_PERMISSION) completeMediaPermission();
        if (requestCode == LOCATION_PERMISSION) completeLocationPermission();
        // The notice-permission event is sent only when the main view currently shows a trusted
        // page.
        if (requestCode == NOTICE_PERMISSION && web != null &&
                PortalPolicy.trusted(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) {
            web.evaluateJavascript("window.dispatchEvent(new Event('fzn-android-notice-permission'))",
                    null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FILE && fileResult != null) {
            // parseResult gives null when the user cancels, and it is still delivered so the
            // page's chooser can reset.
            fileResult.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
                    resultCode, data));
            fileResult = null;
        }
        if (requestCode == SAVE_FILE) {
            // The bytes are taken and the field cleared before the result is checked, so a
            // cancelled picker also frees the export slot.
            byte[] bytes = exportBytes;
            exportBytes = null;
            Uri target = resultCode == RESULT_OK && data != null ? data.getData() : null;
            if (target == null || bytes == null) return;
            io.execute(() -> {
                // Mode "wt" truncates the file, so replacing a larger existing file leaves none of
                // its old bytes at the end. The write runs on io, and both toasts are posted back
                // to the UI thread.
                try (OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
                    if (output == null) throw new IOException();
                    output.write(bytes);
                    runOnUiThread(() -> message("Archivo guardado."));
                } catch (Exception exception) {
                    runOnUiThread(() -> message("No se pudo guardar el archivo."));
                }
            });
        }
    }

    private void confirmNavigation(Runnable action) {
        // Runs the action only after "Continuar"; "Cancelar" does nothing.
        new AlertDialog.Builder(this)
                .setMessage("¿Salir de la vista actual? Termina o guarda cualquier captura pendiente.")
                .setPositiveButton("Continuar", (dialog, item) -> action.run())
                .setNegativeButton("Cancelar", null).show();
    }

    private void printOptions() {
        new AlertDialog.Builder(this).setTitle("Impresión")
                .setItems(new String[]{"Imprimir vista actual", "Impresoras de Android",
                        "Acerca de Print Server"}, (dialog, item) -> {
                    // Prints the window of the element with id moduleFrame when it exists, and
                    // otherwise the top window. Any error shows as a page alert, which onJsAlert
                    // turns into a native dialog.
                    if (item == 0) web.evaluateJavascript("(function(){var f=document.getElementById('moduleFrame');try{(f&&f.contentWindow||window).print()}catch(e){alert(e.message)}})()", null);
                    if (item == 1) {
                        try { startActivity(new Intent(Settings.ACTION_PRINT_SETTINGS)); }
                        catch (Exception ignored) { message("Servicio de impresión no disponible."); }
                    }
                    if (item == 2) new AlertDialog.Builder(this)
                            .setTitle("Nordel Print Server")
                            .setMessage("Usa Imprimir recibo o Imprimir documento dentro del módulo. "
                                + "El portal ofrece los Print Server conectados según tus permisos. La PC "
                                + "autorizada debe estar encendida con el agente activo.")
                            .setPositiveButton("Aceptar", null).show();
                }).show();
    }

    /**
     * The item indexes in the click handler must match the order of this array. The label at index
     * 3 reflects the current fullscreen state.
     */
    private void options() {
        String[] items = {"Inicio", "Recargar", "Impresión",
                fullscreen ? "Salir de pantalla completa" : "Pantalla completa",
                "Tamaño de pantalla", "Abrir portal en navegador",
                "Buscar actualizaciones", "Notificaciones Android",
                "Estado de esta versión"};
        new AlertDialog.Builder(this).setTitle("Configuración de la app")
                .setItems(items, (dialog, item) -> {
                    // Going home and reloading both ask for confirmation first, since either one
                    // leaves the current view.
                    if (item == 0) confirmNavigation(() -> web.loadUrl(PortalPolicy.HOME));
                    if (item == 1) confirmNavigation(() -> web.reload());
                    if (item == 2) printOptions();
                    if (item == 3) setFullscreen(!fullscreen);
                    if (item == 4) scaleOptions();
                    if (item == 5) openExternal(Uri.parse(PortalPolicy.HOME));
                    if (item == 6) updater.check(true);
                    if (item == 7) requestNoticePermission();
                    if (item == 8) new AlertDialog.Builder(this)
                            .setTitle(appName() + " " + BuildConfig.VERSION_NAME)
                            .setMessage("App en línea. POS y administración dependen de los "
                                + "permisos de tu cuenta. Print Server usa la cola existente. "
                                + "La impresión local abre el diálogo Android. Inicio de sesión "
                                + "sin Internet y respaldo SQLite de Windows todavía no están adaptados.")
                            .setPositiveButton("Aceptar", null).show();
                }).show();
    }

    private void scaleOptions() {
        // Entry 0 selects automatic mode. Its 0 still goes to updateScale, which clamps it and
        // stores 0.70 as the manual value.
        double[] values = {0, 0.70, 0.80, 0.85, 0.90, 1.0, 1.10, 1.25, 1.40};
        String[] labels = {"Ajustar automáticamente", "70%", "80%", "85%", "90%",
                "100%", "110%", "125%", "140%"};
        int checked = 0;
        try {
            JSONObject settings = deviceSettings();
            // In auto mode, entry 0 is checked. In manual mode, the entry within 0.005 of the
            // scale is checked; a stored value that is not in the list, such as 0.95 after zoom
            // steps, leaves no entry checked (-1).
            if (!settings.optBoolean("autoScale", true)) {
                checked = -1;
                for (int index = 1; index < values.length; index++) {
                    if (Math.abs(values[index] - screenScale()) < 0.005) checked = index;
                }
            }
        } catch (JSONException ignored) {}
        new AlertDialog.Builder(this).setTitle("Tamaño de pantalla")
                .setSingleChoiceItems(labels, checked, (dialog, item) -> {
                    // A choice applies immediately and closes the dialog; there is no confirm
                    // step.
                    boolean automatic = item == 0;
                    try { updateScale(automatic, values[item]); }
                    catch (JSONException exception) { message("No se pudo guardar la escala."); }
                    dialog.dismiss();
                })
                .setNegativeButton("Cancelar", null).show();
    }

    /**
     * Saves the choice as well as applying it. Calling applyFullscreen alone does not save
     * anything.
     */
    private void setFullscreen(boolean value) {
        fullscreen = value;
        getPreferences(MODE_PRIVATE).edit().putBoolean("fullscreen", value).apply();
        applyFullscreen();
    }

    /**
     * Re-run on create, resume, focus gain and configuration change, because the bars can come
     * back after any of them. In fullscreen, swiping shows the bars only briefly.
     * requestApplyInsets re-runs the padding listener, which reads fullscreen.
     */
    private void applyFullscreen() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (fullscreen) controller.hide(WindowInsetsCompat.Type.systemBars());
        else controller.show(WindowInsetsCompat.Type.systemBars());
        if (root != null) ViewCompat.requestApplyInsets(root);
    }

    @Override protected void onResume() {
        super.onResume();
        applyFullscreen();
        // Lets the page refresh its announcements and notice state each time the app returns to
        // the foreground.
        if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('fzn-android-announcements'))", null);
        if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('fzn-android-notice-permission'))", null);
    }
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) applyFullscreen();
    }
    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        applyFullscreen();
        // Posted so it runs after the new layout, letting display() measure the WebView's new
        // width.
        web.post(this::applyDisplayScale);
    }

    /**
     * Re-checks PortalPolicy.external so that no caller can open a URI the policy rejects. The
     * BROWSABLE category limits targets to apps that accept browser links.
     */
    private void openExternal(Uri uri) {
        if (!PortalPolicy.external(uri)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException exception) {
            message("No hay aplicación disponible para abrir el enlace.");
        }
    }

    private void showStatus(String message) {
        // Shared by the loading text and by the error texts from the WebViewClient.
        status.setVisibility(View.VISIBLE);
        status.setText(message);
    }

    private void message(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Page history comes first. At the first page, a dialog offers to close the app or open the
     * settings menu.
     */
    private void backRequested() {
        if (web.canGoBack()) {
            web.goBack();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage("¿Cerrar " + appName() + "? Termina cualquier captura pendiente.")
                .setPositiveButton("Cerrar", (dialog, item) -> finish())
                .setNegativeButton("Cancelar", null)
                .setNeutralButton("Configuración", (dialog, item) -> options()).show();
    }

    @Override protected void onDestroy() {
        // Pending page callbacks are answered before the WebViews are destroyed.
        cancelPagePermissions();
        if (fileResult != null) fileResult.onReceiveValue(null);
        fileResult = null;
        // Iterates over a copy, because each dismiss listener removes its pop-up from the list and
        // destroys it.
        for (WebView popup : new ArrayList<>(popups)) {
            if (popup.getTag() instanceof Dialog) ((Dialog) popup.getTag()).dismiss();
        }
        if (printer != null) printer.close();
        web.stopLoading();
        web.destroy();
        // shutdown lets writes already queued finish but accepts no new ones.
        io.shutdown();
        super.onDestroy();
    }

    /**
     * Shared by the main view and every pop-up. Because it uses the activity's fields, only one
     * media request, location request or file chooser can be pending across all views.
     */
    private final class Chrome extends WebChromeClient {
        /**
         * Each JavaScript dialog must end in exactly one confirm or cancel. Back presses and
         * outside taps count as cancel, so the page's script is never left blocked.
         */
        @Override public boolean onJsConfirm(WebView view, String url, String text,
                JsResult result) {
            new AlertDialog.Builder(BusinessActivity.this).setMessage(text)
                    .setPositiveButton("Aceptar", (dialog, item) -> result.confirm())
                    .setNegativeButton("Cancelar", (dialog, item) -> result.cancel())
                    .setOnCancelListener(dialog -> result.cancel()).show();
            return true;
        }
        @Override public boolean onJsAlert(WebView view, String url, String text,
                JsResult result) {
            new AlertDialog.Builder(BusinessActivity.this).setMessage(text)
                    .setPositiveButton("Aceptar", (dialog, item) -> result.confirm())
                    .setOnCancelListener(dialog -> result.cancel()).show();
            return true;
        }
        @Override public boolean onJsPrompt(WebView view, String url, String text,
                String defaultValue, JsPromptResult result) {
            EditText input = new EditText(BusinessActivity.this);
            input.setText(defaultValue);
            new AlertDialog.Builder(BusinessActivity.this).setMessage(text).setView(input)
                    .setPositiveButton("Aceptar", (dialog, item) -> result.confirm(
                            input.getText().toString()))
                    .setNegativeButton("Cancelar", (dialog, item) -> result.cancel())
                    .setOnCancelListener(dialog -> result.cancel()).show();
            return true;
        }
        /**
         * An earlier pending chooser is answered with null before it is replaced. The method
         * returns true even when no picker exists, because the callback has already been answered.
         */
        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            if (fileResult != null) fileResult.onReceiveValue(null);
            fileResult = callback;
            try {
                startActivityForResult(params.createIntent(), PICK_FILE);
            } catch (ActivityNotFoundException exception) {
                fileResult.onReceiveValue(null);
                fileResult = null;
                message("No hay selector de archivos disponible.");
            }
            return true;
        }
        @Override public void onPermissionRequest(PermissionRequest request) {
            // Denies untrusted origins, and any request that arrives while another is pending.
            if (!PortalPolicy.trusted(request.getOrigin()) || mediaRequest != null) {
                request.deny();
                return;
            }
            List<String> permissions = new ArrayList<>();
            for (String resource : request.getResources()) {
                String permission;
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    permission = Manifest.permission.CAMERA;
                } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    permission = Manifest.permission.RECORD_AUDIO;
                } else {
                    // Any resource other than camera or microphone denies the whole request.
                    request.deny();
                    return;
                }
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(permission);
                }
            }
            mediaRequest = request;
            // Only the permissions not yet held are requested. When all are already held, the
            // request is granted right away.
            if (permissions.isEmpty()) completeMediaPermission();
            else requestPermissions(permissions.toArray(new String[0]), MEDIA_PERMISSION);
        }
        @Override public void onPermissionRequestCanceled(PermissionRequest request) {
            // The reference is dropped without calling deny, because WebView has already withdrawn
            // the request.
            if (mediaRequest == request) mediaRequest = null;
        }
        @Override public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // Same rules as media: untrusted origins and a second concurrent prompt are refused at
            // once.
            if (!PortalPolicy.trusted(Uri.parse(origin)) || locationResult != null) {
                callback.invoke(origin, false, false);
                return;
            }
            locationResult = callback;
            locationOrigin = origin;
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) completeLocationPermission();
            else requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
        }
        @Override public void onGeolocationPermissionsHidePrompt() {
            // When WebView hides the prompt, the request is answered as denied so the stale
            // callback is never used.
            if (locationResult != null) {
                locationResult.invoke(locationOrigin, false, false);
                locationResult = null;
            }
        }
        @Override public boolean onCreateWindow(WebView owner, boolean dialog,
                boolean userGesture, Message response) {
            Uri source = Uri.parse(owner.getUrl() == null ? "" : owner.getUrl());
            // A pop-up opens only from a trusted page and only while fewer than two are open.
            // Returning false makes the page's window.open fail.
            if (!PortalPolicy.trusted(source) || popups.size() >= 2) return false;
            WebView popup = new WebView(BusinessActivity.this);
            // The pop-up gets the full configuration, bridge included; if that fails, it is
            // destroyed before it is ever shown.
            if (!configure(popup)) {
                popup.destroy();
                return false;
            }
            popups.add(popup);
            Dialog window = new Dialog(BusinessActivity.this);
            window.setTitle(appName());
            window.setContentView(popup);
            window.setOnDismissListener(closed -> {
                popups.remove(popup);
                popup.stopLoading();
                popup.destroy();
            });
            // The tag lets onCloseWindow and onDestroy find the dialog that owns this view.
            popup.setTag(window);
            window.show();
            if (window.getWindow() != null) {
                // Set after show(), because the dialog's window layout parameters only take effect
                // once it is showing.
                window.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            ((WebView.WebViewTransport) response.obj).setWebView(popup);
            // The WebView loads the new window's content into the pop-up only once the transport
            // message has been sent.
            response.sendToTarget();
            return true;
        }
        @Override public void onCloseWindow(WebView owner) {
            // A window.close() call from the pop-up dismisses its dialog, and the dismiss listener
            // then destroys the view.
            if (owner.getTag() instanceof Dialog) ((Dialog) owner.getTag()).dismiss();
        }
    }
}
