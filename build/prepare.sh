#!/bin/bash
# Makes R.java and the resource apk with Debian's aapt from the app's res and the AARs' res,
# puts each AAR's classes on the class path (target/classes), writes Robolectric's test config and
# makes the stand-in server's keystore (a certificate for each host in stubs/hosts), which the
# tests' JVM also takes as its trust store.
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
RES=(); PKGS=()
for f in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
done
for d in $T/aars/*/; do
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar" -x "META-INF/*" 2>/dev/null || true)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A src/main/assets -I $FW -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$EXTRA"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.nordetor.jqyytbx
android_merged_assets=$PWD/src/main/assets
P
sed "s/^127\.0\.0\.1 /${1:-127.0.0.1} /" stubs/hosts > $T/hosts
KS=$T/stub-keystore.p12
if [ ! -f $KS ] || [ stubs/hosts -nt $KS ]; then
  rm -f $KS
  SAN=$(grep -v '^#' stubs/hosts | tr -s ' ' '\n' | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub.server \
    -ext "SAN=$SAN" -keystore $KS -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
fi
