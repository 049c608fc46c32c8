#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, from the project root.
# Unpacks the AARs copied to target/aars/{main,test}, runs aapt (R.java + target/resources.ap_)
# and writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
T=$ROOT/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aars-unpacked"

# unpack <aar> <classes-dir>: unzip the AAR, then its classes.jar (META-INF included:
# support-v4's classes.jar holds nothing else, and unzip exits 11 when nothing matches).
unpack() {
  local aar=$1 dest=$2 dir
  dir=$T/aars-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$dest"; fi
}

S_ARGS=() PKGS=()
shopt -s nullglob
for aar in "$T"/aars/main/*.aar; do
  unpack "$aar" "$T/classes"
  dir=$T/aars-unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    S_ARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
# Test-scope AARs (e.g. androidx.test:monitor from Robolectric); the main ones are already unpacked.
for aar in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

ARGS=(package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK")
[ -d src/main/res ] && ARGS+=(-S src/main/res)
ARGS+=("${S_ARGS[@]}")
[ -d src/main/assets ] && ARGS+=(-A src/main/assets)
if [ ${#PKGS[@]} -gt 0 ]; then ARGS+=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")"); fi
ARGS+=(-J "$T/generated-sources/r" -F "$T/resources.ap_")
aapt "${ARGS[@]}"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
