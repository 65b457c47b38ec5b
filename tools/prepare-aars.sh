#!/bin/sh
# From ../shared/build-notes/tools (a build that worked on this machine kind).
# usage: prepare-aars.sh <basedir> <builddir> main|test [jar]
#  with "jar" (main only) the classes go to <builddir>/aar-classes.jar instead of target/classes
#  main: unzip each AAR copied to <builddir>/aar-files into <builddir>/aars/<name>/, unzip its classes.jar
#        and libs/*.jar into target/classes, then link all res with aapt v1 (R.java + resources.ap_).
#  test: same for <builddir>/aar-files-test, classes into target/test-classes, no aapt.
set -eu
BASE="$1"; OUT="$2"; MODE="$3"; HOW="${4:-dir}"
if [ "$MODE" = test ]; then SRC="$OUT/aar-files-test"; DST="$OUT/aars-test"; CLS="$OUT/test-classes"
elif [ "$HOW" = jar ]; then SRC="$OUT/aar-files"; DST="$OUT/aars"; CLS="$OUT/aar-classes"; rm -rf "$CLS"
else SRC="$OUT/aar-files"; DST="$OUT/aars"; CLS="$OUT/classes"; fi
mkdir -p "$DST" "$CLS"
for f in "$SRC"/*.aar; do
  [ -e "$f" ] || continue
  n=$(basename "$f" .aar)
  rm -rf "$DST/$n"; mkdir -p "$DST/$n"
  unzip -q -o "$f" -d "$DST/$n"
  # make aapt2-era res acceptable to aapt v1
  [ -d "$DST/$n/res" ] && python3 "$BASE/tools/aar-res-fix.py" "$DST/$n/res"
  for j in "$DST/$n/classes.jar" "$DST/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$CLS"
  done
done
[ "$MODE" = test ] && exit 0
# SmartRefreshLayout's classes are built on the old support library: point them at AndroidX
[ -d "$CLS/com/scwang" ] && python3 "$BASE/tools/jetify.py" "$CLS/com/scwang"
if [ "$HOW" = jar ]; then mkdir -p "$BASE/aar-lib"; (cd "$CLS" && jar cf "$BASE/aar-lib/aar-classes.jar.tmp" .) && mv "$BASE/aar-lib/aar-classes.jar.tmp" "$BASE/aar-lib/aar-classes.jar"; fi

FW=/usr/share/android-framework-res/framework-res.apk
RESDIRS="-S $BASE/src/main/res"
# the app imports R from these packages too: one resource table, the same ids in each R
PKGS=":com.zendeza.editor:com.zendeza.editvideo:com.example.cj.videoeditor:com.zhihu.matisse:com.lzy.imagepicker"
for d in "$DST"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then RESDIRS="$RESDIRS -S $d/res"; fi
done
PKGS=${PKGS#:}
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r" "$OUT/res"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  $RESDIRS \
  -I "$FW" \
  ${PKGS:+--extra-packages "$PKGS"} \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/res/resources.ap_"
# the app's assets (aapt v1 refuses file names that are not ASCII, so they are added to the apk here)
python3 - "$BASE/src/main/assets" "$OUT/res/resources.ap_" <<'PY'
import os, sys, zipfile
src, apk = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(apk, 'a') as z:
    for d, _, files in os.walk(src):
        for f in files:
            p = os.path.join(d, f)
            z.write(p, 'assets/' + os.path.relpath(p, src))
PY
