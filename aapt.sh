#!/bin/sh
# Called by exec-maven-plugin in generate-sources with ${project.build.directory}, after
# maven-dependency-plugin wrote the AAR paths to aars.txt (compile+runtime) and aars-test.txt (all scopes).
set -eu
B=$(pwd)                       # exec-maven-plugin runs in ${project.basedir}
T=$1
FW=/usr/share/android-framework-res/framework-res.apk
if command -v unzip >/dev/null; then x() { unzip -qo "$1" -d "$2"; }; else x() { (cd "$2" && jar xf "$1"); }; fi

# unzip AAR $1 to $T/aars/<name>/ and its classes.jar + libs/*.jar into $2 (target/classes or target/test-classes)
unpack() {
  d=$T/aars/$(basename "$1" .aar); mkdir -p "$d" "$2"; x "$1" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then x "$j" "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF" "$2/module-info.class"
}

rm -rf "$T/aars"
RES="-S $B/src/main/res"; PKGS=""
for aar in $(tr ':' ' ' < "$T/aars.txt"); do
  unpack "$aar" "$T/classes"
  if [ -d "$d/res" ]; then
    RES="$RES -S $d/res"
  fi
  # an R class for every library that has symbols
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS${PKGS:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done
# test-only AARs (androidx.test:monitor from Robolectric, ...): classes only
for aar in $(tr ':' ' ' < "$T/aars-test.txt"); do
  if ! tr ':' '\n' < "$T/aars.txt" | grep -qxF "$aar"; then unpack "$aar" "$T/test-classes"; fi
done

mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" $RES -I "$FW" \
  -J "$T/generated-sources/r" --extra-packages "$PKGS" -F "$T/resources.ap_"

# Robolectric's binary resource mode reads this from the test classpath
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=de.landenia.vienna
PROPS
