#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the support-library AARs onto the class
# path, compiles the app's and the libraries' resources with Debian's aapt into R and the resource
# package that Robolectric loads, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-aar-classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-unpacked

# unpack each AAR once; its classes.jar and libs/*.jar go into the given class folder
unpack() { # $1 = folder of copied AARs, $2 = class folder
    [ -d "$1" ] || return 0
    find "$1" -name '*.aar' | sort | while read -r aar; do
        dir=$T/aar-unpacked/$(echo "${aar#$1/}" | sed 's/\.aar$//; s#/#_#g')
        if [ ! -f "$dir/.done" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
            done
            touch "$dir/.done"
        fi
    done
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-aar-classes

# every library with resources is compiled with the app, and gets its own R
res_args=(); packages=()
for dir in $T/aar-unpacked/*/; do
    case "$dir" in *androidx.test*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-crunch \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $FRAMEWORK --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/app.ap_
# the app has its own com.calnerio.scadaalarm.Manifest for the C2D_MESSAGE permission
rm -f $T/generated-sources/r/com/calnerio/scadaalarm/Manifest.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.calnerio.scadaalarm
PROPS
