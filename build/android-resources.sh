#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied to $1/aars (their
# classes onto the class paths, their res/ for aapt), then has Debian's aapt make the R classes and
# the resource APK that Robolectric reads, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$(cd "$1" && pwd)
project=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "android-resources: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
  exit 1
}
mkdir -p "$target/classes" "$target/aar"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! "$aar" -nt "$dir" ]; then continue; fi
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  # Debian's aapt links against API 29, which has no android:lStar (API 31); only color state lists
  # of API 31 and up read it.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i '/"android:lStar"/d' {} + 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"
  done
done

# The libraries whose R classes their own code (or the app's) reads, with their res/ for aapt.
res_args=() packages=()
for lib in media3-exoplayer credentials core play-services-base play-services-basement; do
  dir=$(ls -d "$target"/aar/"$lib"-[0-9]* | head -n 1)
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
[ -d "$project/src/main/res" ] && res_args=(-S "$project/src/main/res" "${res_args[@]}")
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$project/src/main/AndroidManifest.xml" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Read by Robolectric in its default (binary) resource mode.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_custom_package=com.cylarix.app
PROPS
