/*
 * The start: launches BusinessActivity under Robolectric as Android would and prints what the
 * screen shows. With -Drequests=FILE it then posts each line of FILE (one JSON request a line) to
 * FrozenatNative as the portal page's main frame would, and prints each reply with the dialog or
 * toast that the request opened. With -Dportal=FOLDER the portal stand-in serves FOLDER at
 * https://portal.example/ first, so that the update checks reach it. Not part of the test suite; README.md tells how to run it.
 */
package mx.rallato.business;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import mx.rallato.business.stubs.PortalServer;
import mx.rallato.business.stubs.ShadowPrintManager;
import mx.rallato.business.stubs.ShadowRenderedWebView;
import mx.rallato.business.stubs.ShadowWebViewCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortalStart {
    @Test
    public void start() throws Exception {
        String portal = System.getProperty("portal", "");
        try (PortalServer server = portal.isEmpty() ? null : PortalServer.start(Path.of(portal))) {
            run(!portal.isEmpty());
        }
    }

    /** Lets the app's background work (the update check) finish and its results show. */
    private static void settle(boolean served) throws InterruptedException {
        for (int wait = 0; wait < (served ? 100 : 1); wait++) {
            if (served) Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void show(Dialog dialogBefore, String toastBefore) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != dialogBefore && dialog instanceof AlertDialog) {
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            System.out.println("  dialog: " + shown.getTitle() + " | " + shown.getMessage()
                    + (((AlertDialog) dialog).getListView() == null ? "" : " | " + Arrays.toString(shown.getItems())));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(toastBefore)) System.out.println("  toast: " + toast);
    }

    private static void run(boolean served) throws Exception {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // Android's part: the installed app is the one signed with the release key.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signatures =
                packages.getPackageArchiveInfo(System.getProperty("portal.fixtures") + "/installed.apk",
                        PackageManager.GET_SIGNATURES).signatures;
        BusinessActivity activity = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView banner = (TextView) root.getChildAt(0);
        WebView web = (WebView) root.getChildAt(1);
        // The WebView's part: it starts loading the page it was given.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        System.out.println("banner: " + banner.getText());
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("bridge FrozenatNative installed: "
                + ShadowWebViewCompat.hasListener(web, "FrozenatNative"));
        System.out.println("document-start scripts: " + ShadowWebViewCompat.scripts(web).size());
        settle(served);
        show(null, null);
        String requests = System.getProperty("requests", "");
        if (requests.isEmpty()) return;
        for (String line : Files.readAllLines(Path.of(requests), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            Dialog dialogBefore = ShadowDialog.getLatestDialog();
            String toastBefore = ShadowToast.getTextOfLatestToast();
            WebView documentBefore = ShadowRenderedWebView.lastDocument();
            int jobsBefore = ShadowPrintManager.jobs().size();
            System.out.println("> " + line);
            for (String reply : ShadowWebViewCompat.post(web, "FrozenatNative",
                    PortalPolicy.ORIGIN, true, line)) {
                System.out.println("< " + reply);
            }
            settle(served);
            WebView document = ShadowRenderedWebView.lastDocument();
            if (document != documentBefore) {
                // The WebView's part: the off-screen page that printHtml loaded finishes.
                shadowOf(document).getWebViewClient().onPageFinished(document, "about:blank");
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (ShadowPrintManager.Job job : ShadowPrintManager.jobs().subList(jobsBefore,
                    ShadowPrintManager.jobs().size())) {
                System.out.println("  printed: " + job.name + " (" + job.document.length + " bytes)");
            }
            show(dialogBefore, toastBefore);
        }
    }
}
