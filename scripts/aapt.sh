#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars (classes into
# target/classes, resources patched for aapt 1), then runs ONE aapt pass over the app's
# resources and every library's, which writes R for each package and target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}   # the build directory
if [ "${2:-}" = test ]; then   # robolectric's own AARs: their classes onto the test class path
  for aar in $T/test-aars/*.aar; do
    unzip -qo "$aar" classes.jar -d $T/test-aars/x && unzip -qo $T/test-aars/x/classes.jar -x 'META-INF/*' -d $T/test-classes
  done
  exit 0
fi
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/aapt
mkdir -p $T/aar-x $T/classes $T/assets $T/generated-sources/aapt
args=() pkgs=com.ws.libwsota
for aar in $T/aars/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar-x/$n
  mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d $T/classes
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    args+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    pkgs="$pkgs:$p"
  fi
done
aapt package -f -m --auto-add-overlay --custom-package com.soltevel.coslock \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -A $T/assets \
  -I $FW -J $T/generated-sources/aapt -F $T/app.ap_ --extra-packages "$pkgs"
rm -f $T/classes/META-INF/MANIFEST.MF
