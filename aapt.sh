#!/usr/bin/env bash
# Unpacks the aar dependencies (classes into the build's class folders, res/ for aapt), then makes R
# for the app and every library package, and the resource apk Robolectric reads.
set -euo pipefail
target=${1:-target}
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-res"
res_args=() packages=()
for aar in "$target"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  out="$target/classes"
  [ -f "$target/aars/main/$name.aar" ] || out="$target/test-classes"
  dir="$target/aar-res/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out"
  done
  [ "$out" = "$target/classes" ] || continue
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"
