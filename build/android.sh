#!/bin/sh
# Android build steps Maven has no plugin for (run by pom.xml from the project root).
#   unpack: unzip each AAR into target/aar/<name>/ and its classes into target/classes
#   aapt:   make com.briteno.R (with every library's package) and the resource package
#           Robolectric reads, and write Robolectric's test_config.properties
set -e
T=target
case "$1" in
unpack)
  mkdir -p $T/aar $T/classes
  for f in $T/aar-files/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes -x 'META-INF/*'; fi
    done
  done ;;
aapt)
  mkdir -p $T/generated-sources/r $T/assets
  res=""; pkgs=""
  for d in $T/aar/*; do
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." $T/assets/; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  done
  aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    -A $T/assets --extra-packages "${pkgs#:}" -J $T/generated-sources/r -F $T/resources.ap_
  mkdir -p $T/classes/com/android/tools
  cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.briteno
PROPS
  ;;
esac
