#!/bin/sh
# Unpacks the AARs, links the resources with Debian's aapt and compiles R for Robolectric.
set -e
t=$PWD/target; c=$t/classes; mkdir -p $c/com/android/tools $t/gen $t/aar
res=; packages=
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $c; fi; done
  if [ -d $d/res ]; then
    find $d/res -name "*.xml" -exec sed -i 's/<id name=/<item type="id" name=/' {} +; res="$res -S $d/res"
  fi
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen --extra-packages ${packages#:} -F $t/app.apk
javac -nowarn -d $c $(find $t/gen -name R.java)
echo "android_resource_apk=$t/app.apk" > $c/com/android/tools/test_config.properties
