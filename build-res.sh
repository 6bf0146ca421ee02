#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources), after maven-dependency-plugin has written
# target/aars-main.txt and target/aars-test.txt (the AAR files, in POM order).
#  1. unpacks every AAR into target/aar/NAME/ and puts its classes.jar (and libs/*.jar) on the
#     class path by unpacking it into target/classes (test-only AARs: target/test-classes)
#  2. compiles src/main/res and every AAR's res/ with aapt2 and links them against API 29's
#     framework-res.apk: target/generated-sources/aapt/**/R.java (the app's R, and one small R per AAR
#     package whose nested classes extend the app's, so they carry the same ids) and
#     target/resources.ap_ (the compiled resources that Robolectric loads)
#  3. writes com/android/tools/test_config.properties (Robolectric's build-system API)
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt2 >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "build-res.sh: needs Debian's aapt (aapt2) and android-framework-res: apt-get install aapt android-framework-res" >&2
  exit 1
fi
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)

read_list() { tr ':' '\n' < "$1" | sed '/^$/d'; }
mapfile -t MAIN < <(read_list $T/aars-main.txt)
mapfile -t ALL < <(read_list $T/aars-test.txt)

overlays=() pkgs=() assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
for aar in "${ALL[@]}"; do
  d=$T/aar/$(basename "$aar" .aar)
  classes=$T/test-classes
  printf '%s\n' "${MAIN[@]}" | grep -xF "$aar" >/dev/null && classes=$T/classes
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d" && mkdir -p "$d" "$classes"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$classes"; fi
    done
    if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "$d/res.zip"; fi
    touch "$d/.done"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
  # The old support library (android.support.*, brought by facebook 4.x) defines the same
  # resources as AndroidX in older forms: link only AndroidX's, and give the support
  # library's packages R classes with those same ids.
  case "$p" in android.support.*|android.arch.*) continue ;; esac
  # aapt2: a later -R overrides an earlier one, so the first AAR in the POM goes last
  if [ -f "$d/res.zip" ]; then overlays=(-R "$d/res.zip" "${overlays[@]}"); fi
  if [ -d "$d/assets" ]; then assets+=(-A "$d/assets"); fi
done
# VisitorMessageHolder, a Zopim SDK file in src/main/java, reads its SDK's R
pkgs+=(com.zopim.android.sdk)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

rm -rf $T/generated-sources/aapt $T/res-app.zip && mkdir -p $T/generated-sources/aapt
aapt2 compile --dir src/main/res -o $T/res-app.zip
aapt2 link -o $T/resources.ap_ -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  "${overlays[@]}" -R $T/res-app.zip --auto-add-overlay \
  --java $T/generated-sources/aapt "${assets[@]}" > $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }

# One R per AAR package, each R.type extending the app's: the AARs' code reads R fields with
# getstatic, which finds inherited fields. (aapt2's --extra-packages "$extra" would write a full
# copy of the app's R for each of them instead: same result, but 135 MB of Java, +13 s of javac.)
APP_R=$T/generated-sources/aapt/${PKG//.//}/R.java
sed -i 's/public static final class /public static class /' "$APP_R"
types=$(sed -n 's/^ *public static class \([a-z]*\) {/\1/p' "$APP_R")
for p in ${extra//:/ }; do
  mkdir -p $T/generated-sources/aapt/${p//.//}
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $PKG.R.$t {}"; done
    echo "}"; } > $T/generated-sources/aapt/${p//.//}/R.java
done

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$PKG
EOF
