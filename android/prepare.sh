#!/usr/bin/env bash
# Puts the Android libraries of android/deps.txt (G:A:V:type scope, a flat closure: their POMs do not
# resolve transitively in Maven) on Maven's class paths, and makes R and the resource table with
# Debian's aapt for Robolectric. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD/target/android
mkdir -p "$B" target/classes target/test-classes/com/android/tools
if [ ! -f "$B/fetched" ] || [ android/deps.txt -nt "$B/fetched" ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-deps</artifactId><version>1</version>'
    echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.6.1</version><configuration><artifactItems>'
    while read -r coords scope; do
      IFS=: read -r g a v t <<<"$coords"
      echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><outputDirectory>$B/$scope</outputDirectory></artifactItem>"
    done <android/deps.txt
    echo '</artifactItems></configuration></plugin></plugins></build></project>'
  } >"$B/pom.xml"
  rm -rf "$B/compile" "$B/test"
  mvn -B -ntp -q -f "$B/pom.xml" dependency:copy
  touch "$B/fetched"
fi

res=() packages=()
for scope in compile test; do
  out=target/classes; [ "$scope" = test ] && out=target/test-classes
  for f in "$B/$scope"/*; do
    jars=("$f")
    if [[ $f == *.aar ]]; then
      d=$B/aar/$(basename "$f" .aar)
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
      jars=("$d"/classes.jar "$d"/libs/*.jar)
      if [ -d "$d/res" ]; then
        # aapt v10 knows neither android:lStar (API 31) nor <id name="x"/>.
        grep -rl 'android:lStar' "$d/res" | xargs -r sed -i '/android:lStar/d' || true
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      fi
    fi
    for j in "${jars[@]}"; do
      [ -f "$j" ] && { unzip -qo "$j" -d "$out" -x 'module-info.class' 'META-INF/versions/*' >/dev/null 2>&1 || [ $? = 11 ]; }
    done
  done
done

rm -rf "$B/gen"; mkdir -p "$B/gen" "$B/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A "$B/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$B/gen" -F "$B/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --custom-package id.ixtavo.app
# androidx.core reads ColorStateListItem_android_lStar, whose attribute aapt v10 dropped above.
grep -rl 'int ColorStateListItem_lStar' "$B/gen" | xargs -r sed -i \
  's/\(.*int \)ColorStateListItem_lStar\( *= *[0-9]*;\)/&\n\1ColorStateListItem_android_lStar\2/'
find "$B/gen" -name '*.java' >"$B/sources"
javac -nowarn -encoding UTF-8 -d target/classes @"$B/sources"

cat >target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$B/assets
android_resource_apk=$B/resources.ap_
android_custom_package=id.ixtavo.app
EOF
