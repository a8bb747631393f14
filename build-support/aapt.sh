#!/usr/bin/env bash
# aapt (Debian's aapt, v1) for an app whose libraries come as AAR files.
#   $1 module basedir (src/main/AndroidManifest.xml, src/main/res, src/main/assets)
#   $2 dir of the AAR files (maven-dependency-plugin copy-dependencies, includeTypes=aar)
#   $3 target dir    $4 framework-res.apk to link against
#   $5 (optional) more packages, colon-separated, that get an R class of their own (packages of the code that name one)
# Writes: target/aars/<name>/ (each AAR unzipped), target/generated-sources/r/**/R.java (the app
# package and every library package, all ids final), target/aapt/resources.ap_ (binary resources +
# compiled manifest: Robolectric reads it), target/aapt/R.txt
set -euo pipefail
BASE=$1; AARS=$2; TARGET=$3; FRAMEWORK=$4; MORE=${5:-}
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }

OUT=$TARGET/aapt; RJAVA=$TARGET/generated-sources/r; EXPLODED=$TARGET/aars
rm -rf "$OUT" "$RJAVA" "$EXPLODED"; mkdir -p "$OUT" "$RJAVA" "$EXPLODED"

res_args=(-S "$BASE/src/main/res")   # app first: with several -S, aapt gives the first priority
pkgs=()
shopt -s nullglob
for aar in "$AARS"/*.aar; do
  d=$EXPLODED/$(basename "$aar" .aar)
  unzip -q -o "$aar" 'AndroidManifest.xml' 'res/*' -d "$d" 2>/dev/null || true
  # aapt v1 knows <item type="id" name="x"/> but not the short <id name="x"/> of newer AARs
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    if [ -n "$p" ]; then pkgs+=("$p"); fi
  fi
done
shopt -u nullglob
extra=$(printf '%s\n' "${pkgs[@]:-}" ${MORE//:/ } | sort -u | sed '/^$/d' | paste -sd: -)
assets=(); if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" "${assets[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$RJAVA" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"
