#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, resources for
# aapt), links the app's resources with Debian's aapt against framework-res.apk, writes R for the
# app and each library package, and the test config through which Robolectric reads the resources.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/aar-ids" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/*.aar; do
    d="$T/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    # aapt (Android 10) reads <item type="id"> only, no format on android: attributes and no
    # android:lStar (API 31; R keeps its name, on the library's own lStar, below); the support 28 libraries' resources repeat
    # androidx's under other formats, so only their R classes are made, from androidx's resources.
    sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
        -e 's/<attr name="android:lStar"\/>//g' "$d"/res/values/values.xml 2>/dev/null || true
    case "$d" in */com.android.support.*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Library layouts name ids before they declare them, which aapt only takes when they are declared.
mkdir -p "$T/aar-ids/values"
{ echo '<resources>'; cat "$T"/aar-x/*/R.txt | sed -n 's/^int id \([^ ]*\) .*/<item type="id" name="\1"\/>/p' | sort -u
  echo '</resources>'; } > "$T/aar-ids/values/ids.xml"
res+=(-S "$T/aar-ids")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    "${res[@]}" -I "$FW" -J "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
find "$T/generated-sources/r" -name R.java -exec sed -i \
    's/^\( *public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn
PROPS
