#!/usr/bin/env bash
# Resources for the Maven build, made with Debian's aapt (v1): unpacks the AARs that
# maven-dependency-plugin copied to target/aar (their classes into target/classes, as Maven puts no
# AAR on a class path), writes the R classes to target/generated-sources/r, the resource apk with
# the assets to target/resources.ap_, and the test_config.properties through which Robolectric
# finds them. Argument: the android-all jar, for the framework attributes newer than API 29.
set -euo pipefail
cd "$(dirname "$0")/.."
android_all=$1
out=$PWD/target
cap=$PWD/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/resources.ap_" "$out/aar-res" "$out/attrs" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/aar-res" "$out/attrs/res/values" "$out/assets" "$out/generated-sources/r" \
    "$out/classes" "$out/test-classes/com/android/tools"

res=(-S "$PWD/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects the <id name="x"/> shorthand.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

# framework-res.apk is API 29: a second package "android" declares the newer attributes at their
# real ids, read from the android-all jar.
{
    echo '<resources>'
    javap -constants -cp "$android_all" 'android.R$attr' \
        | sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' \
        | while read -r name id; do
            if [ "$id" -gt $((0x01010606)) ]; then
                echo "<attr name=\"$name\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>"
                printf '<public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$id"
            fi
        done
    echo '</resources>'
} > "$out/attrs/res/values/public.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$out/attrs/AndroidManifest.xml"
aapt package -f -x -M "$out/attrs/AndroidManifest.xml" -S "$out/attrs/res" -F "$out/attrs/attrs.apk"

cp -r src/main/assets/. "$out/assets/"
cp "$cap/assets/native-bridge.js" "$out/assets/"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I "$framework" -I "$out/attrs/attrs.apk" "${res[@]}" -A "$out/assets" \
    -m -J "$out/generated-sources/r" --extra-packages "$packages" --non-constant-id \
    -F "$out/resources.ap_" 2>&1 | grep -v 'entry count inconsistent' || true
[ -f "$out/resources.ap_" ]

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.mitavia.qimen
EOF
