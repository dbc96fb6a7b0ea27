#!/usr/bin/env bash
# Packages the app's resources as the Android build would: unpacks the AARs that Maven copied,
# puts their classes on the class path, links every resource with Debian's aapt and writes the
# settings Robolectric reads. Called by Maven (generate-sources) with: BASEDIR APP_ID
set -euo pipefail
base=$1; app_id=$2
target=$base/target; cap=$base/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/merged" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/merged/assets" "$target/generated-sources/r" \
    "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=(-S "$base/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
cp -r "$base/src/main/assets/." "$cap/assets/." "$target/merged/assets/"
for aar in "$target"/aar/*/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    # Library classes join the app's (main AARs) or the tests' (test AARs) class folder.
    case "$aar" in */aar/test/*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/merged/assets/"
    if [ -d "$dir/res" ]; then
        # aapt 1 reads no <id name=".."/> tag and no android:lStar attribute (API 29 framework).
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_dirs+=(-S "$dir/res")
    fi
    packages=$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done

# The manifest's ${applicationId} placeholders take the build's application id, as Gradle's do.
sed -e "s/\${applicationId}/$app_id/g" "$base/src/main/AndroidManifest.xml" > "$target/merged/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
    -M "$target/merged/AndroidManifest.xml" --rename-manifest-package "$app_id" \
    "${res_dirs[@]}" -A "$target/merged/assets" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
# These two R classes are the project's own sources.
rm "$target/generated-sources/r/com/fenrevio/app/R.java" "$target/generated-sources/r/androidx/coordinatorlayout/R.java"
# Robolectric reads the packaged manifest's package; this copy gives it the same one.
sed -i -e "s/package=\"com.fenrevio.app\"/package=\"$app_id\"/" "$target/merged/AndroidManifest.xml"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$target/merged/AndroidManifest.xml
android_merged_assets=$target/merged/assets
android_custom_package=com.fenrevio.app
PROPS
