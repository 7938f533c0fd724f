#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the AAR dependencies (classes into the
# class paths), builds the resource APK with Debian's aapt and compiles the libraries' R classes.
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/android
rm -rf "$work" && mkdir -p "$work/aar" "$work/gen" "$work/rclasses" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt (v1) rejects two newer forms used inside AAR resources.
    { grep -rlE '<id name=|android:lStar' "$dir/res" || true; } | while read -r file; do
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g; s#android:lStar#android_lStar#g' "$file"
    done
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  dir=$work/aar/test-$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -F "$work/resources.apk" -J "$work/gen" -m
# The app's own R is the hand-written src/main/java/ir/valvonix/tv/R.java.
rm -f "$work/gen/ir/valvonix/tv/R.java"
find "$work/gen" -name R.java > "$work/rsources.txt"
javac -nowarn -encoding UTF-8 -d "$target/classes" @"$work/rsources.txt"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$work/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=ir.valvonix.tv
PROPS
