#!/usr/bin/env bash
# Run by the pom: puts the AARs' classes on the class path and links every resource with Debian's
# aapt into target/resources.ap_, generating R for the library packages (the app's R.java is
# committed) and Robolectric's test_config.properties.
set -eu
cd "$(dirname "$0")/.."
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-unpacked $t/generated-sources/r
mkdir -p $t/classes $t/aar-unpacked $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 refuses <id name="x"/> in values files
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $t/generated-sources/r -F $t/resources.ap_
rm $t/generated-sources/r/com/ellanex/rutas/dev/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.ellanex.rutas.dev
PROPS
