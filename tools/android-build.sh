#!/usr/bin/env bash
# The Android steps Maven has no plugin for, run in generate-sources:
# unpacks the androidx AARs' classes onto the class paths, links the app's and the
# AARs' resources with Debian's aapt into target/resources.apk (read by Robolectric)
# and compiles the R classes aapt writes, so kotlinc sees them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/r" "$t/manifest"
mkdir -p "$t/aar" "$t/r" "$t/manifest" "$t/classes" "$t/test-classes"
res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  # androidx.test comes with Robolectric and belongs to the tests only.
  case "$(basename "$aar")" in androidx.test.*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ]; then
    # Debian's aapt (API 29) takes neither <id name=".."/> nor android:lStar.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# The manifest keeps the service types the code starts with; aapt knows none newer than API 29.
sed -E 's/\|remoteMessaging//' src/main/AndroidManifest.xml > "$t/manifest/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$t/manifest/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/r" -F "$t/resources.apk"
javac -nowarn -d "$t/classes" $(find "$t/r" -name '*.java')
