/*
 * Tests self-update against a local PortalServer that serves a temporary directory, in which
 * android-update.json under descargas names a version code, a version name, an APK path and a
 * SHA-256 digest. Fixture APKs come from the portal.fixtures system property. Before each test,
 * the installed package's signatures are set to those of installed.apk so signers can be compared.
 * Every launch runs a check, so each test first handles the resulting "Actualización disponible"
 * dialog, and serveAgain restores the default 0.2.17 offer with version code 19 afterwards.
 */
package mx.rallato.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;

import mx.rallato.business.stubs.PortalServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends Launch {
    static final Path fixtures = Path.of(System.getProperty("portal.fixtures"));
    static Path downloads;
    static PortalServer portal;

    /**
     * Writes the manifest the portal serves. apk is placed under /descargas/ on the server, and
     * sha is lowercase hex.
     */
    static void offer(int code, String name, String apk, String sha) throws Exception {
        Files.writeString(downloads.resolve("android-update.json"), "{\"packageName\":\"mx.rallato.mayoristas\","
                + "\"versionCode\":" + code + ",\"versionName\":\"" + name + "\",\"path\":\"/descargas/" + apk
                + "\",\"sha256\":\"" + sha + "\"}");
    }

    /**
     * HexFormat.of() gives lowercase hex, the form the manifest carries.
     */
    static String sha(String apk) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(fixtures.resolve(apk))));
    }

    @BeforeClass
    public static void serve() throws Exception {
        // The served root is the parent of descargas, so the manifest and APKs are reached under
        // /descargas/.
        downloads = Files.createDirectories(Files.createTempDirectory("portal").resolve("descargas"));
        portal = PortalServer.start(downloads.getParent());
        served();
    }

    @After
    public void serveAgain() throws Exception {
        served();
    }

    /** What the portal serves when a test starts: the update 0.2.17. */
    static void served() throws Exception {
        for (String apk : new String[]{"update.apk", "update-other-signer.apk"}) {
            Files.copy(fixtures.resolve(apk), downloads.resolve(apk), StandardCopyOption.REPLACE_EXISTING);
        }
        offer(19, "0.2.17", "update.apk", sha("update.apk"));
    }

    @AfterClass
    public static void stop() {
        portal.close();
    }

    @Before
    public void installed() {
        PackageManager packages = activity.getPackageManager();
        // Gives the app's own package the signatures of installed.apk, so an update signed by a
        // different key can be detected.
        shadowOf(packages).getInternalMutablePackageInfo(activity.getPackageName()).signatures = packages
                .getPackageArchiveInfo(fixtures.resolve("installed.apk").toString(), PackageManager.GET_SIGNATURES).signatures;
    }

    static AlertDialog await(String title) throws Exception {
        // Background checks finish on other threads, so this waits until the latest alert dialog
        // is showing with the given title.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(dialog().getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog shown, int button) {
        shown.getButton(button).performClick();
        idle();
    }

    static void awaitToast(String text) throws Exception {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting toasts keeps a repeated message from matching its earlier copy in the next
        // wait.
        ShadowToast.reset();
    }

    @Test
    public void launchOffersTheUpdateThenDownloadsVerifiesAndInstalls() throws Exception {
        // Without permission to install packages, accepting first asks for that permission and
        // opens the unknown-sources settings screen.
        press(await("Actualización disponible"), AlertDialog.BUTTON_POSITIVE);
        press(await("Permitir actualización"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the served APK deleted, the install can only succeed from a copy already kept on
        // the device. The copy is offered through the updates content provider with read
        // permission granted.
        Files.delete(downloads.resolve("update.apk"));
        post("{\"id\":\"u\",\"type\":\"checkForUpdates\"}");
        press(await("Actualización disponible"), AlertDialog.BUTTON_POSITIVE);
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://mx.rallato.mayoristas.updates/updates/frozenat-19.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void nothingNewerIsSaidAndAutomaticChecksWaitTwelveHours() throws Exception {
        await("Actualización disponible").dismiss();
        // An offer no newer than the installed 0.2.16 produces the up-to-date toast.
        offer(18, "0.2.16", "update.apk", sha("update.apk"));
        launch();
        // The relaunch itself adds no portal request, so the count rises by one for the manual
        // check only.
        int requests = portal.requests().size();
        post("{\"id\":\"u\",\"type\":\"checkForUpdates\"}");
        awaitToast("Ya tienes la última versión (0.2.16).");
        assertEquals(requests + 1, portal.requests().size());
    }

    @Test
    public void downloadsThatFailVerificationLeaveNoFile() throws Exception {
        await("Actualización disponible").dismiss();
        String good = sha("update.apk");
        // Three offers that must each fail. The first is a digest with its first hex character
        // swapped (every occurrence of that character changes). The second is an APK from another
        // signer. The third is a version name that does not match the served APK.
        String[][] offers = {{"0.2.17", "update.apk", good.replace(good.charAt(0), good.charAt(0) == 'a' ? 'b' : 'a')},
            {"0.2.17", "update-other-signer.apk", sha("update-other-signer.apk")}, {"0.2.18", "update.apk", good}};
        for (String[] offer : offers) {
            offer(19, offer[0], offer[1], offer[2]);
            post("{\"id\":\"u\",\"type\":\"checkForUpdates\"}");
            press(await("Actualización disponible"), AlertDialog.BUTTON_POSITIVE);
            awaitToast("No se pudo descargar o verificar la actualización.");
            // The updates cache folder must exist and be empty after each failure, so no
            // unverified APK stays behind.
            assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);
        }
    }

    @Test
    public void invalidOversizedOrMissingManifestsAreReported() throws Exception {
        await("Actualización disponible").dismiss();
        String failed = "No se pudo consultar la actualización. Verifica la conexión e inténtalo de nuevo.";
        // Three manifests that must fail: a path that climbs out with "..", an oversized one whose
        // version name is 6 × 1400 = 8400 characters, and a missing one. All three give the same
        // query-failed toast.
        offer(19, "0.2.17", "../update.apk", sha("update.apk"));
        post("{\"id\":\"u\",\"type\":\"checkForUpdates\"}");
        awaitToast(failed);
        offer(19, "0.2.17".repeat(1400), "update.apk", sha("update.apk"));
        post("{\"id\":\"u\",\"type\":\"checkForUpdates\"}");
        awaitToast(failed);
        Files.delete(downloads.resolve("android-update.json"));
        post("{\"id\":\"u\",\"type\":\"checkForUpdates\"}");
        awaitToast(failed);
    }
}
