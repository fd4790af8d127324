#!/usr/bin/env bash
# Maven runs this in generate-sources: Debian's aapt2 links the app's and the AARs' resources into
# target/app.ap_, javac puts the R classes and the AARs' classes into target/classes, and
# Robolectric is told where the manifest and the resource table are.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar-res" "$target/r"
mkdir -p "$target/aar-res" "$target/r" "$target/classes" "$target/test-classes/com/android/tools"
overlays=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$target/aar-res/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
    done
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir.flat.zip"
        overlays+=(-R "$dir.flat.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done

aapt2 compile --dir "$root/src/main/res" -o "$target/app.flat.zip"
aapt2 link -o "$target/app.ap_" --manifest "$root/src/main/AndroidManifest.xml" -I "$framework" \
    --auto-add-overlay "${overlays[@]}" -R "$target/app.flat.zip" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --java "$target/r"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
EOF
