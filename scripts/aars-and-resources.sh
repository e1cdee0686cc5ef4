#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into target/aar,
# puts their classes on the class paths, compiles the resources with Debian's aapt, and writes the
# Robolectric test config. Arguments: the build directory, framework-res.apk.
set -euo pipefail
t=$1; framework=$2
rm -rf "$t/aar-x" "$t/generated-sources/aapt"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"
res=(-S src/main/res); pkgs=()
for kind in main test; do
  dest=$t/classes; [ $kind = test ] && dest=$t/test-classes
  for aar in "$t"/aar/$kind/*/*.aar; do
    x=$t/aar-x/$kind/$(basename "$aar" .aar); mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest" -x 'META-INF/*'; fi
    done
    if [ $kind = main ] && [ -d "$x/res" ]; then
      res+=(-S "$x/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
# The hand-written R.java stays, with its values (pinned by res/values/public.xml).
rm "$t/generated-sources/aapt/com/example/devicecmd/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.devicecmd\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
