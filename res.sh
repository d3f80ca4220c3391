#!/usr/bin/env bash
# Android's resource step for the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks each AAR that maven-dependency-plugin copied to target/aars, puts its classes on the class
# path (target/classes), and links the app's, Capacitor's and the AARs' res with Debian's aapt into
# target/resources.ap_, writing R for the app and for every library package that has resources.
set -e
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor
# Debian's framework-res.apk (API 29) lacks attributes that androidx.core and core-splashscreen use
# (android:lStar, android:windowSplashScreen*), so the API 34 framework in android-all 14 is linked.
FRAMEWORK=$T/framework.jar
rm -rf $T/aar $T/generated-sources/r $T/assets
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/assets
res=(-S src/main/res -S $CAP/src/main/res)
packages=com.getcapacitor.android
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt knows ids only as <item type="id">, not aapt2's <id> tag.
    sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done
cp -r src/main/assets/. $CAP/src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I "$FRAMEWORK" --extra-packages "$packages" -J $T/generated-sources/r -F $T/resources.ap_
