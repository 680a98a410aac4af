#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that copy-dependencies put in target/aar, puts
# their classes into target/classes, runs Debian's aapt over the app's and their resources (R for
# the app, for each library and as com.feng.ktcurtainscontroller.R; target/resources.ap_ for
# Robolectric) and compiles the R classes before Kotlin.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf $out/aar-unpacked $out/generated-sources/r
mkdir -p $out/aar-unpacked $out/classes $out/generated-sources/r
res=()
packages=com.feng.ktcurtainscontroller
for aar in $(find $out/aar -name '*.aar' | sort); do
    dir=$out/aar-unpacked/$(echo "${aar#$out/aar/}" | tr '/' '_')
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $out/classes; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -J $out/generated-sources/r -F $out/resources.ap_ --extra-packages "$packages"
javac -nowarn -d $out/classes $(find $out/generated-sources/r -name R.java)
