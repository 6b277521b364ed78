#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and links the app's resources with aapt,
# which also writes the R classes (run by Maven in generate-sources).
set -euo pipefail
cd "$(dirname "$0")"
target=target
mkdir -p "$target/classes" "$target/gen" "$target/test-classes/com/android/tools" "$target/aar-x"
libs=()
pkgs=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
  fi
  if [ -f "$dir/classes.jar" ]; then
    (cd "$target/classes" && jar xf "$OLDPWD/$dir/classes.jar" && rm -rf META-INF)
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    libs+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# Test-scope AARs (Robolectric's androidx.test) go on the test class path only.
for aar in "$target"/aar-test/*.aar; do
  (cd "$target/test-classes" && unzip -p "$OLDPWD/$aar" classes.jar > classes.jar && jar xf classes.jar && rm -rf META-INF classes.jar)
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$target/gen" \
  -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.melvevex.camera
EOF
