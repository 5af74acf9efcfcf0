#!/usr/bin/env bash
# Maven generate-sources step, after maven-dependency-plugin copied the AARs to target/aar/{main,test}:
#   1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes or target/test-classes;
#   2. links src/main/res with the AARs' res using Debian's aapt into target/resources.ap_ and generates the
#      libraries' R classes (the app keeps its own R.java, whose ids res/values/public.xml fixes);
#   3. points Robolectric at that resource apk and manifest (com/android/tools/test_config.properties).
set -euo pipefail
B=$(cd "${1:-.}" && pwd)
T=$B/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[ -f "$FW" ] && command -v aapt >/dev/null || { echo "needs Debian's aapt and android-framework-res" >&2; exit 1; }

for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  mkdir -p "$dest"
  for a in "$T/aar/$scope"/*.aar; do
    [ -f "$a" ] || continue
    # the test copy also holds the main AARs: keep those under main only
    [ $scope = test ] && [ -f "$T/aar/main/$(basename "$a")" ] && continue
    d=$T/aar/$scope/x/$(basename "$a" .aar)
    [ -d "$d" ] && [ "$d" -nt "$a" ] && continue
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'; fi
    done
    touch "$d"
  done
done

# Library resources, rewritten for aapt v1 and the API 29 framework: <id name/> short form, no android:lStar.
RES=(-S "$B/src/main/res")
PKGS=()
rm -rf "$T/aar-res"; mkdir -p "$T/aar-res"
for d in "$T"/aar/main/x/*/ "$T"/aar/test/x/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    r=$T/aar-res/$(basename "$d"); cp -r "$d/res" "$r"; RES+=(-S "$r")
  fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
grep -rlZ --include='*.xml' '<id ' "$T/aar-res" | xargs -0 -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g'
grep -rlZ --include='*.xml' 'android:lStar' "$T/aar-res" | xargs -0 -r sed -i -E -e '/<attr name="android:lStar"\s*\/>/d' -e 's/\s+android:lStar="[^"]*"//g'

# Robolectric registers activities from the manifest inside the resource apk: add the test AARs' activities.
M=$T/test-manifest/AndroidManifest.xml
mkdir -p "$(dirname "$M")"
perl -0777 -ne 'print "$1\n" while /(<activity\b[^>]*\/>|<activity\b[^>]*>.*?<\/activity>)/gs' "$T"/aar/test/x/*/AndroidManifest.xml > "$T/test-manifest/activities.xml"
perl -0777 -pe 'BEGIN { local $/; open F, "<", shift @ARGV; $a = <F>; close F } s#</application>#$a</application>#' \
  "$T/test-manifest/activities.xml" "$B/src/main/AndroidManifest.xml" > "$M"

GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$M" -I "$FW" "${RES[@]}" -J "$GEN" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | grep -vx com.norteno.tv | sort -u | paste -sd: -)" -F "$T/resources.ap_"
rm -f "$GEN/com/norteno/tv/R.java"
# androidx.core reads ColorStateListItem_android_lStar, whose attr was dropped above: alias the library's lStar.
grep -rlZ 'int ColorStateListItem_lStar' "$GEN" | xargs -0 -r sed -i -E \
  's/^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'

mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.norteno.tv\n' \
  "$M" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
