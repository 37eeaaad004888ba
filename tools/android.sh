#!/usr/bin/env bash
# Run by Maven (generate-sources): R.java and resources.apk from Debian's aapt, the AARs'
# classes.jar unpacked into target/classes, libapp_core.so, and Robolectric's test_config.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target A=$PWD/target/aars
for f in $A/*.aar; do unzip -qo $f -d ${f%.aar}; done
# What Debian's aapt 1 rejects in the AARs' res folders
sed -i 's/<id name=/<item type="id" name=/' $A/*/res/values/values.xml
sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' $A/*/res/values/values.xml
sed -i 's/"@id\//"@+id\//g' $A/material-*/res/layout/*.xml
res=() pkgs=()
for d in $A/*/; do
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'
    [ -n "$(ls -A $d/res 2>/dev/null)" ] || continue
    res+=(-S $d/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -J $T/generated-sources/r -F $T/resources.apk
gcc -shared -fPIC -o $T/libapp_core.so src/main/c/app_core.c
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.apk
android_custom_package=com.valraria.android.tv
END
