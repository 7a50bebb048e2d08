#!/usr/bin/env bash
# Does for this Maven build what Android's build does with the AARs in target/aar: puts their
# classes on the class path (target/classes), links the app's and their resources with aapt into
# target/resources.ap_ (the resource apk Robolectric reads) and writes the libraries' R classes
# into target/r. The app's own R.java is checked in, so aapt's copy of it is dropped.
set -eu
base=$1
target=$base/target
rm -rf "$target/aar-x" "$target/r"
mkdir -p "$target/aar-x" "$target/r" "$target/classes"
res_dirs=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$target/classes"
  fi
  if [ -d "$dir/res" ]; then
    # aapt v1 reads ids declared as <item type="id" …/>, not as aapt2's <id …/>.
    grep -rlZ '<id name=' "$dir/res" | xargs -0 -r sed -i 's|<id name=\("[^"]*"\)[[:space:]]*/>|<item type="id" name=\1/>|g'
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_dirs[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -m -J "$target/r" -F "$target/resources.ap_"
rm -f "$target/r/app/moss/mobile/R.java"
