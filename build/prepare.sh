#!/bin/sh
# Unpacks the AARs that Maven copied (classes onto the class paths, resources beside them)
# and links the app's resources with Debian's aapt into resources.apk and the libraries' R classes.
set -e
T="$1"
APP=com.ellatix.fqmusic
STAMP="$T/aars/.unpacked"
if [ ! -f "$STAMP" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer "$STAMP" 2>/dev/null | head -1)" ]; then
  rm -rf "$T/aar-res" "$T/generated-sources/r"
  mkdir -p "$T/classes" "$T/test-classes" "$T/aar-res" "$T/generated-sources/r"
  PKGS=""
  RES=""
  for aar in "$T"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    if [ -f "$T/aars/main/$name.aar" ]; then out="$T/classes"; else out="$T/test-classes"; fi
    d="$T/aar-res/$name"
    mkdir -p "$d"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*/module-info.class' -d "$out"
    done
    rm -rf "$d/classes.jar" "$d/libs"
    if [ "$out" = "$T/classes" ] && [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      PKGS="$PKGS:$pkg"
      # aapt v1 reads neither AAPT2's short <id name=".."/> nor android:lStar (absent from framework-res)
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/android:lStar/d' {} +
      RES="$RES -S $d/res"
    fi
  done
  # framework-res.apk (API 29) lacks android:dataExtractionRules (API 31): aapt links a copy without it,
  # Robolectric reads the manifest itself
  sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$T/aar-res/AndroidManifest.xml"
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$T/aar-res/AndroidManifest.xml" -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$T/resources.apk" -J "$T/generated-sources/r" --extra-packages "${PKGS#:}"
  # The app's own R is src/main/java/.../R.java, whose numbers res/values/public.xml pins
  rm -f "$T/generated-sources/r/$(echo $APP | tr . /)/R.java"
  touch "$STAMP"
fi
