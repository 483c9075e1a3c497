#!/usr/bin/env bash
# Does the Android part of the build that Maven cannot: puts the AARs' classes on the class path, and makes the R
# classes and the resource APK (assets included) that Robolectric loads. Run by Maven in generate-sources:
#   bash scripts/android-resources.sh <build directory>
set -euo pipefail
cd "$(dirname "$0")/.."
out=$(realpath -m "${1:-target}")
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes"

# 1. Unpack each AAR; its classes.jar and libs/*.jar go to the scope's classes folder (once per set of AARs).
stamp=$out/aar-unpacked/.done
if [ ! -f "$stamp" ] || [ -n "$(find "$out/aars" -newer "$stamp" -name '*.aar' | head -n 1)" ]; then
    rm -rf "$out/aar-unpacked"
    for scope_dir in "$out"/aars/*; do
        scope=$(basename "$scope_dir")
        target_classes=$out/classes
        [ "$scope" = test ] && target_classes=$out/test-classes
        for aar in "$scope_dir"/*.aar; do
            dir=$out/aar-unpacked/$scope/$(basename "$aar" .aar)
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -d "$target_classes"
            done
            # 2. Make aapt v1 (framework API 29) accept the libraries' resources.
            if [ -d "$dir/res" ]; then
                rm -rf "$dir"/res/*-v3[1-9]*
                find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
                    -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' {} +
            fi
        done
    done
    touch "$stamp"
fi

# 3. R classes of the app and of every compile-scope library with resources, and the resource APK.
res_args=(-S src/main/res)
[ -d src/main/assets ] && res_args+=(-A src/main/assets)
packages=()
for dir in "$out"/aar-unpacked/compile/*; do
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
done
rm -rf "$out/r"
mkdir -p "$out/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -I "$framework" -M src/main/AndroidManifest.xml \
    "${res_args[@]}" --extra-packages "$extra" -J "$out/r" -F "$out/resources.ap_"

# 4. Compile the R classes.
find "$out/r" -name R.java > "$out/r/sources.txt"
javac --release 17 -nowarn -d "$out/classes" @"$out/r/sources.txt"

# 5. Tell Robolectric where the manifest and the resources are.
config=$out/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.zalrelia.browser
EOF
