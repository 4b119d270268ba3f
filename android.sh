#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AARs are copied to target/aars/<scope>/.
# Unpacks each AAR's classes onto the class path (test-scope ones onto the test class path),
# links src/main/res and the AARs' res/ with Debian's aapt into target/resources.ap_ and compiles
# the library R classes that the AAR code uses. com.pelvania.R stays the hand-written one.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes test-classes unpacked gen
res_args=()
packages=()
for aar in aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  name=$(basename "$aar" .aar)
  dir=unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  out=classes
  [ "$scope" = test ] && out=test-classes
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  if [ "$scope" != test ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ "$scope" != test ] && [ -f "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf gen && mkdir gen
aapt package -f --auto-add-overlay \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -m -J gen -F resources.ap_
rm -f gen/com/pelvania/R.java
javac -nowarn -d classes $(find gen -name R.java)
