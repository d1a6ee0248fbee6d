#!/usr/bin/env bash
# Unpacks each AAR beside itself and puts its classes on the class path (target/classes), makes R
# (the app's and each AAR's) with Debian's aapt, and points Robolectric at the resources.
# Usage: build/aapt.sh <copied AARs> <generated sources> <target>
set -euo pipefail
aars=$1 gen=$2 target=$3
mkdir -p "$target/classes"
for aar in $(find "$aars" -name '*.aar'); do
    dir=${aar%.aar}
    [ -d "$dir" ] && continue
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d "$target/classes" -x "META-INF/*" || [ $? -eq 11 ]; }
done
framework=/usr/share/android-framework-res/framework-res.apk
args=() packages=()
for manifest in $(find "$aars" -name AndroidManifest.xml | sort); do
    dir=$(dirname "$manifest")
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
done
mkdir -p "$gen" "$target/robolectric-config/com/android/tools"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" "${assets[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=pt.taltero.adlabdealer
PROPS
