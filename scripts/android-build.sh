#!/usr/bin/env bash
# Build steps Maven has no plugin for here, run by exec-maven-plugin in generate-sources:
#  1. unpack the support-library AARs copied by maven-dependency-plugin: their classes go into
#     target/classes (test-only AARs into target/test-classes), their res/ folders to aapt;
#  2. aapt makes R for the app and the AARs' packages, and the resource package Robolectric reads
#     (com/android/tools/test_config.properties on the test class path points at it);
#  3. gcc builds the native stand-ins in stubs/native into target/native (java.library.path).
# Usage: android-build.sh <basedir> <java.home>
set -euo pipefail
base=$1; jhome=$2
t=$base/target
rm -rf "$t/aar/x" && mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" \
  "$t/generated-sources/aapt" "$t/aapt" "$t/native"

unpack() { # <aar> <classes dir>
  local d=$t/aar/x/$(basename "$1" .aar)
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2"
  done
  return 0
}
res=(); pkgs=()
for a in "$t"/aar/main/*.aar; do
  unpack "$a" "$t/classes"
  d=$t/aar/x/$(basename "$a" .aar)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for a in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/aapt" -F "$t/aapt/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/aapt/resources.ap_
android_custom_package=co.kr.tordeno.NoodleCube
PROPS

for c in "$base"/stubs/native/*.c; do
  gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" \
    -o "$t/native/lib$(basename "$c" .c).so" "$c"
done
