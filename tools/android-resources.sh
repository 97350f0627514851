#!/bin/bash
# Build step run by Maven (antrun, generate-sources): puts each AAR's classes on the class path,
# makes R with Debian's aapt from the app's res and the libraries' res, and writes the resource apk
# and the config that Robolectric reads.
#   $1 = project base dir, $2 = build dir (target)
set -euo pipefail
base="$1"; target="$2"
framework=/usr/share/android-framework-res/framework-res.apk
aars="$target/aar"; libres="$target/aar-res"; gen="$target/generated-sources/r"
rm -rf "$libres" "$gen"; mkdir -p "$libres" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

packages=()
resdirs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  work="$libres/$name"; mkdir -p "$work"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$work" 2>/dev/null || true
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' 'module-info.class' -d "$target/classes" > /dev/null || [ $? -eq 11 ]; fi
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages+=("$package")
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    # Debian's aapt (v1) reads neither -v30+ folders nor android:lStar, nor <id name=".."/>.
    find "$work/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
    find "$work/res" -name '*.xml' -exec sed -i -E \
      -e '/android:lStar/d' \
      -e 's@<dimen name="([^"]*)">([0-9.]+%)</dimen>@<item name="\1" type="dimen" format="fraction">\2</item>@g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<id name="([^"]*)"\s*>\s*</id>#<item name="\1" type="id"/>#g' {} +
    # ... nor a layout's @id/ to an id that only a later line declares.
    find "$work/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    # ... nor <macro>: put each macro's value where it is used.
    if grep -rqs '<macro' "$work/res"; then
      python3 - "$work/res" <<'PY'
import pathlib, re, sys
files = list(pathlib.Path(sys.argv[1]).rglob('*.xml'))
macro = re.compile(r'<macro name="([^"]+)">(.*?)</macro>', re.S)
values = {}
for f in files:
    values.update(macro.findall(f.read_text()))
for f in files:
    text = f.read_text()
    new = re.sub(r'@macro/([\w.]+)', lambda m: values[m.group(1)].strip(), macro.sub('', text))
    if new != text:
        f.write_text(new)
PY
    fi
    resdirs+=(-S "$work/res")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=org.evroren.device.android.twinme
PROPS

# androidx.core reads ColorStateListItem_android_lStar, which went with android:lStar: let it read the
# library's own lStar attribute instead.
find "$gen" -name R.java -exec sed -i -E \
  's/^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
