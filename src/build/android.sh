#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries' classes onto the class paths,
# runs aapt over the app's resources (and the AARs' own) to generate both R classes and the .ap_ that
# Robolectric reads, and writes Robolectric's test_config.properties.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/../.."
target=target
gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/aar"

res_args=(-S src/main/res)
packages=com.dormeren.vvmclient.android
explode() { # $1: folder of copied AARs, $2: class folder
    [ -d "$1" ] || return 0
    (cd "$1" && find . -name '*.aar') | sort | while read -r rel; do
        aar="$1/$rel"
        # The repository path keeps android.arch.core:runtime and android.arch.lifecycle:runtime apart.
        dir="$target/aar/$(dirname "${rel#./}" | tr / _)"
        if [ "$2" != "$target/classes" ] && [ -f "$target/aars/main/$rel" ]; then continue; fi
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            # unzip says 11 for a jar that holds nothing but META-INF.
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; fi
        done
    done
}
explode "$target/aars/main" "$target/classes"
explode "$target/aars/test" "$target/test-classes"

# The support libraries' resources, each under its own R package.
for dir in "$target"/aar/*; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && grep -q 'package=' "$dir/AndroidManifest.xml"; then
        case "$dir" in *androidx_test*) continue;; esac
        res_args+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
    -I "$framework_res" -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"

base="$(pwd)"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.gci.android.visualvm
PROPS
