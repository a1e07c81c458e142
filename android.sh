#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/<scope>: their classes go to
# the class path folders, their res/ to aapt, which then writes R and the resources apk.
set -e
base=$(pwd)
target=$base/target
res=""
packages=""
for aar in "$target"/aar/*/*.aar; do
    [ -f "$aar" ] || continue
    scope=$(basename "$(dirname "$aar")")
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
    done
    if [ "$scope" != test ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res="$res -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="${packages:+$packages:}$package"
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay ${packages:+--extra-packages $packages} \
    -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
