#!/usr/bin/env bash
# Run by the Maven build (exec-maven-plugin, phase generate-sources), never by hand.
# 1. Puts each AAR's classes.jar (copied to target/aars by maven-dependency-plugin) onto the class path:
#    into target/classes, or target/test-classes for test-scoped ones, with META-INF/services merged.
# 2. Links src/main/res and the libraries' res with Debian's aapt against the framework given as $1,
#    writing R.java for the app and every library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

test_scoped='^monitor-'
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  unzip -qo "$aar" -d "$dir"
  dest=$target/classes
  [[ $name =~ $test_scoped ]] && dest=$target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$dest" -x 'META-INF/*' > /dev/null 2>&1
    services=$(mktemp -d)
    unzip -qo "$jar" 'META-INF/services/*' -d "$services" 2>/dev/null || true
    if [ -d "$services/META-INF/services" ]; then
      mkdir -p "$dest/META-INF/services"
      for f in "$services"/META-INF/services/*; do
        cat "$f" >> "$dest/META-INF/services/$(basename "$f")"
        echo >> "$dest/META-INF/services/$(basename "$f")"
      done
    fi
    rm -rf "$services"
  done
  [[ $name =~ $test_scoped ]] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads no <id name=".."/>, no format= on an android: attr, no @id/ declared nowhere else
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.lifecycle.runtime.R stands in src/main/java with the id value the code was built with
    [ "$package" = androidx.lifecycle.runtime ] || packages+=("$package")
  fi
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res_args[@]}" \
  "${assets[@]}" --auto-add-overlay --no-version-vectors \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric reads its resources and manifest from this file on the test class path
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.solrolix.kolibri
PROPS
