#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources) after Maven copied every AAR to target/aars.
# Puts each AAR's classes on the class path (target/classes), links src/main/res with the AARs' resources
# into target/resources.ap_ with Debian's aapt, writes the libraries' R classes to target/generated-sources/r
# and tells Robolectric where the app's manifest and resources are.
set -e
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
resources=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor android:lStar (API 31, newer than Debian's framework-res):
    # the latter becomes a local attr that keeps its styleable's field name
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
    resources+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# These R classes are committed in src/main/java and compiled from there
for package in com/welmetro androidx/cardview androidx/recyclerview androidx/lifecycle/runtime; do
  rm -f "$target/generated-sources/r/$package/R.java"
done
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.welmetro
PROPERTIES
