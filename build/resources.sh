#!/bin/bash
# Does for Maven what the Android build tools would: unpacks the AARs that Maven copied to
# target/aars, puts their classes on the classpath, patches their resources for Debian's aapt v1,
# generates R for the app and for each library package, and packages the manifest, resources and
# assets into the resource apk that Robolectric loads (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

unpack() { # $1: aar, $2: folder its classes go to
  local dir="$T/aar/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$2"
  done
  echo "$dir"
}

resources=() packages=()
for aar in "$T"/aars/main/*.aar; do
  dir=$(unpack "$aar" "$T/classes")
  [[ -s $dir/R.txt ]] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [[ -d $dir/res ]] || continue
  # aapt v1 reads neither aapt2's <id name=> nor a format on a redeclared android: attribute, nor
  # a forward @id/ reference; android:lStar is unknown at API 29 and becomes a local attribute.
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="(android:[A-Za-z]+)"/<attr name="\1"/g' \
    -e 's/"@id\//"@+id\//g' \
    -e 's/<attr name="android:lStar"/<attr format="float" name="android_lStar"/g' {} +
  resources+=(-S "$dir/res")
done
for aar in "$T"/aars/test/*.aar; do
  [[ -f $T/aars/main/$(basename "$aar") ]] || unpack "$aar" "$T/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.example.myapplication
PROPS
