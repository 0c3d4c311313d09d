#!/usr/bin/env bash
# Android resources for the Maven build (generate-sources): unpacks the AARs' classes, stages the app's
# and the AARs' res/ for Debian's aapt (v1), writes R for the app and the library packages, the
# view-binding classes and the config through which Robolectric finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target GEN=$PWD/target/generated-sources/aapt
rm -rf "$T/res" "$GEN" "$T/aars/x"
mkdir -p "$T/res" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# Classes of each AAR straight into the class folders (tests' AARs only into test-classes).
overlays=() packages=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in "$T"/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    x=$T/aars/x/$(basename "$aar" .aar)
    mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$out"; done
    [ $kind = main ] || continue
    packages+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$x/res" ]; then
      # Folders for API 30 and up use attributes and colours that Debian's framework-res lacks.
      find "$x/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      overlays+=("$x/res")
    fi
  done
done
rm -rf "$T/classes/META-INF/MANIFEST.MF" "$T/classes/META-INF/versions" "$T/classes/module-info.class" \
  "$T/test-classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/versions" "$T/test-classes/module-info.class"

# The app's res/: navigation graphs go in as xml (aapt v1 knows no navigation type); view binding.
cp -r src/main/res "$T/res/app"
if [ -d "$T/res/app/navigation" ]; then
  mkdir -p "$T/res/app/xml" && mv "$T/res/app/navigation"/* "$T/res/app/xml/" && rmdir "$T/res/app/navigation"
fi
grep -rl '@navigation/' "$T/res/app" | xargs -r perl -pi -e 's/\@navigation\//\@xml\//g'
python3 scripts/bindings.py "$T/res/app" "$GEN"

# AAPT2-only syntax in the libraries' res/, rewritten for aapt v1.
for r in "${overlays[@]}"; do
  macros=$(cat "$r"/values*/*.xml 2>/dev/null | perl -0ne 'while(/<macro name="([^"]+)">([^<]*)<\/macro>/g){print "$1\t$2\n"}')
  find "$r" -name '*.xml' -print0 | xargs -0 perl -0pi -e '
    BEGIN { %m = map { split /\t/, $_, 2 } grep { length } split /\n/, q{'"$macros"'} }
    s/<macro name="[^"]+">[^<]*<\/macro>\s*//g;
    s/\@macro\/([\w.]+)/exists $m{$1} ? $m{$1} : "\@macro\/$1"/ge;
    s/<id name="/<item type="id" name="/g;
    s/(<attr name="android:(?!lStar)[\w]+")\s+format="[^"]*"/$1/g;
    s/<attr format="[^"]*" (name="android:(?!lStar)\w+")/<attr $1/g;
    s/<attr name="android:lStar"\s*(format="[^"]*")?\s*\/>/<attr name="android_lStar" format="float"\/>/g;
    s/\s+android:lStar="[^"]*"//g;
    s/<dimen name="([^"]+)">([\d.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
  '
  find "$r" -path '*/values*' -prune -o -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
S=(); for r in "${overlays[@]}"; do S+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S "$T/res/app" "${S[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$GEN" -F "$T/resources.ap_"

# R: the app's nested classes made open, navigation ids aliased to their xml ids, and an R per library
# package whose nested classes extend the app's (static fields resolve through the superclass).
R=$GEN/net/symevio/fooddiary/R.java
perl -0pi -e 's/public static final class/public static class/g' "$R"
nav=$(ls src/main/res/navigation 2>/dev/null | sed 's/\.xml$//' | \
  awk '{printf "    public static final int %s = R.xml.%s;\n", $1, $1}')
perl -0pi -e 's/\}\s*$/  public static final class navigation {\n'"$nav"'\n  }\n}\n/' "$R"
classes=$(grep -o 'public static class [a-z]*' "$R" | awk '{print $4}')
for p in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$p" = net.symevio.fooddiary ] && continue
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for c in $classes; do echo "  public static final class $c extends net.symevio.fooddiary.R.$c {}"; done
    echo "}"; } > "$GEN/${p//.//}/R.java"
done

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.symevio.fooddiary\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
