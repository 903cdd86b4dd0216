#!/usr/bin/env bash
# Puts the classes of the AAR libraries on the class path and links the app's and the libraries' resources with aapt.
set -euo pipefail
t=target
mkdir -p $t/classes $t/generated-sources/r $t/assets
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*' 2>/dev/null || true
  unzip -qo "$a" 'assets/*' -d $t 2>/dev/null || true
  [ -d "$d/res/values" ] && sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' "$d"/res/values/*.xml
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd $t/classes && unzip -qo "$OLDPWD/$j" -x 'META-INF/MANIFEST.MF'); done
done
# ViewPagerIndicator's apklib: its sources with the support-library imports pointed at AndroidX, and its resources.
v=$t/apklib/viewpagerindicator; rm -rf $v $t/generated-sources/apklib; unzip -qo $v.apklib -d $v; mkdir -p $t/generated-sources/apklib/com/viewpagerindicator
# Only the circle indicator that the slider uses, with the interface it implements.
cp $v/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java $t/generated-sources/apklib/com/viewpagerindicator/
sed -i 's/android\.support\.v4\.view\.ViewPager/androidx.viewpager.widget.ViewPager/; s/android\.support\.v4\.view\.PagerAdapter/androidx.viewpager.widget.PagerAdapter/; s/android\.support\.v4\.view\./androidx.core.view./' \
  $(find $t/generated-sources/apklib -name '*.java')
pkgs=$(for m in $t/aar/*/AndroidManifest.xml $v/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1; done | sort -u | paste -sd: -)
res=(); for r in $t/aar/*/res $v/res; do res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -A $t/assets -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.veldeno
P
