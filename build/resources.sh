#!/usr/bin/env bash
# Unpacks the aars that Maven copied to target/aars (classes into target/classes, the test
# monitor's into target/test-classes) and runs Debian's aapt over the app's and the aars' resources:
# R.java into target/generated-sources/r, the resource package into target/resources.ap_.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  fi
  out="$target/classes"
  [ "$name" = test-monitor ] && out="$target/test-classes"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

# The stand-in server's key, for every host the hosts file of stubs/ names (tests trust it).
keystore="$target/stub-server.p12"
if [ ! -f "$keystore" ]; then
  san=$(grep -v '^#' "$base/stubs/hosts" | cut -d' ' -f2- | tr ' ' '\n' | grep . | sed 's/^/dns:/' | paste -sd,)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$keystore" -storepass changeit -keypass changeit
fi
