#!/usr/bin/env bash
# Does the Android steps that Maven cannot do by itself. Run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin wrote the list of resolved AARs.
#
#  1. unpacks every AAR (in Maven's resolution order) to <work>/aar/NNN-name/
#  2. extracts each AAR's classes.jar and libs/*.jar into <classes> (target/classes), so that
#     kotlinc, javac and surefire see the library classes (Maven puts no AAR on a class path)
#  3. compiles the app's res/ and every AAR's res/ with aapt2 and links them against the
#     API 29 framework-res.apk: R.java for the app package and for every library package
#     that has resources (--extra-packages), and <work>/resources.ap_ for Robolectric
#
# usage: android-prep.sh <aar-list> <manifest> <res-dir> <assets-dir> <classes-dir> <r-java-dir> <work-dir>
set -euo pipefail

AAR_LIST=$1 MANIFEST=$2 RES=$3 ASSETS=$4 CLASSES=$5 RJAVA=$6 WORK=$7
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT2=${AAPT2:-aapt2}

die() { echo "android-prep: $*" >&2; exit 1; }
command -v "$AAPT2" >/dev/null || die "'$AAPT2' not found: apt-get install aapt android-framework-res"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES missing: apt-get install android-framework-res"
command -v unzip >/dev/null || die "unzip not found: apt-get install unzip"

# Nothing to do when neither the AAR list nor the app's manifest/res/assets changed
# (and the outputs are still there: 'mvn clean' removes them).
STAMP=$WORK/prep.stamp
SIG=$( { cat "$AAR_LIST"; echo; find "$MANIFEST" "$RES" "$ASSETS" -type f -printf '%p %s %T@\n' 2>/dev/null | sort || true; } | md5sum | cut -d' ' -f1)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$SIG" ] && [ -f "$WORK/resources.ap_" ] \
   && [ -d "$RJAVA" ] && [ -f "$CLASSES/.android-prep" ]; then
  exit 0
fi

# remove the library classes a previous run extracted (a dependency may have been dropped)
if [ -f "$WORK/extracted.txt" ]; then
  (cd "$CLASSES" && xargs -d '\n' rm -f < "$WORK/extracted.txt") || true
fi
rm -rf "$WORK/aar" "$WORK/flat" "$RJAVA" "$WORK/extracted.txt"
mkdir -p "$WORK/aar" "$WORK/flat" "$RJAVA" "$CLASSES"

lib_flats=()      # compiled res of each library, in Maven's order (dependents first)
asset_args=()
packages=()
n=0
mapfile -t aars < <(tr ':' '\n' < "$AAR_LIST")
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  n=$((n + 1))
  name=$(printf '%03d' "$n")-$(basename "$aar" .aar)
  dir=$WORK/aar/$name
  unzip -q -o "$aar" -d "$dir"

  # library classes onto the class path; META-INF/services files are appended, not overwritten
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -Z1 "$jar" | grep -v '/$' >> "$WORK/extracted.txt" || true
    svcs=$(unzip -Z1 "$jar" | grep '^META-INF/services/.' || true)
    if [ -n "$svcs" ]; then
      unzip -q -o "$jar" -d "$CLASSES" -x 'META-INF/services/*'
      mkdir -p "$CLASSES/META-INF/services"
      for svc in $svcs; do unzip -p "$jar" "$svc" >> "$CLASSES/$svc"; echo >> "$CLASSES/$svc"; done
    else
      unzip -q -o "$jar" -d "$CLASSES"
    fi
  done

  if [ -d "$dir/res" ]; then
    "$AAPT2" compile --dir "$dir/res" -o "$WORK/flat/$name.flata" || die "aapt2 compile failed for $aar"
    lib_flats+=("$WORK/flat/$name.flata")
  fi
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
  # every library with resources gets its own R class (same ids as the app's R)
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
rm -f "$CLASSES/module-info.class" "$CLASSES/META-INF/MANIFEST.MF"

"$AAPT2" compile --dir "$RES" -o "$WORK/flat/app.flata" || die "aapt2 compile failed for $RES"
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS" "${asset_args[@]}")

# -R = overlay, the last one wins: libraries from the bottom of the tree up, the app last
overlays=()
for ((i = ${#lib_flats[@]} - 1; i >= 0; i--)); do overlays+=(-R "${lib_flats[$i]}"); done
overlays+=(-R "$WORK/flat/app.flata")

# APP_EXTRA_PACKAGES: further packages of the app's own sources that import an R class
extra=$(printf '%s\n' "${packages[@]}" ${APP_EXTRA_PACKAGES//:/ } | sort -u | paste -sd: -)
"$AAPT2" link -I "$FRAMEWORK_RES" --manifest "$MANIFEST" --auto-add-overlay \
  "${overlays[@]}" "${asset_args[@]}" \
  --java "$RJAVA" ${extra:+--extra-packages "$extra"} \
  -o "$WORK/resources.ap_" || die "aapt2 link failed"

# The library R classes (~1.7 MB of source each) are compiled here, once per change of the
# inputs, instead of by every 'mvn compile'; only the app's own R.java stays a source file.
# (Library classes read their R fields at run time; app code that inlines a library R
# constant is recompiled anyway, since any change of the ids also changes the app's R.java.)
app_pkg=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
mkdir -p "$WORK/lib-r"
find "$RJAVA" -name R.java ! -path "$RJAVA/${app_pkg//.//}/R.java" > "$WORK/lib-r/sources.txt"
if [ -s "$WORK/lib-r/sources.txt" ]; then
  "${JAVAC:-javac}" -nowarn -encoding UTF-8 --release "${JAVA_RELEASE:-17}" -d "$CLASSES" @"$WORK/lib-r/sources.txt" \
    || die "javac failed on the library R classes"
  xargs rm -f < "$WORK/lib-r/sources.txt"
  (cd "$CLASSES" && find . -path "./${app_pkg//.//}" -prune -o -name 'R.class' -print -o -name 'R$*.class' -print) \
    | sed 's|^\./||' >> "$WORK/extracted.txt"
fi

touch "$CLASSES/.android-prep"
echo "$SIG" > "$STAMP"
