#!/usr/bin/env bash
# Test fixtures for the portal stand-in, made once per build folder: the name portal.example
# pointed at this machine (a hosts file for the JVM), the stand-in server's certificate and a trust
# store that holds it, the app's release signing key and another one, and APKs made with aapt and
# signed with jarsigner: the installed app (18, 0.2.16) and an update (19, 0.2.17) by each key.
set -euo pipefail
out=target/portal
framework=/usr/share/android-framework-res/framework-res.apk
pass=portal-fixtures
[ -f "$out/update-other-signer.apk" ] && exit 0
rm -rf "$out"
mkdir -p "$out"
echo "127.0.0.1 portal.example" > "$out/hosts"
keytool -noprompt -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass "$pass" -alias portal \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=portal.example" -ext "SAN=dns:portal.example"
keytool -exportcert -keystore "$out/server.p12" -storepass "$pass" -alias portal -file "$out/server.cer"
keytool -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass "$pass" \
    -alias portal -file "$out/server.cer"
for signer in release other; do
    keytool -genkeypair -keystore "$out/$signer.p12" -storetype PKCS12 -storepass "$pass" -alias "$signer" \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Frozenat $signer"
done
apk() { # name versionCode versionName signer
    mkdir -p "$out/$1"
    cat > "$out/$1/AndroidManifest.xml" <<MANIFEST
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="mx.rallato.mayoristas"
    android:versionCode="$2" android:versionName="$3"><application android:label="Mayoristas" /></manifest>
MANIFEST
    aapt package -f -M "$out/$1/AndroidManifest.xml" -I "$framework" -F "$out/$1.unsigned.apk"
    jarsigner -keystore "$out/$4.p12" -storepass "$pass" -signedjar "$out/$1.apk" \
        "$out/$1.unsigned.apk" "$4" > /dev/null
    rm -rf "$out/$1" "$out/$1.unsigned.apk"
}
apk installed 18 0.2.16 release
apk update 19 0.2.17 release
apk update-other-signer 19 0.2.17 other
