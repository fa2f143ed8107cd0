
#!/usr/bin/env bash
# Turn the AARs copied by maven-dependency-plugin into something javac/surefire/Robolectric can use:
#   target/aar/{main,test}/*.aar  -> unpacked next to it (one dir per AAR)
#   main AARs' classes.jar (+ libs/*.jar) -> target/classes       (compile + test class path)
#   test AARs' classes.jar (+ libs/*.jar) -> target/test-classes  (test class path)
#   aapt: R.java for the app and for every AAR package with resources (--extra-packages)
#         -> target/generated-sources/aapt ; binary resources -> target/android/resources.ap_
#   generated res/assets (not committed): res/raw/haarcascade_frontalface_default.xml from Debian's opencv-data,
#   assets/zimu.ttf as a copy of Debian's DejaVu Sans (fonts-dejavu-core)
# usage: android-prepare.sh PROJECT_DIR BUILD_DIR JAVA_HOME
set -euo pipefail
proj=$1 build=$2 jhome=$3
jar="$jhome/bin/jar"
fw=/usr/share/android-framework-res/framework-res.apk
cascade=/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml
font=/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf
for f in "$cascade" "$font"; do [ -f "$f" ] || { echo "$f missing: apt-get install -y opencv-data fonts-dejavu-core" >&2; exit 1; }; done
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install -y android-framework-res" >&2; exit 1; }

unpack() { # $1 = dir with *.aar, $2 = class output dir, $3 = dir whose AARs to skip (optional)
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    if [ -n "${3:-}" ] && [ -e "$3/$(basename "$a")" ]; then rm -f "$a"; continue; fi
    d="${a%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && "$jar" xf "$a")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && "$jar" xf "$j" && rm -f META-INF/MANIFEST.MF); fi
    done
  done
}
# skip everything when no input changed since the last run (keeps R.java timestamps -> no needless recompiles)
stamp="$build/android/prepare.sha1"
sum=$( { sha1sum "$0" "$proj/src/main/AndroidManifest.xml" "$build"/aar/main/*.aar;
         ls "$build"/aar/test/*.aar 2>/dev/null | xargs -r -n1 basename;
         for d in "$proj/src/main/res" "$proj/src/main/assets"; do
           if [ -d "$d" ]; then find "$d" -type f -print0 | sort -z | xargs -0 -r sha1sum; fi
         done
       } | sha1sum | cut -d' ' -f1 )
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$sum" ] && [ -f "$build/android/resources.ap_" ] \
   && [ -d "$build/classes/androidx" ]; then
  echo "android-prepare: up to date"; exit 0
fi

unpack "$build/aar/main" "$build/classes"
unpack "$build/aar/test" "$build/test-classes" "$build/aar/main"   # test scope copy also holds the main AARs

# aapt (v1) cannot read two things that AARs built with aapt2 contain; patch the unpacked copies:
#  1. <id name="x"/>  ->  <item type="id" name="x"/>
#  2. framework attrs newer than the API-29 framework-res.apk (e.g. android:lStar, API 31, in androidx.core's
#     ColorStateListItem styleable): rename to a local attr "android_X", so R.styleable.*_android_X still exists
fwattrs=$(aapt dump resources "$fw" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z_]*\).*/\1/p' | sort -u)
for f in "$build"/aar/main/*/res/values*/*.xml; do
  [ -f "$f" ] || continue
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
  for a in $(grep -oE '<attr name="android:[A-Za-z_]+"' "$f" | sed -E 's/.*android:([A-Za-z_]+)"/\1/' | sort -u); do
    if ! grep -qx "$a" <<<"$fwattrs"; then
      echo "android-prepare: $(basename "$(dirname "$(dirname "$(dirname "$f")")")"): android:$a unknown to framework-res.apk -> android_$a"
      sed -i -E "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"float|integer|color|reference|string|boolean|dimension|fraction\"/>#g" "$f"
    fi
  done
done

gen="$build/generated-sources/aapt" apk="$build/android/resources.ap_"
genres="$build/android/res" assets="$build/android/assets"
rm -rf "$genres" "$assets"; mkdir -p "$genres/raw" "$assets"
cp "$cascade" "$genres/raw/"
if [ -d "$proj/src/main/assets" ]; then cp -r "$proj/src/main/assets/." "$assets/"; fi
cp "$font" "$assets/zimu.ttf"
rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
args=(-S "$proj/src/main/res" -S "$genres")
pkgs=()
for a in "$build"/aar/main/*.aar; do
  d="${a%.aar}"
  [ -f "$d/AndroidManifest.xml" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
args+=(-A "$assets")
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$proj/src/main/AndroidManifest.xml" \
  -I "$fw" \
  "${args[@]}" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$apk"
echo "android-prepare: R for app + ${#pkgs[@]} AAR packages; $(ls "$build"/aar/main/*.aar | wc -l) main AARs, $(ls "$build"/aar/test/*.aar 2>/dev/null | wc -l) test AARs"
echo "$sum" > "$stamp"
