#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes (target/test-classes
# for the test-only androidx.test monitor), their res/ dirs go to aapt, which makes R.java for the app and
# for each library package, and the resource package that Robolectric loads.
# The Arabic stores' font (assets/fonts/NotoKufiArabic-Regular.ttf) is a copy of a font this machine has.
# "check" only runs aapt (into a temporary dir) over the AARs unpacked by an earlier build.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if [ "${1:-}" != check ]; then
  rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/test-classes
  for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    mkdir -p "$dir" && (cd "$dir" && jar xf "../../../$aar")
    dest=$T/classes
    case "$name" in androidx.test.*) dest=$T/test-classes ;; esac
    for jarfile in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jarfile" ] && (cd $dest && jar xf "../../$jarfile")
    done
    rm -rf $dest/META-INF
  done
fi
mkdir -p $T/assets/fonts
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf $T/assets/fonts/NotoKufiArabic-Regular.ttf
res=(-S src/main/res)
packages=()
for dir in $T/aar-x/*; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
out=$T
[ "${1:-}" = check ] && out=$(mktemp -d)
mkdir -p $out/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I $FRAMEWORK -J $out/generated-sources/r --custom-package com.lorvilia.mobikul \
  --extra-packages "$extra" -F $out/resources.ap_
if [ "${1:-}" != check ]; then
  mkdir -p $T/test-classes/com/android/tools
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lorvilia.mobikul\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
else
  rm -rf "$out"
fi
