#!/usr/bin/env bash
# android-prep.sh: make AAR dependencies usable by a plain Maven build.
#   classes AAR_FILES_DIR WORK_DIR CLASSES_DIR
#       unzip every *.aar into WORK_DIR/<name>/ and its classes.jar (+ libs/*.jar)
#       into CLASSES_DIR (which javac/kotlinc/surefire already have on the class path)
#   aapt MANIFEST APP_RES WORK_DIR R_OUT APK_OUT FRAMEWORK [EXTRA_PKGS]
#       one Debian aapt (v1) run over the app res + every unpacked AAR's res:
#       R.java for the app package, for each AAR package that ships an R.txt, and for
#       EXTRA_PKGS (colon list); plus a resource apk (resources.arsc, compiled xml,
#       binary manifest) for Robolectric's android_resource_apk.
set -euo pipefail
mode=$1; shift
case "$mode" in
classes)
  files=$1; work=$2; classes=$3
  mkdir -p "$work" "$classes"
  shopt -s nullglob
  for aar in "$files"/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$work/$name"; mkdir -p "$work/$name"
    unzip -q -o "$aar" -d "$work/$name" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
    for j in "$work/$name"/classes.jar "$work/$name"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$classes" -x 'META-INF/*'
    done
  done
  ;;
aapt)
  manifest=$1; app_res=$2; work=$3; r_out=$4; apk_out=$5; framework=$6; extra=${7:-}
  command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
  [ -f "$framework" ] || { echo "missing $framework: apt-get install android-framework-res" >&2; exit 1; }
  res_args=(-S "$app_res")
  pkgs=()
  [ -n "$extra" ] && pkgs+=("$extra")
  shopt -s nullglob
  for d in "$work"/*/; do
    d=${d%/}
    if [ -d "$d/res" ]; then
      # aapt v1 (Android 10) vs. res written for aapt2 / a newer framework:
      #  - <id name="x"/> is aapt2-only syntax: rewrite to <item type="id" name="x"/>
      #  - android:lStar (API 31) is missing from the API 29 framework-res.apk: replace it by a
      #    local float attr "android_lStar", which keeps the R field name
      #    <Styleable>_android_lStar that the library bytecode refers to
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's#<id name=#<item type="id" name=#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
      p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
  rm -rf "$r_out"; mkdir -p "$r_out" "$(dirname "$apk_out")"
  extra_args=()
  [ ${#pkgs[@]} -gt 0 ] && extra_args=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
  aapt package -f -m --auto-add-overlay \
    -M "$manifest" "${res_args[@]}" -I "$framework" \
    -J "$r_out" "${extra_args[@]}" -F "$apk_out"
  echo "android-prep: R.java for $(find "$r_out" -name R.java | wc -l) packages, resource apk $apk_out"
  ;;
*) echo "usage: android-prep.sh classes|aapt ..." >&2; exit 2 ;;
esac
