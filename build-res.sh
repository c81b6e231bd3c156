#!/usr/bin/env bash
# Runs in generate-sources (from maven-antrun-plugin), after maven-dependency-plugin copied every AAR to TARGET/aar.
#  - unzips each AAR to TARGET/aar/<name>/ and its classes.jar (+ libs/*.jar) into TARGET/classes,
#    so the AAR classes are on the compile and test class paths (Maven puts no AAR there itself);
#  - runs aapt once over the app's res/ and every AAR's res/: TARGET/resources.ap_ for Robolectric,
#    and R.java for the app package plus each AAR package (--extra-packages) in TARGET/generated-sources/r.
set -euo pipefail
BASE=${1:-$(cd "$(dirname "$0")" && pwd)}
TARGET=${2:-$BASE/target}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ] ||
  { echo "build-res.sh needs: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

CLASSES=$TARGET/classes
GEN=$TARGET/generated-sources/r
mkdir -p "$CLASSES"

res=(-S "$BASE/src/main/res")
pkgs=(com.lanvarix)
for aar in "$TARGET"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$CLASSES"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$CLASSES"; done
  if [ -d "$d/res" ]; then
    # aapt2-era AARs re-declare framework attrs with a format inside declare-styleable
    # (<attr format="float" name="android:alpha"/>), which aapt 1 rejects: drop the format
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
    res+=(-S "$d/res")
  fi
  # an AAR whose R.txt is not empty has code that uses <its package>.R, which the AAR does not ship
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

rm -rf "$GEN" && mkdir -p "$GEN"
set -x
aapt package -f --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$FW" -F "$TARGET/resources.ap_" -J "$GEN" -m \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
