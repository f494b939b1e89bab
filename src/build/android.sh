#!/bin/bash
# Run by maven-antrun-plugin at generate-sources (cwd = project dir).
# 1) unpack every AAR copied by maven-dependency-plugin: classes.jar -> target/classes (main AARs) or
#    target/test-classes (test AARs); res/ + AndroidManifest.xml -> target/aar/<scope>/<name>/
# 2) aapt2: compile each AAR's res and the app's res, link them (with src/main/assets) into target/app-res.apk
#    and write R.java for every package (same ids everywhere; res/values/public.xml pins the app's ids)
# 3) javac the libraries' R classes into target/classes; the app's R.java is the given one in src/main/java
# 4) write target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Debian's, Android 10 (API 29)
rm -rf $T/aar $T/r-src $T/res-flat
mkdir -p $T/classes $T/test-classes $T/r-src $T/res-flat
overlays=() pkgs=()
for scope in main test; do
  [ $scope = main ] && out=$T/classes || out=$T/test-classes
  for aar in $T/aar-files/$scope/*.aar; do
    n=$(basename "$aar" .aar); d=$T/aar/$scope/$n; mkdir -p "$d"
    unzip -q -o "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$d" 2>/dev/null || [ $? = 11 ]  # 11: a pattern matched nothing
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # androidx.core declares <attr name="android:lStar"/> (API 31); the API 29 framework lacks it
      find "$d/res" -path '*/values*/*.xml' -exec sed -i '/"android:lStar"/d' {} +
      aapt2 compile --dir "$d/res" -o "$T/res-flat/$scope-$n.zip"
      overlays+=(-R "$T/res-flat/$scope-$n.zip")
    fi
  done
done
aapt2 compile --dir src/main/res -o $T/res-flat/app.zip
# Robolectric registers the activities of the apk's manifest. Tests also launch androidx.activity.ComponentActivity
# (createComposeRule), so the test apk's manifest declares it, as ui-test-manifest does in a Gradle debug build.
sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n  </application>#' \
  src/main/AndroidManifest.xml > $T/test-AndroidManifest.xml
extra=$(IFS=:; echo "${pkgs[*]}")
# every unit as an overlay, app last so it wins
aapt2 link -I $FRAMEWORK --manifest $T/test-AndroidManifest.xml --auto-add-overlay \
  "${overlays[@]}" -R $T/res-flat/app.zip \
  -A src/main/assets --extra-packages "$extra" --java $T/r-src -o $T/app-res.apk
javac -nowarn -d $T/classes $(find $T/r-src -name R.java ! -path '*/com/weldetix/app/*')
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/test-AndroidManifest.xml
android_resource_apk=$PWD/$T/app-res.apk
android_custom_package=com.weldetix.app
PROPS
