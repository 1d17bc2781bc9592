#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven resolved into
# <build>/aar, puts their classes on the class paths (test AARs on the test one), and runs
# Debian's aapt over the app's resources, assets and manifest with the AARs' resources. It makes
# the R classes (the app's and the libraries'), the .ap_ that Robolectric reads, and
# Robolectric's test_config.properties.
set -euo pipefail
build="$1"
framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
unpacked="$build/aar-unpacked"
gen="$build/generated-sources/r"
mkdir -p "$unpacked" "$gen" "$build/classes" "$build/test-classes" "$build/generated-test-resources/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$build"/aar/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$unpacked/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    case "$name" in
        androidx.test.*) target="$build/test-classes" ;;
        *) target="$build/classes" ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        # Exit code 11: the jar has no META-INF to leave out.
        unzip -q -o "$jar" -x 'META-INF/*' -d "$target" || [ $? -eq 11 ]
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    -J "$gen" \
    --extra-packages "$extra" \
    -F "$build/resources.ap_"

cat > "$build/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=it.valsavik.ambrogiocore
PROPS
