#!/bin/sh
# Run by the build from the project's root: unpacks each AAR that copy-dependencies put in
# target/aar, puts its classes in target/classes, makes R for the app and for every AAR's own
# package with Debian's aapt, and tells Robolectric where the resources are.
set -e
cd target/aar
res= packages=
for a in *.aar; do
  d=${a%.aar}
  mkdir -p $d ../classes
  (cd $d && jar xf ../$a)
  if [ -f $d/classes.jar ]; then (cd ../classes && jar xf ../aar/$d/classes.jar); fi
  if [ -d $d/res ]; then res="$res -S target/aar/$d/res"; fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
cd ../..
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r --extra-packages ${packages#:} -F target/app.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/target/app.ap_
android_merged_assets=$PWD/src/main/assets
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=id.valdaza.peranggambar
END
