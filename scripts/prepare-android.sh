#!/usr/bin/env bash
# Maven's initialize step for an Android build without the Android Gradle plugin: unzips the AARs
# that maven-dependency-plugin copied to target/aar, puts their classes on the class paths, builds
# the resource table with Debian's aapt and points Robolectric at it.
# Usage: prepare-android.sh <project dir> <framework-res.apk>
set -euo pipefail
project=$1
framework=$2
target=$project/target
cd "$target"

for aar in aar/main/*.aar aar/test/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
done
for dir in aar/main/*/; do unzip -qo "$dir/classes.jar" -d classes; done
for dir in aar/test/*/; do unzip -qo "$dir/classes.jar" -d test-classes; done

# aapt v1 reads neither <id name="x"/> nor the android:lStar attribute, which API 29 lacks.
sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' aar/main/*/res/values/values.xml
sed -i '/<attr name="android:lStar"/d' aar/main/*/res/values/values.xml

libraries=()
packages=()
for dir in aar/main/*/; do
  if [ -d "$dir/res" ]; then
    libraries+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
packages_list=$(IFS=:; echo "${packages[*]}")

rm -rf generated-sources/r && mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$project/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$project/src/main/res" "${libraries[@]}" --extra-packages "$packages_list" \
  -J generated-sources/r -F resources.ap_
# The app's own R.java is given in src/main/java, with its ids.
rm generated-sources/r/dev/talritec/nudgehog/R.java

mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=dev.talritec.nudgehog
CONFIG
