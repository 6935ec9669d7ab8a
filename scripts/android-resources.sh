#!/usr/bin/env bash
# Unpacks the AndroidX/Material AARs that Maven copied to target/aar, puts their classes on the
# build's class path (target/classes), and links the app's resources with Debian's aapt:
# R.java for the app and every AAR package, and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aar; out=target/aar-unpacked; gen=target/generated-sources/r
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" target/classes target/test-aar-classes
res_args=(); packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/$name"
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  dest=target/classes
  case "$name" in monitor-*|core-1.*-test*|ext-junit-*) dest=target/test-aar-classes;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 refuses the <id name="..."/> tag; the <item type="id"> form means the same.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" $([ -d src/main/assets ] && echo "-A src/main/assets") -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=tormelin.torrdroid
PROPS
