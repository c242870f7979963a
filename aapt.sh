# Run by the build: unpacks the AARs' classes, which Maven leaves off the class path, and makes R
# and the resource file that Robolectric reads with Debian's aapt.
set -e
cd target
res=() pkgs=()
for a in aar/*.aar test-aar/*.aar; do
  d=x/$(basename $a .aar); out=classes; [[ $a == test-* ]] && out=test-classes
  mkdir -p $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $out; done
  [ ! -s $d/R.txt ] || pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
for d in x/*.design-* x/*.appcompat-v7-* x/*; do
  [ ! -d $d/res ] || [[ " ${res[*]} " == *" $d/res "* ]] || res+=(-S $d/res)
done
mkdir -p generated-sources/aapt test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/aapt \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.vnmobileapp.newsandweather\n' \
  "$(cd ..; pwd)/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
