#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs' classes into target/classes, mends what
# Debian's aapt v1 refuses in their res, links src/main/res with theirs into R classes and target/tellikma.ap_,
# writes the test_config.properties through which Robolectric finds them, and empties the tests' temp directory
# (target/tmp), so that each run copies Robolectric's native-runtime files anew, as on a fresh machine.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}; A=$T/aar; G=$T/generated-sources/r
rm -rf "$A" "$G" "$T/tmp"; mkdir -p "$A" "$G" "$T/tmp" "$T/classes" "$T/test-classes/com/android/tools"
pkgs=(); res=()
for f in "$T"/aars/*.aar; do
  d=$A/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x "META-INF/*" 2>/dev/null || true
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec perl -0pi -e '
      s#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
      s#(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)#$1$2#g;
      s#(<attr\b[^>]*name="android:[^"]*")\s+format="[^"]*"#$1#g;
      s#"\@id/#"\@+id/#g if $ARGV =~ m{/layout[^/]*/};' {} +
    res+=(-S "$d/res")
  fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  case "$p" in androidx.cardview|androidx.lifecycle.runtime) ;; *) pkgs+=("$p") ;; esac
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$G" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$T/tellikma.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/tellikma.ap_
android_custom_package=kma.tellikma
PROPS
