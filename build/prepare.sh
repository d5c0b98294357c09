#!/usr/bin/env bash
# Fetches the AARs of build/aars.txt, unpacks them (classes into target/classes, res for aapt),
# mends what aapt1 can't read in library res, and makes R.java and the resource apk with aapt.
set -euo pipefail
T=target; X=$T/aar-x; mkdir -p $T/classes $T/test-classes $X $T/generated-sources/r
res=(); pkgs=()
unpack() { # aar, classes dir
  local n; n=$(basename "$1" .aar); rm -rf "$X/$n"; unzip -qo "$1" -d "$X/$n"
  for j in "$X/$n/classes.jar" "$X/$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  if [ -d "$X/$n/res" ]; then
    res+=(-S "$X/$n/res")
    local p; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$n/AndroidManifest.xml" | head -1)
    if [ -f "$X/$n/classes.jar" ] && unzip -p "$X/$n/classes.jar" | grep -a "${p//.//}/R\\$" >/dev/null; then pkgs+=("$p"); fi
  fi
}
# AndroidX poms name AARs as jars, so Maven's graph is of no use: build/aars.txt lists the flattened set.
while read -r gav kind; do
  d=$T/aar${kind:+-$kind}; f=$(cut -d: -f2,3 <<<"$gav" | tr : -).aar
  [ -f "$d/$f" ] || mvn -B -q dependency:copy -Dartifact="$gav:aar" -DoutputDirectory="$d" </dev/null
done < build/aars.txt
for a in $T/aar/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar-test/*.aar; do unpack "$a" $T/test-classes; done
find $X -path '*/res/*' -name '*.xml' -exec sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' \
  -e 's/"@id\//"@+id\//g' {} +
IFS=:; extra="${pkgs[*]}"; unset IFS
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
