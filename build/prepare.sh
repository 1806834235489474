#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies (classes into
# target/classes, resources for aapt), runs Debian's aapt to make R (final ids) and the resource
# apk that Robolectric reads, and writes Robolectric's test_config.properties.
set -euo pipefail
exec </dev/null  # the run command's typed input is for the app, not for this step
cd "$(dirname "$0")/.."
T=${1:-target}  # the build directory (Maven passes its own)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK is missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/x
resargs=()
packages=()

unpack() { # aar, classes dir
    local aar=$1 out=$T/aar/x/$(basename "$1" .aar)
    if [ ! -d "$out" ]; then
        mkdir -p "$out"
        unzip -q -o "$aar" -d "$out"
    fi
    [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    for jar in "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    done
    true
}

for aar in $T/aar/main/*.aar; do
    unpack "$aar" $T/classes
    out=$T/aar/x/$(basename "$aar" .aar)
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        resargs+=(-S "$out/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
# test-only AARs (androidx.test) go to the test classpath
for aar in $T/aar/all/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

packages+=(com.brasavia.lib_common com.brasavia.lib_design)
extra=$(IFS=:; echo "${packages[*]}")

rm -rf $T/generated-sources/r/*
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$extra"

# the stand-in for the vendor's native library rtsp_client, built for this machine (Arm or x86)
command -v gcc >/dev/null || { echo "gcc is missing: apt-get install gcc" >&2; exit 1; }
jdk=${JAVA_HOME:-}
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p $T/native
if [ ! -f $T/native/librtsp_client.so ] || [ stubs/native/rtsp_client.c -nt $T/native/librtsp_client.so ]; then
    gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
        -o $T/native/librtsp_client.so stubs/native/rtsp_client.c -lpthread
fi

root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=com.brasavia.college
PROPS
