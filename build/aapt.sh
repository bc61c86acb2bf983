#!/bin/sh
# Makes R (package res, and each AAR's own package) and the resource package that Robolectric loads.
# Run by the build in target/aar, where the AARs were copied: each one's classes.jar and res are
# taken out, and the res folders are merged with the app's.
# Usage: aapt.sh BASEDIR R_DIR RES_APK FRAMEWORK_RES
set -e
base=$1; rdir=$2; apk=$3; framework=$4
res=; pkgs=
for a in *.aar; do
  d=$(basename "$a" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "../$a" classes.jar res AndroidManifest.xml)
  if [ -d "$d/res" ]; then
    # Debian's aapt reads ids only in their long form, and knows no framework attribute newer
    # than its framework-res.apk (API 29)
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
assets=
[ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay --custom-package res --extra-packages "${pkgs#:}" \
  -J "$rdir" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  $assets -I "$framework" -F "$apk"
