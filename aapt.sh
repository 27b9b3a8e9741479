#!/usr/bin/env bash
# Links the app's resources with Capacitor's and every AAR's, as the Android build would, using Debian's aapt.
# Maven runs it after copying the AARs to target/aar; it leaves R classes in target/generated-sources/r, the linked
# resources in target/resources.ap_, and each AAR's classes in target/classes for the class path.
set -e
cd "$(dirname "$0")/target"
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d classes; done
  [ -d "$dir/res" ] || continue
  # Android 10's aapt reads neither <id name="x"/> nor core's android:lStar.
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  -S ../node_modules/@capacitor/android/capacitor/src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
