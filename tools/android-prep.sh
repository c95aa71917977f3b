#!/usr/bin/env bash
# Prepares what plain Maven cannot do for an Android (AAR-based) project, without Gradle or the Android SDK:
#  1. a file:// Maven repository android-build/aar-repo holding
#     - the build extension local.build:aar-as-jar (maps <type>aar</type> to the .jar file, on the class path)
#     - the BOM local.build:pins made from tools/pins.txt (each pin plain and as <type>aar</type>)
#     - for every AAR in the dependency graph: its classes.jar installed as the .jar of the same coordinates
#  2. R classes for every library package + a linked resource APK (Debian's aapt2, against framework-res API 29)
#     and com/android/tools/test_config.properties for Robolectric (binary resources mode).
# Usage: tools/android-prep.sh   (extra Maven options via MVN_OPTS_EXTRA, e.g. -Dmaven.repo.local=...)
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
B=$ROOT/android-build
REPO=$B/aar-repo
MVN=(mvn -B -q -Dstyle.color=never ${MVN_OPTS_EXTRA:-})
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$REPO" "$B"

# ---- 0. the build extension (a jar holding one plexus components.xml) --------------------------------------
EXT=$REPO/local/build/aar-as-jar/1.0
if [ ! -f "$EXT/aar-as-jar-1.0.jar" ] || [ tools/aar-as-jar/META-INF/plexus/components.xml -nt "$EXT/aar-as-jar-1.0.jar" ]; then
  mkdir -p "$EXT"
  rm -f "$EXT/aar-as-jar-1.0.jar"
  (cd tools/aar-as-jar && zip -q -r "$EXT/aar-as-jar-1.0.jar" META-INF)
  cat > "$EXT/aar-as-jar-1.0.pom" <<'EOF'
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>local.build</groupId><artifactId>aar-as-jar</artifactId><version>1.0</version></project>
EOF
fi

# The version pins: AndroidX POMs use exact ranges, and Maven's nearest-wins would mix versions.
PINS=$REPO/local/build/pins/1.0
mkdir -p "$PINS"
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>local.build</groupId><artifactId>pins</artifactId><version>1.0</version><packaging>pom</packaging>'
  echo '<dependencyManagement><dependencies>'
  while IFS=: read -r g a v; do
    for t in jar aar; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type></dependency>"; done
  done < tools/pins.txt
  echo '</dependencies></dependencyManagement></project>'
} > "$PINS/pins-1.0.pom"

# Skip the rest when nothing changed since the last successful run.
STAMP=$B/prep.stamp
SUM=$(cat pom.xml tools/pins.txt src/main/AndroidManifest.xml tools/android-prep.sh | sha256sum | cut -c1-64)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$SUM" ] && [ -f "$B/test-config/com/android/tools/test_config.properties" ]; then
  echo "android-prep: up to date"; exit 0
fi

# ---- 1. the dependency graph (collects POMs only, downloads no jar/aar) ------------------------------------
"${MVN[@]}" dependency:tree -DoutputFile="$B/tree.txt" \
  help:evaluate -Dexpression=settings.localRepository -Doutput="$B/localrepo.txt"
LR=$(cat "$B/localrepo.txt")
# lines look like "|  +- g:a:type[:classifier]:version:scope"
grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:[a-z]+(:[A-Za-z0-9_.-]+)?:[A-Za-z0-9_.+-]+:(compile|runtime|test|provided|system)' "$B/tree.txt" \
  | awk -F: '{ if (NF==6) v=$5; else v=$4; print $1":"$2":"v }' | sort -u > "$B/gav.txt"

: > "$B/aars.txt"
while IFS=: read -r g a v; do
  pom="$LR/${g//.//}/$a/$v/$a-$v.pom"
  if [ -f "$pom" ] && grep -q '<packaging>aar</packaging>' "$pom"; then echo "$g:$a:$v" >> "$B/aars.txt"; fi
done < "$B/gav.txt"
echo "android-prep: $(wc -l < "$B/gav.txt") artifacts, $(wc -l < "$B/aars.txt") AARs"

# ---- 2. fetch the AARs through Maven (a throw-away POM without the extension, so type aar = .aar file) -----
mkdir -p "$B/fetch"
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>local.build</groupId><artifactId>aar-fetch</artifactId><version>1</version><packaging>pom</packaging><dependencies>'
  while IFS=: read -r g a v; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$B/aars.txt"
  echo '</dependencies></project>'
} > "$B/fetch/pom.xml"
rm -rf "$B/aars"
"${MVN[@]}" -f "$B/fetch/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -Dmdep.useRepositoryLayout=true -DoutputDirectory="$B/aars"

# ---- 3. classes.jar -> aar-repo/<g>/<a>/<v>/<a>-<v>.jar; unpack res, R.txt, manifest -----------------------
rm -rf "$B/unpacked"; mkdir -p "$B/unpacked" "$B/empty"
: > "$B/libs.txt"
while IFS=: read -r g a v; do
  aar="$B/aars/${g//.//}/$a/$v/$a-$v.aar"
  dir="$REPO/${g//.//}/$a/$v"; mkdir -p "$dir"
  u="$B/unpacked/$g-$a"; mkdir -p "$u"
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$u" 2>/dev/null || true
  rm -f "$dir/$a-$v.jar"
  if ls "$u"/libs/*.jar >/dev/null 2>&1; then      # e.g. emoji2 ships libs/repackaged.jar: merge it in
    rm -rf "$B/merge" && mkdir -p "$B/merge"
    for j in "$u/classes.jar" "$u"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$B/merge"; done
    (cd "$B/merge" && zip -q -r "$dir/$a-$v.jar" .)
  elif [ -f "$u/classes.jar" ]; then cp "$u/classes.jar" "$dir/$a-$v.jar"
  else (cd "$B/empty" && jar cfM "$dir/$a-$v.jar" .); fi
  # The POM and a maven-metadata.xml too: a dependency reached through a version range ([1.6.2,1.6.2]) is
  # fetched only from the repository whose metadata listed that version, so this repository must have it all.
  cp "$LR/${g//.//}/$a/$v/$a-$v.pom" "$dir/"
  echo "$g:$a:$v:$u" >> "$B/libs.txt"
done < "$B/aars.txt"
awk -F: '{ k=$1":"$2; vs[k]=vs[k] "<version>" $3 "</version>" } END { for (k in vs) print k ":" vs[k] }' "$B/aars.txt" |
while IFS=: read -r g a vs; do
  echo "<metadata><groupId>$g</groupId><artifactId>$a</artifactId><versioning><versions>$vs</versions></versioning></metadata>" \
    > "$REPO/${g//.//}/$a/maven-metadata.xml"
done

# ---- 4. resources: compile each library's res, link them all, generate R.java for every library package -----
rm -rf "$B/flat" "$B/gen" "$B/r-classes" "$B/test-config"; mkdir -p "$B/flat" "$B/gen" "$B/r-classes" "$B/test-config/com/android/tools"
# Library res may name framework attributes newer than API 29 (androidx.core: android:lStar); aapt2 cannot link
# those against framework-res API 29, so they are removed from the unpacked res (R loses e.g.
# R.styleable.ColorStateListItem_android_lStar; only androidx.core's ColorStateListInflaterCompat reads it).
aapt d resources "$FRAMEWORK_RES" | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' | sed 's#.*attr/##' | sort -u > "$B/framework-attrs.txt"
grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=)' "$B"/unpacked/*/res 2>/dev/null | sed -E 's/name="android:|android:|"|=//g' | sort -u > "$B/used-attrs.txt"
UNKNOWN=$(comm -13 "$B/framework-attrs.txt" "$B/used-attrs.txt" | paste -sd'|' -)
if [ -n "$UNKNOWN" ]; then
  echo "android-prep: removing framework attributes newer than API 29: $UNKNOWN"
  grep -rlE "android:($UNKNOWN)\b" "$B"/unpacked/*/res | xargs sed -i -E \
    -e "/<attr name=\"android:($UNKNOWN)\"[^>]*\/>/d" \
    -e "/<item name=\"android:($UNKNOWN)\">.*<\/item>/d" \
    -e "s/ android:($UNKNOWN)=\"[^\"]*\"//g"
fi
LINK_ARGS=()
PKGS=()
while IFS=: read -r g a v u; do
  [ -f "$u/AndroidManifest.xml" ] || continue
  pkg=$(grep -oE 'package="[^"]+"' "$u/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
  if [ -n "$pkg" ] && [ -s "$u/R.txt" ]; then PKGS+=("$pkg"); fi
  if [ -d "$u/res" ] && [ -n "$(ls -A "$u/res")" ]; then
    aapt2 compile --dir "$u/res" -o "$B/flat/$g-$a.zip"
    LINK_ARGS+=(-R "$B/flat/$g-$a.zip")
  fi
done < "$B/libs.txt"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$(grep -oE 'package="[^"]+"' src/main/AndroidManifest.xml | cut -d'"' -f2)" | paste -sd: -)
aapt2 link -I "$FRAMEWORK_RES" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --java "$B/gen" --extra-packages "$EXTRA" -o "$B/resources.apk" "${LINK_ARGS[@]}"
javac -nowarn -encoding UTF-8 -d "$B/r-classes" $(find "$B/gen" -name R.java)

cat > "$B/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.apk
android_custom_package=$(grep -oE 'package="[^"]+"' src/main/AndroidManifest.xml | cut -d'"' -f2)
EOF
echo "$SUM" > "$STAMP"
echo "android-prep: done ($(find "$B/gen" -name R.java | wc -l) R classes)"
