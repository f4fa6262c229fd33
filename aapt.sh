#!/usr/bin/env bash
# Run by the build (pom.xml): unpacks the AARs, puts their classes into target/classes (the test-only
# ones into target/test-aar-classes), makes R and the resource apk with Debian's aapt, and tells
# Robolectric where they are.
set -e
t=target; res=(); pkgs=()
mkdir -p $t/aar/x $t/classes $t/test-aar-classes $t/generated-sources/r $t/classes/com/android/tools
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-aar-classes
  for a in $t/aar/$kind/*.aar; do
    d=$t/aar/x/$(basename $a .aar); rm -rf $d; unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
    [ $kind = test ] && continue
    if [ -d $d/res ]; then
      # Debian's aapt reads no <id name="…"/> shorthand.
      sed -i 's|<id name=\("[^"]*"\)\s*/>|<item type="id" name=\1/>|g' $d/res/values/*.xml 2>/dev/null || true
      res+=(-S $d/res)
    fi
    # Each library with resources reads its own R.
    [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ita.chii.skww9\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$t/resources.ap_ > $t/classes/com/android/tools/test_config.properties
