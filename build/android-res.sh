#!/bin/bash
# Turns the AAR libraries into what javac, kotlinc and Robolectric need, with Debian's aapt 10:
#  - each AAR's classes.jar (and libs/*.jar) is unzipped into the class output folder, and the
#    names are kept so that the next run removes them first;
#  - the AARs' res/ are copied, mended for aapt 10, and given to aapt as overlays of src/main/res;
#  - aapt writes the app's R.java (final ids) and R.txt, and the resource package Robolectric loads;
#  - each AAR package gets an R.java with its own symbols and the app's ids.
# usage: android-res.sh AAR_LIST OUT_DIR CLASSES_DIR   (AAR_LIST: ':'-separated paths)
set -euo pipefail
HERE=$(cd "$(dirname "$0")/.." && pwd)
LIST=$(realpath -m "$1"); OUT=$(realpath -m "$2"); CLASSES=$(realpath -m "$3")
MANIFEST=$HERE/src/main/AndroidManifest.xml; RES=$HERE/src/main/res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -f "$FRAMEWORK" ] && command -v aapt >/dev/null \
  || { echo "android-res.sh: apt-get install -y aapt android-framework-res" >&2; exit 1; }

STAMP=$OUT/.stamp
if [ -f "$STAMP" ] && cmp -s "$STAMP" "$LIST" && [ -f "$OUT/unzipped.txt" ] \
   && [ -f "$CLASSES/$(head -1 "$OUT/unzipped.txt")" ] \
   && [ -z "$(find "$MANIFEST" "$RES" "$0" -newer "$STAMP" -print -quit)" ]; then
  exit 0
fi
if [ -f "$OUT/unzipped.txt" ]; then
  (cd "$CLASSES" 2>/dev/null && tr '\n' '\0' < "$OUT/unzipped.txt" | xargs -0 rm -f) || true
fi
rm -rf "$OUT"; mkdir -p "$OUT/aar" "$OUT/res" "$OUT/ids/values" "$OUT/r-src" "$CLASSES"
: > "$OUT/unzipped.txt"; : > "$OUT/packages.txt"

OVERLAYS=()
IFS=: read -ra AARS < "$LIST" || true
for f in "${AARS[@]}"; do
  [ -n "$f" ] || continue
  name=$(basename "$f" .aar)
  d=$OUT/aar/$name; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$CLASSES"
    unzip -Z1 "$j" | grep -v '/$' >> "$OUT/unzipped.txt" || true
  done
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    cp -r "$d/res" "$OUT/res/$name"; OVERLAYS+=(-S "$OUT/res/$name")
  fi
  echo "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1) $d" >> "$OUT/packages.txt"
done
rm -f "$CLASSES"/META-INF/MANIFEST.MF "$CLASSES"/META-INF/*.SF "$CLASSES"/META-INF/*.RSA "$CLASSES"/META-INF/*.DSA

# aapt 10 knows no <id name=".."/>, nor a format on an android: attribute declared again
find "$OUT/res" -path '*/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
# the libraries' layouts name some ids (@id/x) before they declare them
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  while read -r pkg d; do [ -f "$d/R.txt" ] && awk '$2=="id"{print $3}' "$d/R.txt"; done < "$OUT/packages.txt" \
    | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$OUT/ids/values/ids.xml"

aapt package -f --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK" \
  -S "$RES" -S "$OUT/ids" "${OVERLAYS[@]}" \
  -m -J "$OUT/r-src" --output-text-symbols "$OUT" -F "$OUT/resources.ap_"

APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
while read -r pkg d; do
  [ -s "$d/R.txt" ] && [ "$pkg" != "$APP" ] || continue
  dir=$OUT/r-src/${pkg//.//}; [ -f "$dir/R.java" ] && continue
  mkdir -p "$dir"
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; sub(/^[^ ]+ [^ ]+ [^ ]+ /, ""); id[k] = $0; next }
    { k = $2 " " $3; if (!(k in id) || seen[k]++) next
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " id[k] ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$OUT/R.txt" "$d/R.txt" > "$dir/R.java"
done < "$OUT/packages.txt"
cp "$LIST" "$STAMP"
