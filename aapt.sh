#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs, puts their classes in target/classes,
# makes R.java and the resource APK with Debian's aapt, and tells Robolectric where they are.
set -e
cd target
rm -rf aars gen && mkdir -p aars gen classes test-classes/com/android/tools
res=() pkgs=()
for aar in aar/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
done
# aapt1 reads none of these aapt2-era forms
sed -i 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' aars/*/res/values*/*.xml
sed -i 's/="@id\//="@+id\//g' aars/*/res/layout*/*.xml
manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$manifest" -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J gen -F resources.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=org.pridaren.yipanic\n' \
  "$PWD/resources.apk" "$manifest" > test-classes/com/android/tools/test_config.properties
