/*
 * Checks a JSON release manifest on the portal host, offers a newer build in a dialog, downloads
 * the APK into the app cache, verifies it and hands it to the system installer. check runs on the
 * UI thread, runs latest on the io executor and posts the result back with runOnUiThread. download
 * follows the same pattern through downloadApk and matches, and ends in install. The busy flag
 * guards both flows so a second check or download is refused while one is in flight. The time of
 * the last successful check is kept in private preferences to throttle automatic checks.
 */
package mx.rallato.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executor;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AndroidUpdater {
    /**
     * Path of the release manifest; connect prepends https and the portal host.
     */
    private static final String MANIFEST = "/descargas/android-update.json";
    /**
     * 150 MiB cap. It applies to the declared Content-Length, to the bytes actually streamed, and
     * to the file length checked in matches.
     */
    private static final long MAX_APK = 150L * 1024L * 1024L;
    /**
     * Twelve hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
     */
    private static final long CHECK_INTERVAL_MS = 12L * 60L * 60L * 1000L;

    private final BusinessActivity activity;
    private final Executor io;
    /**
     * True while a check or download runs. It is set on the UI thread before work is queued and
     * cleared only inside runOnUiThread callbacks.
     */
    private boolean busy;

    AndroidUpdater(BusinessActivity activity, Executor io) {
        this.activity = activity;
        this.io = io;
    }

    /**
     * manual marks a user request: it bypasses the interval and shows progress, "up to date" and
     * failure toasts.
     */
    void check(boolean manual) {
        long now = System.currentTimeMillis();
        SharedPreferences preferences = activity.getSharedPreferences("frozenat-update", Activity.MODE_PRIVATE);
        long last = preferences.getLong("lastSuccessfulCheck", 0L);
        // Automatic checks are skipped within twelve hours of the last success. Example: last
        // check at 10:00 and now at 15:00 gives 5 h, so the check is skipped. The now >= last test
        // stops a stored time in the future, such as after a clock change, from blocking checks
        // indefinitely.
        if (busy || (!manual && now >= last && now - last < CHECK_INTERVAL_MS)) return;
        busy = true;
        if (manual) Toast.makeText(activity, "Buscando actualizaciones…", Toast.LENGTH_LONG).show();

        // Network work runs off the UI thread; busy stays true until one of the two UI callbacks
        // below clears it.
        io.execute(() -> {
            try {
                Release release = latest();
                activity.runOnUiThread(() -> {
                    busy = false;
                    // Only a successful fetch records the time, so a failed automatic check is
                    // tried again on the next call. The time is recorded even if the activity is
                    // gone.
                    preferences.edit().putLong("lastSuccessfulCheck", now).apply();
                    // Dialogs and toasts need a live activity; the state above is updated
                    // regardless.
                    if (!availableActivity()) return;
                    // Compares the integer version code, not the name. Example: manifest code 19
                    // against installed 18 offers the update.
                    if (release.code > BuildConfig.VERSION_CODE) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Actualización disponible")
                                .setMessage("Frozenat " + release.name + ". Si descargas la actualización, Android te pedirá confirmar la instalación.")
                                .setPositiveButton("Descargar", (d, which) -> download(release))
                                .setNegativeButton("Más tarde", null)
                                .show();
                    } else if (manual) {
                        Toast.makeText(activity, "Ya tienes la última versión (" + BuildConfig.VERSION_NAME + ").", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ignored) {
                // Any failure ends here, including network errors, a non-200 status, an oversized
                // manifest, bad JSON or failed validation; only manual checks report it.
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (manual && availableActivity()) {
                        Toast.makeText(activity, "No se pudo consultar la actualización. Verifica la conexión e inténtalo de nuevo.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Fetches and validates the manifest, throwing on any problem so check treats it as a failure.
     */
    private Release latest() throws Exception {
        HttpsURLConnection connection = connect(MANIFEST);
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] data = new byte[1024];
            int read;
            while ((read = input.read(data)) != -1) {
                // The manifest is capped at 8192 bytes and the test runs before writing, so the
                // chunk that would push the total past the limit aborts the read.
                if (output.size() + read > 8192) throw new IOException("Manifiesto demasiado grande");
                output.write(data, 0, read);
            }
            // getString and getInt throw when a key is missing or cannot be converted, which also
            // fails the check.
            JSONObject json = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            String name = json.getString("versionName");
            String path = json.getString("path");
            String sha = json.getString("sha256");
            int code = json.getInt("versionCode");
            // Rejects a manifest for another package, a code of zero or less, or a name that is
            // not three dotted numbers such as 0.2.17. It also rejects a path that is not a single
            // .apk name directly under /descargas/, or a hash that is not 64 hex digits.
            if (!activity.getPackageName().equals(json.getString("packageName"))
                    || code <= 0
                    || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    || !path.matches("/descargas/[A-Za-z0-9_.-]+\\.apk")
                    || !sha.matches("[0-9a-fA-F]{64}")) {
                throw new IOException("Manifiesto inválido");
            }
            return new Release(code, name, path, sha);
        } finally {
            // Runs whether parsing succeeds or fails; connect already opened the connection.
            connection.disconnect();
        }
    }

    /**
     * Invoked from the dialog's download button on the UI thread.
     */
    private void download(Release release) {
        if (busy) return;
        busy = true;
        Toast.makeText(activity, "Descargando Frozenat " + release.name + "…", Toast.LENGTH_LONG).show();
        io.execute(() -> {
            // The partial file receives the incoming bytes. The destination is named by version
            // code, for example frozenat-19.apk, so an earlier verified download of the same
            // release is reused.
            File directory = new File(activity.getCacheDir(), "updates");
            File partial = new File(directory, "download.tmp.apk");
            File destination = new File(directory, "frozenat-" + release.code + ".apk");
            try {
                // A failed mkdirs is an error only when the directory does not already exist.
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No se pudo preparar la descarga");
                // Downloads again only when there is no cached file or the cached one fails the
                // hash, package or signature checks.
                if (!destination.isFile() || !matches(destination, release)) downloadApk(release, partial, destination);
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (availableActivity()) install(destination);
                });
            } catch (Exception ignored) {
                // Discards partial bytes so the next attempt starts fresh; the destination file is
                // left as it was.
                partial.delete();
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (availableActivity()) Toast.makeText(activity, "No se pudo descargar o verificar la actualización.", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Streams into the partial file, verifies it, then moves it onto the destination, so the
     * destination only receives a file that passed matches.
     */
    private void downloadApk(Release release, File partial, File destination) throws Exception {
        HttpsURLConnection connection = connect(release.path);
        try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
            long received = 0;
            // getContentLength returns -1 when the size is unknown, so this only rejects declared
            // sizes; the running count below enforces the cap either way.
            int length = connection.getContentLength();
            if (length > MAX_APK) throw new IOException("APK demasiado grande");
            byte[] data = new byte[32768];
            int read;
            while ((read = input.read(data)) != -1) {
                received += read;
                // Tested before writing, so at most MAX_APK bytes reach the partial file.
                if (received > MAX_APK) throw new IOException("APK demasiado grande");
                output.write(data, 0, read);
            }
        } finally {
            connection.disconnect();
        }
        // Verification runs after the try block closed the output stream, so the whole file is on
        // disk.
        if (!matches(partial, release)) throw new IOException("Paquete o firma incorrectos");
        // The old file is removed first because File.renameTo may fail when the target exists,
        // depending on the platform.
        if (destination.exists() && !destination.delete()) throw new IOException("No se pudo reemplazar la descarga anterior");
        if (!partial.renameTo(destination)) throw new IOException("No se pudo completar la descarga");
    }

    /**
     * True only when the SHA-256 equals the manifest value and the archive's package name, version
     * code, version name and signature set match the installed app. Empty or oversized files
     * return false before hashing.
     */
    private boolean matches(File file, Release release) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long length = file.length();
        if (length <= 0 || length > MAX_APK) return false;
        try (InputStream input = new FileInputStream(file)) {
            byte[] data = new byte[32768];
            int read;
            while ((read = input.read(data)) != -1) digest.update(data, 0, read);
        }
        // Builds lowercase hex, two digits per byte; for example byte 0x0A gives unsigned 10 and
        // the digits '0','a'. The manifest value is compared ignoring case.
        StringBuilder hash = new StringBuilder(64);
        for (byte value : digest.digest()) {
            int unsigned = value & 0xff;
            hash.append(Character.forDigit(unsigned >>> 4, 16)).append(Character.forDigit(unsigned & 0x0f, 16));
        }
        if (!release.sha256.equalsIgnoreCase(hash.toString())) return false;

        PackageManager packages = activity.getPackageManager();
        // Returns null when the file cannot be parsed as a package; that case is rejected below.
        PackageInfo download = packages.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        return download != null
                && installed.packageName.equals(download.packageName)
                && release.code == download.versionCode
                && release.name.equals(download.versionName)
                && sameSignatures(installed.signatures, download.signatures);
    }

    /**
     * Compares as sets, so order and duplicates do not matter. An empty installed set is rejected,
     * so two empty arrays never count as a match.
     */
    private static boolean sameSignatures(Signature[] installed, Signature[] downloaded) {
        return installed != null && installed.length > 0 && downloaded != null
                && new HashSet<>(Arrays.asList(installed)).equals(new HashSet<>(Arrays.asList(downloaded)));
    }

    /**
     * On Android 8.0 and later the app needs the per-app permission to install packages. Without
     * it the user is sent to settings and must start again from a new check; download then reuses
     * the verified cached file.
     */
    private void install(File apk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Permitir actualización")
                    .setMessage("En Android, permite que Frozenat instale esta actualización. Después vuelve a Buscar actualizaciones para continuar.")
                    .setPositiveButton("Abrir ajustes", (dialog, which) -> {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                            Toast.makeText(activity, "No se pudieron abrir los ajustes de instalación.", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Cancelar", null)
                    .show();
            return;
        }
        // The authority is the package name plus ".updates". getUriForFile throws if no
        // FileProvider with that authority covers the updates cache folder, and that exception is
        // not caught here.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(activity, "Android no pudo abrir el instalador.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Issues a request for path on the portal host and returns the connection only after a 200
     * response; the caller must disconnect it.
     */
    private static HttpsURLConnection connect(String path) throws IOException {
        URL url = new URL("https://" + BuildConfig.PORTAL_HOST + path);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // A 3xx response is not followed, so it fails the 200 test instead of fetching from
        // another location.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        // getResponseCode performs the request, within an 8 s connect timeout and a 12 s read
        // timeout.
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Descarga no disponible");
        }
        return connection;
    }

    /**
     * Asynchronous callbacks test this before showing any UI.
     */
    private boolean availableActivity() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Holds the manifest values that passed validation in latest.
     */
    private static final class Release {
        final int code;
        final String name;
        final String path;
        final String sha256;

        Release(int code, String name, String path, String sha256) {
            this.code = code;
            this.name = name;
            this.path = path;
            this.sha256 = sha256;
        }
    }
}
