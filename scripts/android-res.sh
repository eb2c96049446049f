#!/usr/bin/env bash
# Android build step for Maven (run in generate-sources, after dependency:copy-dependencies put
# every AAR dependency into <build dir>/aar-files, which the pom empties first).
#  1. unpacks each AAR into <build dir>/aar/<file name>/ and its classes.jar (+ libs/*.jar) into
#     <build dir>/aar-classes, which the pom adds to the Kotlin and Surefire class paths
#     (Maven puts no AAR on a class path);
#  2. compiles the app's res/ and every AAR's res/ with Debian's aapt (v10, API 29 framework-res):
#     R.java for the app package and for every library package (--extra-packages), and the binary
#     resource table <build dir>/resources.ap_ that Robolectric loads (see test_config.properties).
# Needs: apt-get install aapt android-framework-res unzip
# Usage: android-res.sh <project basedir> <build dir>
set -euo pipefail
base=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

files=$target/aar-files aars=$target/aar classes=$target/aar-classes gen=$target/generated-sources/r
# a changed set of AARs (a version bumped, one added or removed): unpack everything afresh
aar_set=$(cd "$files" && ls -1 *.aar 2>/dev/null | sort | cksum)
if [ "$(cat "$aars/.set" 2>/dev/null)" != "$aar_set" ]; then rm -rf "$aars" "$classes"; fi
mkdir -p "$aars" "$classes"
rm -rf "$gen"; mkdir -p "$gen"

# aapt 10 predates what aapt2-era res use; rewrite a copy (never the sources):
#  - values: the <id name=".."/> tag -> <item type="id" name=".."/>;
#    a format on a framework attr inside declare-styleable ("has already been defined") -> dropped;
#  - other XML (layout, menu, ...): a forward reference "@id/x" to an id declared later -> "@+id/x".
aapt1_compat() {
  find "$1" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]+)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
  find "$1" -name '*.xml' ! -path '*/values*/*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}

app_res=$target/app-res
rm -rf "$app_res"; mkdir -p "$app_res"; [ -d "$base/src/main/res" ] && cp -r "$base/src/main/res/." "$app_res"; aapt1_compat "$app_res"
res_args=(-S "$app_res")   # the first -S wins on conflicts: the app's own res
packages=()
shopt -s nullglob
for aar in "$files"/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && aapt1_compat "$dir/res"
    touch "$dir/.unpacked"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] || { echo "no package in $dir/AndroidManifest.xml" >&2; exit 1; }
    res_args+=(-S "$dir/res")
    packages+=("$pkg")
  fi
done
echo "$aar_set" > "$aars/.set"
extra=$(IFS=:; echo "${packages[*]-}")
assets=; [ -d "$base/src/main/assets" ] && assets=$base/src/main/assets

# aapt prints notes such as "nothing matches overlay file ..., for flavor watch-v20": show them only on failure
if ! out=$(aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -I "$framework" \
    ${assets:+-A "$assets"} \
    -J "$gen" \
    ${extra:+--extra-packages "$extra"} \
    -F "$target/resources.ap_" 2>&1); then
  echo "$out" >&2
  exit 1
fi
