#!/bin/sh
# Run by Maven in target/: puts the AARs' classes on the class path and builds R and the resource
# APK with Debian's aapt, then tells Robolectric where they are.
set -e
main=$(cd ../src/main; pwd)
rm -rf aar; mkdir -p aar classes test-classes/com/android/tools generated-sources/r
res=''; pkgs=''
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar); mkdir "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
for f in test-aars/*.aar; do
  unzip -p "$f" classes.jar > aar/test.jar; unzip -qo aar/test.jar -d test-classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$main/res" $res -A "$main/assets" \
  --extra-packages "$(echo $pkgs | tr ' ' :)" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$main/AndroidManifest.xml" "$PWD/resources.ap_" de.eyeled.android.eyeguidecf \
  > test-classes/com/android/tools/test_config.properties
