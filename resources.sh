#!/bin/bash
# Build step run by Maven (generate-sources): unpacks each AAR into target/aar/<name>, puts its
# classes into target/classes (the test AARs' into target/test-classes), links the app's and the
# AARs' resources with Debian's aapt into R and target/resources.ap_, and tells Robolectric where
# they are. Usage: resources.sh <project dir> <framework-res.apk>
set -e
base=$1
cd "$base/target"
mkdir -p aar classes test-classes/com/android/tools generated-sources/r
res=(); pkgs=()
for f in aars/test/*.aar; do unzip -p "$f" classes.jar > aar/test.jar; unzip -qo aar/test.jar -d test-classes -x 'META-INF/*'; done
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar); rm -rf "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/>; the same id as an item it takes
    find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=($(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -I "$2" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -J generated-sources/r -F resources.ap_ --extra-packages "$extra"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.pelnoren.edgepad\n' \
  "$base/src/main/AndroidManifest.xml" "$base/target/resources.ap_" > test-classes/com/android/tools/test_config.properties
