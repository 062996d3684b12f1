#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into the class output folders),
# compiles the resources with aapt (R classes for the app and for every AAR's package, and the
# resource apk) and writes the config that Robolectric's binary resources read.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/tmp" "$target/generated-sources/r"

res_args=()
packages=()
for scope in main test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    # an AAR of the compile scope is copied to both folders: unpack it once
    [ "$scope" = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
    dir=$target/aars/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # exit code 11: nothing but META-INF in the jar (support-v4 is such an empty shell)
      [ ! -e "$jar" ] || unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]
    done
    if [ "$scope" = main ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=us.galtenor.revicops
EOF
