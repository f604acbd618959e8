#!/usr/bin/env bash
# Builds the Android resources with Debian's aapt: the R classes of the app and of its AARs,
# the resource package Robolectric reads, and the AARs' classes on the class path.
set -euo pipefail
aars=$1; target=$2; rdir=${3:-$target/generated-sources/r}; apk=${3:+$3.ap_}; apk=${apk:-$target/resources.ap_}
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/aar-res" "$rdir" "$target/test-classes/com/android/tools"
res_args=(-S "$root/src/main/res"); packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$target/classes"
  fi
  [ -d "$dir/res" ] || continue
  out="$target/aar-res/$name"
  if [ ! -d "$out" ]; then
    cp -r "$dir/res" "$out"
    for f in "$out"/values*/*.xml; do
      [ -f "$f" ] || continue
      python3 - "$f" <<'PY'
import re, sys
f = sys.argv[1]; s = open(f, encoding='utf-8').read()
s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
def dedupe(m):
    seen = set(); out = []
    for line in m.group(0).split('\n'):
        a = re.search(r'<attr name="([^"]+)"\s*/>', line)
        if a:
            if a.group(1) in seen: continue
            seen.add(a.group(1))
        out.append(line)
    return '\n'.join(out)
s = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, s, flags=re.S)
open(f, 'w', encoding='utf-8').write(s)
PY
    done
  fi
  res_args+=(-S "$out")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}"):at.orf.android.orfvorarlberg
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rdir" -F "$apk" \
  --custom-package at.orf.android --extra-packages "$extra"
[ -n "${3:-}" ] || cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_merged_assets=$root/src/main/assets
android_custom_package=at.orf.android
PROPS
