#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aars, puts their classes on the
# class path (target/classes; test-only AARs in target/test-classes), and links the app's and the
# AARs' resources with Debian's aapt into R classes and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/unpacked" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=com.google.android.gms
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    dest="$t/classes"
    case "$name" in androidx.test*) dest="$t/test-classes" ;; esac
    [ -f "$dir/classes.jar" ] && (cd "$dest" && jar xf "$OLDPWD/$dir/classes.jar")
  fi
  case "$name" in androidx.test*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
rm -rf "$t/generated-sources/r"/*
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.belrito.ucone.androidtablet
PROPS
