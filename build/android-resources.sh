#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AAR libraries' classes onto the class paths,
# compiles and links the app's and the libraries' resources with aapt2 into target/app.ap_, writes
# the R classes under target/generated-sources/r and Robolectric's test_config.properties.
# Usage: android-resources.sh <app package>   (run from the project folder)
set -euo pipefail
pkg="$1"
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"

compile_aars=$(tr ':' '\n' < "$t/aars-compile.txt")
res_zips=()
extra=()
for aar in $(tr ':' '\n' < "$t/aars-all.txt"); do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  # Libraries needed only by the tests go on the test class path.
  dest="$t/test-classes"
  grep -qxF "$aar" <<< "$compile_aars" && dest="$t/classes"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest"
  done
  # The old support libraries are there for their classes alone; androidx holds the resources.
  case "$aar" in */com/android/support/*) continue ;; esac
  [ "$dest" = "$t/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    res_zips+=(-R "$dir/res.zip")
    lib=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # androidx.cardview's R is part of the sources; the stable ids below keep its numbers.
    [ "$lib" = androidx.cardview ] || extra+=("$lib")
  fi
done

aapt2 compile --dir src/main/res -o "$t/aar/app-res.zip"

# One stable id for each value in the cardview R class, e.g. "pkg:attr/cardElevation = 0x7f030074".
awk -v pkg="$pkg" '
  /static final class (attr|color|dimen|style) / { type = $5; next }
  /static final class / { type = "" }
  type != "" && /public static final int / {
    name = $5; value = $7; sub(/;/, "", value)
    if (type == "style") gsub(/_/, ".", name)
    printf "%s:%s/%s = 0x%08x\n", pkg, type, name, value
  }' src/main/java/androidx/cardview/R.java > "$t/aar/stable-ids.txt"

aapt2 link --auto-add-overlay --no-version-vectors \
  --manifest src/main/AndroidManifest.xml -I "$framework" \
  --stable-ids "$t/aar/stable-ids.txt" \
  "${res_zips[@]}" -R "$t/aar/app-res.zip" \
  --java "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -o "$t/app.ap_"

base=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/$t/assets
android_resource_apk=$base/$t/app.ap_
android_custom_package=$pkg
EOF
