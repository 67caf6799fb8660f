#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the AARs that the dependency plugin copied
# to target/aar, puts their classes on the class path, and links every resource with Debian's
# aapt into the libraries' R classes and the resource apk that Robolectric reads.
# Usage: bash android.sh <Capacitor's src/main>
set -e
cap=$1 t=$PWD/target fw=/usr/share/android-framework-res/framework-res.apk
res=() pkgs=com.getcapacitor.android
for f in $t/aar/*.aar; do
  d=${f%.aar}
  rm -rf $d && unzip -qo $f -d $d
  case $f in *monitor*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  unzip -qo $d/classes.jar -d $out
  [ -d $d/res ] || continue
  # aapt v1 knows no <id name="x"/> shorthand.
  find $d/res -path '*/values*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
  res+=(-S $d/res)
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
done

# Debian's framework-res is API 29; androidx.core uses android:lStar (API 31).
mkdir -p $t/lstar/res/values
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk

rm -rf $t/assets && mkdir -p $t/assets $t/generated-sources/r $t/classes/com/android/tools
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -S $cap/res -A $t/assets -I $fw -I $t/lstar.apk --extra-packages $pkgs -J $t/generated-sources/r -F $t/resources.ap_ 2> $t/aapt.log || { cat $t/aapt.log; exit 1; }
# ru.quavadex.games.R is committed.
rm $t/generated-sources/r/ru/quavadex/games/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $t/resources.ap_ \
  > $t/classes/com/android/tools/test_config.properties
