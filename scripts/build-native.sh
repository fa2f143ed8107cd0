#!/usr/bin/env bash
# Build the app's own JNI libraries and stage Debian's OpenCV JNI library under the name the app loads.
#   src/main/cpp/native-lib/*.cpp -> libnative-lib.so (C++ against Debian's OpenCV 4.6, pkg-config opencv4)
#   src/main/cpp/jpeg-qy/*.c      -> libjpeg-qy.so   (C against libjpeg)
#   /usr/lib/jni/libopencv_java460.so -> libopencv_java4.so (System.loadLibrary("opencv_java4"))
# usage: build-native.sh CPP_DIR OUT_DIR JAVA_HOME
set -euo pipefail
src=$1 out=$2 jhome=$3
mkdir -p "$out"
jni=(-I"$jhome/include" -I"$jhome/include/linux")
if compgen -G "$src/native-lib/*.cpp" >/dev/null; then
  g++ -shared -fPIC -O2 -Wall "${jni[@]}" $(pkg-config --cflags opencv4) \
    -o "$out/libnative-lib.so" "$src"/native-lib/*.cpp $(pkg-config --libs opencv4)
fi
if compgen -G "$src/jpeg-qy/*.c" >/dev/null; then
  gcc -shared -fPIC -O2 -Wall "${jni[@]}" -o "$out/libjpeg-qy.so" "$src"/jpeg-qy/*.c -ljpeg
fi
cv=/usr/lib/jni/libopencv_java460.so
[ -f "$cv" ] || { echo "$cv missing: apt-get install -y libopencv406-jni" >&2; exit 1; }
cp -f "$cv" "$out/libopencv_java4.so"
echo "native: $(ls "$out" | tr '\n' ' ')"
