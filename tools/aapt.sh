#!/usr/bin/env bash
# Android resources under Maven: puts each unpacked AAR's classes on the class path (target/classes),
# runs one aapt over the app's and the libraries' res to make R.java for every package and the
# resource apk, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
support=25.3.1
for file in $out/aars/*.aar; do
    aar=${file%.aar}/
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes
    done
    if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
        # The old support library's res repeats androidx's under the same names: its classes
        # read their R from androidx's res.
        [[ "$aar" == *-$support/ ]] || res+=(-S "$aar"res)
        pkgs+=("$(tr '\n' ' ' < "$aar"AndroidManifest.xml | sed -E 's/.*package="([^"]+)".*/\1/')")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $out/generated-sources/r -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ir.zallenix.haminja
PROPS
