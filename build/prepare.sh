#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the Android libraries that Maven copied to target/libs
# (and target/testlibs) onto the class path, and compiles the app's, Capacitor's and the libraries'
# resources with Debian's aapt 1 into one resource package for Robolectric, with the R classes of
# the library packages. The checked-in R classes are never generated; their ids are pinned instead.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/res $t/generated-sources/r
mkdir -p $t/aar $t/res/values $t/lstar/res/values $t/generated-sources/r $t/classes $t/test-classes/com/android/tools

unpack() { # archive, class folder
  case $1 in
    *.jar) unzip -qo "$1" -d "$2" ;;
    *.aar)
      local d=$t/aar/$(basename "$1" .aar)
      unzip -qo "$1" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unpack "$j" "$2"; done ;;
  esac
}
for f in $t/libs/*; do unpack "$f" $t/classes; done
for f in $t/testlibs/*; do unpack "$f" $t/test-classes; done

# aapt 1 reads aapt 2's <id name="x"/> only as <item type="id" name="x"/>.
sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' $t/aar/*/res/values*/*.xml 2>/dev/null || true

# Pins every id of the checked-in R classes (attrs aside: aapt 1 places them in type 0x01).
{
  echo '<resources>'
  for r in src/main/java/com/sysara/equb/R.java src/main/java/androidx/coordinatorlayout/R.java; do
    awk '/class [a-z]+ \{/ { type = $5 }
      type != "attr" && type != "styleable" && / = [0-9]+;/ {
        name = $4; if (type == "style") gsub("_", ".", name)
        printf "<public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", type, name, $6 }' "$r"
  done
  echo '</resources>'
} > $t/res/values/public.xml
cp -r src/main/res/. $t/res/

# API 29's framework-res lacks android:lStar (API 31), which androidx.core names.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/values.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk

packages=$(for m in $t/aar/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m"; done \
  | grep -vx 'androidx.coordinatorlayout' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk \
  -S $t/res -S $cap/res $(printf -- '-S %s ' $t/aar/*/res) -A $cap/assets \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$packages" \
  -F $t/resources.apk 2> >(grep -v "entry\(Count\| count\)" >&2)

cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.sysara.equb
END
