#!/bin/bash
# Unpacks the AARs copied to $T/aar by maven-dependency-plugin: their classes go to $T/classes (so they
# are on the compile and test classpaths), their res are compiled with src/main/res by Debian's aapt v1
# into one resource apk, and the library R classes are generated (not the app's: its R.java is committed).
set -euo pipefail
T=${1:-target}; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r" && mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes"
S=(-S src/main/res); P=()
for f in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$f" .aar)"
  unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || [ -f "$d/AndroidManifest.xml" ]
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  [ -s "$d/R.txt" ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt v1 fixes: android:lStar (API 31) is unknown to the API 29 framework-res it links against, so
  # drop it; the aapt2-only <id name=".."/> becomes <item type="id" name=".."/>.
  { grep -rlZ -e 'android:lStar' -e '<id ' "$d/res" || true; } | xargs -0r sed -i -e '/<attr name="android:lStar"/d' \
    -e 's/ *android:lStar="[^"]*"//g' -e 's/<id name=/<item type="id" name=/g'
  S+=(-S "$d/res")
done
# aapt v1 against API 29 cannot encode manifest values added later (foregroundServiceType="microphone" is
# API 30): it gets a copy without them; Robolectric reads the original src/main/AndroidManifest.xml.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aar-x/AndroidManifest.xml"
# R classes for the library packages only: the first one named by --custom-package, the rest as extras.
mapfile -t P < <(printf '%s\n' "${P[@]}" | sort -u)
aapt package -f --auto-add-overlay -M "$T/aar-x/AndroidManifest.xml" -I "$FW" "${S[@]}" -A src/main/assets \
  -m -J "$T/generated-sources/r" --custom-package "${P[0]}" --extra-packages "$(IFS=:; echo "${P[*]:1}")" \
  -F "$T/resources.ap_"
# The lStar filtering lost R.styleable.ColorStateListItem_android_lStar (read by androidx.core's
# ColorStateListInflaterCompat on API 31+): alias it to ColorStateListItem_lStar, which reads the same.
grep -rlZ 'ColorStateListItem_lStar =' "$T/generated-sources/r" | xargs -0r sed -i -E \
  's/^( *public static final int ColorStateListItem_)lStar( = [0-9]+;)/&\n\1android_lStar\2/'
