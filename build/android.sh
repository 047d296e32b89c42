#!/usr/bin/env bash
# Joins the Android libraries (AARs) into the app as an Android build does: their classes go into
# target/classes, their resources are linked with the app's by aapt into target/app.apk, and the
# library R classes are generated. Robolectric then reads the apk through test_config.properties.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aapt" "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
resources=()
packages=()
for aar in "$target"/aars/*.aar; do
    library="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$library"
    for jar in "$library"/classes.jar "$library"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$library/res" ]; then
        # aapt1 takes ids only as <item type="id" .../>.
        find "$library/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        resources+=(-S "$library/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$library/AndroidManifest.xml" | head -n 1)")
done
# aapt1 knows API 29's attributes only; the newer ones stay in the manifest Robolectric reads.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
    -M "$target/aapt/AndroidManifest.xml" -S src/main/res "${resources[@]}" -A src/main/assets \
    -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/app.apk"
# The app's own R is the hand-written mx.rallato.business.R.
rm -rf "$target/generated-sources/r/mx/rallato/mayoristas"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$target/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPERTIES
