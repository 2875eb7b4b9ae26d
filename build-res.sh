#!/usr/bin/env bash
# Unpacks the support libraries' classes into target/classes and links the app's resources with
# theirs: target/generated-sources/r gets every R class, target/resources.ap_ the packaged table.
set -eu
cd "$(dirname "$0")"
out=target
mkdir -p "$out/classes" "$out/generated-sources/r"
res=(-S src/main/res)
[ -d src/main/assets ] && res+=(-A src/main/assets)
packages=()
for aar in "$out"/aar/*.aar; do
  lib=${aar%.aar}
  rm -rf "$lib" && mkdir -p "$lib" && unzip -q -o "$aar" -d "$lib"
  # unzip exits 11 when a jar has no META-INF to leave out.
  [ -f "$lib/classes.jar" ] && { unzip -q -o "$lib/classes.jar" -d "$out/classes" -x 'META-INF/*' || [ $? -eq 11 ]; }
  [ -d "$lib/res" ] && res+=(-S "$lib/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
# Robolectric's test-only AARs: their classes go to the test class path, not into the app.
mkdir -p "$out/test-aar-classes"
for aar in "$out"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  lib=${aar%.aar}
  rm -rf "$lib" && mkdir -p "$lib" && unzip -q -o "$aar" -d "$lib"
  [ -f "$lib/classes.jar" ] && { unzip -q -o "$lib/classes.jar" -d "$out/test-aar-classes" -x 'META-INF/*' || [ $? -eq 11 ]; }
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
