#!/bin/bash
# Compiles src/main/res with Debian's aapt into R.java (for the app and the library packages
# whose code imports their own R; under gen/ so that the
# compiler's excludes of the hand-written R sources in src/main/java don't match them) and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
out=target/generated-sources/r
rm -rf "$out"; mkdir -p "$out" src/main/assets target/test-classes/com/android/tools
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out" -F target/resources.ap_
for p in jp.quatenex.pick jp.quatenex.android.common.login jp.quatenex.gallery jp.quatenex.pick.camera; do
  d="$out/gen/${p//.//}"; mkdir -p "$d"
  sed "s/^package .*;/package $p;/" "$out/R.java" > "$d/R.java"
done
rm "$out/R.java" "$out/Manifest.java"
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=jp.quatenex.pick
P
