#!/usr/bin/env bash
# Unpacks the AAR dependencies copied by maven-dependency-plugin and runs Debian's aapt (aapt 1)
# against framework-res.apk to produce R.java (app + library packages) and a resources apk.
#   target/aar-files/main : AARs of scope compile+runtime  -> classes into target/classes, res into aapt
#   target/aar-files/all  : AARs of every scope; those not in main are test-only -> classes into target/test-classes
# usage: aapt.sh <basedir> <builddir> <framework-res.apk> [aapt executable]
set -euo pipefail
BASE=$1; T=$2; FW=$3; AAPT=${4:-aapt}
AARS=$T/aar-files
X=$T/aars                    # unpacked AARs
RES=$T/aar-res               # copies of library res/ folders, patched for aapt 1
CLS=$T/classes               # library classes go into the main output dir => on javac + test classpath
TCLS=$T/test-classes         # test-only AAR classes (androidx.test:monitor etc. from Robolectric)
GEN=$T/generated-sources/r   # R.java files
rm -rf "$X" "$RES" "$GEN"; mkdir -p "$X" "$RES" "$GEN" "$CLS" "$TCLS"

S_ARGS=()
for aar in "$AARS"/all/*.aar; do
  n=$(basename "$aar" .aar)
  mkdir -p "$X/$n"; unzip -q -o "$aar" -d "$X/$n"
  if [ -f "$AARS/main/$n.aar" ]; then dest=$CLS; else dest=$TCLS; fi
  if [ -f "$X/$n/classes.jar" ]; then unzip -q -o "$X/$n/classes.jar" -d "$dest"; fi
  for j in "$X/$n"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi; done
  if [ "$dest" = "$CLS" ] && [ -d "$X/$n/res" ] && [ -n "$(ls -A "$X/$n/res")" ]; then
    cp -r "$X/$n/res" "$RES/$n"
    S_ARGS+=(-S "$RES/$n")
  fi
done
rm -f "$CLS/module-info.class" "$TCLS/module-info.class"
rm -rf "$AARS"   # copy-dependencies refills it on the next build, so no stale versions survive

# aapt 1 does not know the <id name="..."/> shorthand (lifecycle 2.3, savedstate 1.1 use it).
{ grep -rlZ '<id ' "$RES" || true; } | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# Library packages whose R classes the library bytecode references (AARs ship no R classes).
EXTRA=$(for d in "$X"/*/; do
          if [ -f "$d/classes.jar" ]; then unzip -p "$d/classes.jar" | grep -a -o -E '[a-z][a-zA-Z0-9_/]*/R\$[a-z]+' || true; fi; done \
        | sed -E 's#/R\$.*##' | sort -u | { grep -v -x 'android' || true; } | tr / . | paste -sd: -)
EXTRA_ARGS=(); if [ -n "$EXTRA" ]; then EXTRA_ARGS=(--extra-packages "$EXTRA"); fi

"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${S_ARGS[@]}" \
  -A "$BASE/src/main/assets" \
  -I "$FW" \
  -J "$GEN" \
  "${EXTRA_ARGS[@]}" \
  --output-text-symbols "$T" \
  -F "$T/resources.ap_"
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files; extra packages: $EXTRA"
