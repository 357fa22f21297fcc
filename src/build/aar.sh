#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into
#   target/classes                  classes.jar (+ libs/*.jar) of every main AAR, unpacked into the output
#                                   directory, the one class path entry that kotlinc, javac and surefire all
#                                   share (maven-jar-plugin leaves them out of the jar)
#   target/aar-test-classes         the same for AARs only the tests bring (androidx.test:monitor, ...)
#                                   (surefire additionalClasspathElements)
#   target/generated-sources/aapt   R.java for this package and for every AAR package, ids as in the apk
#   target/aapt/resources.ap_       binary resources linked by aapt1 against framework-res.apk (API 29)
#   target/generated-test-resources/robolectric/com/android/tools/test_config.properties
# Needs: unzip, perl, aapt and /usr/share/android-framework-res/framework-res.apk
#        (apt-get install aapt android-framework-res).
set -euo pipefail
basedir=${1:?usage: aar.sh BASEDIR}
T=$basedir/target
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aar.sh: aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "aar.sh: $framework missing: apt-get install android-framework-res" >&2; exit 1; }
manifest=$basedir/src/main/AndroidManifest.xml
package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

ex=$T/aar-exploded gen=$T/generated-sources/aapt cfg=$T/generated-test-resources/robolectric
out_main=$T/classes out_test=$T/aar-test-classes
rm -rf "$ex" "$gen" "$cfg" "$out_test" "$T/aapt"
mkdir -p "$ex" "$gen" "$cfg/com/android/tools" "$out_main" "$out_test" "$T/aapt/assets"

res_args=() extra_packages=()
explode() { # aar-file kind(main|test)
  local n d
  n=$(basename "$1" .aar) d=$ex/$n
  mkdir -p "$d" && unzip -q -o "$1" -d "$d"
  local out=$out_main; [ "$2" = main ] || out=$out_test
  # whole jars, META-INF included (kotlinc needs META-INF/*.kotlin_module for top-level functions)
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
  done
  rm -f "$out/META-INF/MANIFEST.MF"
  if [ "$2" = main ]; then
    if [ -d "$d/res" ]; then
      # aapt1 cannot read two things that aapt2 writes into an AAR's merged values.xml:
      #   <id name="x"/>                          -> <item type="id" name="x"/>
      #   <attr format="float" name="android:x"/> inside <declare-styleable> (re-declares a framework attr)
      find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e '
        s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<item name="([^"]*)" type="id"\s*/>}{<item type="id" name="$1"/>}g;
        s{<attr format="[^"]*" name="(android:[^"]*)"}{<attr name="$1"}g;
        s{<attr name="(android:[^"]*)" format="[^"]*"}{<attr name="$1"}g;' {} +
      # aapt1 also rejects @id/x when x is only created by an @+id/x elsewhere: declare every id of R.txt
      if [ -s "$d/R.txt" ]; then
        { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
          awk '$1=="int" && $2=="id" {print $3}' "$d/R.txt" | sort -u \
            | grep -vxFf <(grep -rhoP '<item type="id" name="\K[^"]+' "$d/res" | sort -u) \
            | sed 's|.*|    <item type="id" name="&"/>|'
          echo '</resources>'; } > "$d/res/values/aapt1-ids.xml" || true
      fi
      res_args+=(-S "$d/res")
    fi
    # an AAR whose R.txt is empty has no R class to supply
    if [ -s "$d/R.txt" ]; then extra_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  fi
}
for aar in "$T"/aar-files/main/*.aar; do explode "$aar" main; done
for aar in "$T"/aar-files/all/*.aar; do
  [ -e "$T/aar-files/main/$(basename "$aar")" ] || explode "$aar" test
done

# -S order: first wins; the project's own res first
# the project's own R packages besides the manifest's (the first commit's own R.java files stay)
extra_packages+=(com.cashfree.pg.ui com.payu.checkoutpro com.payu.ui)
extra=$(printf '%s\n' "${extra_packages[@]}" | grep -vx "$package" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" \
  $([ -d "$basedir/src/main/res" ] && echo -S "$basedir/src/main/res") "${res_args[@]}" \
  -J "$gen" --extra-packages "$extra" \
  -F "$T/aapt/resources.ap_"

cat > "$cfg/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_merged_assets=$T/aapt/assets
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=$package
PROPS
echo "aar.sh: $(ls "$T"/aar-files/main/*.aar | wc -l) main AARs, $(printf '%s\n' "${extra_packages[@]}" | sort -u | wc -l) R packages, apk $(stat -c %s "$T/aapt/resources.ap_") bytes"
