/*
 * Stand-in for the part of Android's PackageManager that Robolectric lacks: getPackageArchiveInfo
 * reads an APK file's package, version code and name from its binary manifest and its signing
 * certificates from its v1 (JAR) signature, read and verified with the JDK. As on Android, an
 * unsigned file, or one whose entries do not match their signature, gives null.
 */
package mx.rallato.business.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowApkPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        // Only the v1 (JAR) signature is read and checked in this stub, so an APK signed with only
        // the v2 or v3 scheme gives null here, unlike Android, which verifies those schemes and
        // returns its info.
        try (JarFile apk = new JarFile(archiveFilePath, true)) {
            Set<Certificate> signers = null;
            byte[] manifest = null;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = apk.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading an entry to its end checks it against the signature, throwing if altered.
                try (InputStream input = apk.getInputStream(entry)) {
                    byte[] data = input.readAllBytes();
                    if (entry.getName().equals("AndroidManifest.xml")) manifest = data;
                }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                Set<Certificate> entrySigners = new HashSet<>();
                for (CodeSigner signer : codeSigners) {
                    entrySigners.add(signer.getSignerCertPath().getCertificates().get(0));
                }
                if (signers != null && !signers.equals(entrySigners)) return null;
                signers = entrySigners;
            }
            if (manifest == null || signers == null) return null;
            // Only the package name, version code and version name are set, unlike Android, whose
            // archive PackageInfo also carries applicationInfo and more manifest data.
            PackageInfo info = readManifest(manifest);
            // Only GET_SIGNATURES is honoured; GET_SIGNING_CERTIFICATES, which Android answers by
            // filling signingInfo, is ignored here.
            if ((flags & PackageManager.GET_SIGNATURES) != 0) {
                info.signatures = new Signature[signers.size()];
                int index = 0;
                for (Certificate signer : signers) info.signatures[index++] = new Signature(signer.getEncoded());
            }
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** The package, versionCode and versionName attributes of the binary manifest's root element. */
    private static PackageInfo readManifest(byte[] data) {
        ByteBuffer xml = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        String[] strings = new String[0];
        PackageInfo info = new PackageInfo();
        int chunk = xml.getShort(2);
        while (chunk + 8 <= data.length) {
            int type = xml.getShort(chunk) & 0xffff;
            int size = xml.getInt(chunk + 4);
            if (type == 0x0001) {
                strings = readStrings(xml, chunk);
            } else if (type == 0x0102 && "manifest".equals(strings[xml.getInt(chunk + 20)])) {
                int attributes = chunk + 16 + (xml.getShort(chunk + 24) & 0xffff);
                int count = xml.getShort(chunk + 28) & 0xffff;
                for (int index = 0; index < count; index++) {
                    int attribute = attributes + index * 20;
                    String name = strings[xml.getInt(attribute + 4)];
                    int raw = xml.getInt(attribute + 8);
                    int value = xml.getInt(attribute + 16);
                    String text = raw >= 0 ? strings[raw] : xml.get(attribute + 15) == 0x03 ? strings[value] : null;
                    if (name.equals("package")) info.packageName = text;
                    if (name.equals("versionName")) info.versionName = text;
                    if (name.equals("versionCode")) info.versionCode = value;
                }
                return info;
            }
            chunk += size;
        }
        throw new IllegalArgumentException("No manifest element");
    }

    private static String[] readStrings(ByteBuffer xml, int chunk) {
        int count = xml.getInt(chunk + 8);
        boolean utf8 = (xml.getInt(chunk + 16) & 0x100) != 0;
        int start = chunk + xml.getInt(chunk + 20);
        String[] strings = new String[count];
        for (int index = 0; index < count; index++) {
            int at = start + xml.getInt(chunk + 28 + index * 4);
            if (utf8) {
                at += (xml.get(at) & 0x80) != 0 ? 2 : 1;
                int length = xml.get(at) & 0xff;
                if ((length & 0x80) != 0) length = ((length & 0x7f) << 8) | (xml.get(++at) & 0xff);
                strings[index] = new String(Arrays.copyOfRange(xml.array(), at + 1, at + 1 + length),
                        StandardCharsets.UTF_8);
            } else {
                int length = xml.getShort(at) & 0xffff;
                if ((length & 0x8000) != 0) length = ((length & 0x7fff) << 16) | (xml.getShort(at += 2) & 0xffff);
                strings[index] = new String(Arrays.copyOfRange(xml.array(), at + 2, at + 2 + length * 2),
                        StandardCharsets.UTF_16LE);
            }
        }
        return strings;
    }
}
