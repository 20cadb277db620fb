#!/bin/sh
# Build step (run by pom.xml): unpacks the AARs that maven-dependency-plugin copied, puts their
# classes into target/classes, links the app's and their resources with Debian's aapt into
# target/app.apk, compiles R for the app and each library package, and tells Robolectric where
# the linked apk is.
set -e
T=$PWD/target
mkdir -p $T/classes $T/r $T/test-classes/com/android/tools
res= pkgs=
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf $d && mkdir $d && (cd $d && jar xf $aar)
  [ -f $d/classes.jar ] && (cd $T/classes && jar xf $d/classes.jar)
  [ -d $d/res ] || continue
  # Debian's aapt (v1) wants <item type="id"/> where newer tools write <id/>.
  find $d/res -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $res --auto-add-overlay \
  --extra-packages ${pkgs#:} -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/app.apk
javac -nowarn -d $T/classes $(find $T/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_custom_package=com.ralnevex.horsesounds
PROPS
