#!/usr/bin/env bash
# The Android part of the build that Maven has no plugin for, called by pom.xml with Capacitor's
# version: fetches Capacitor's Android runtime from npm, unpacks the AARs that Maven copied, links
# every resource into one resource apk with Debian's aapt, tells Robolectric where it is, and makes
# the certificate of the shop's stand-in. Each step is skipped while its output is up to date.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target cap=$PWD/target/capacitor/package/capacitor/src/main
mkdir -p "$t/classes" "$t/test-classes/com/android/tools"

if [ ! -d "$cap" ]; then
  (cd "$t" && npm pack --silent "@capacitor/android@$1" >/dev/null \
    && mkdir -p capacitor && tar xzf "capacitor-android-$1.tgz" -C capacitor)
fi

# Each AAR into a folder of its own, its classes where javac (test AARs: surefire) looks.
# aapt1 knows API 29 only: the newer ways of writing an id and core's android:lStar are rewritten.
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  dir=${aar%.aar}
  [ -e "$aar" ] && [ ! -d "$dir" ] || continue
  unzip -qo "$aar" -d "$dir"
  classes=$t/classes; [[ $aar == */test/* ]] && classes=$t/test-classes
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  [ ! -d "$dir/res" ] || find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
done

apk=$t/resources.apk
if [ ! -f "$apk" ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer "$apk")" ]; then
  res=(-S src/main/res -S "$cap/res") packages=com.getcapacitor.android
  for dir in "$t"/aar/main/*/; do
    [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # Only the libraries whose code reads their own R get one.
    if [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -a "${package//.//}/R\\$" >/dev/null; then
      packages+=:$package
    fi
  done
  rm -rf "$t/assets" "$t/generated-sources/r" && mkdir -p "$t/assets" "$t/generated-sources/r"
  cp -r src/main/assets/. "$cap/assets/native-bridge.js" "$t/assets/"
  # aapt1 has no name for the service type specialUse (API 34): its copy goes without; Robolectric
  # reads the manifest as written.
  sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
  aapt package -f -m --auto-add-overlay --non-constant-id -M "$t/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
    -F "$apk" -J "$t/generated-sources/r" --extra-packages "$packages"
  # The app's own R.java stays as written.
  rm "$t/generated-sources/r/app/cytenex/staff/R.java"
fi

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.cytenex.staff\n' \
  "$PWD/src/main/AndroidManifest.xml" "$apk" > "$t/test-classes/com/android/tools/test_config.properties"

[ -f "$t/localhost.p12" ] || keytool -genkeypair -keystore "$t/localhost.p12" -storetype PKCS12 \
  -storepass localhost -alias localhost -keyalg RSA -validity 30 -dname CN=localhost -ext SAN=dns:localhost
