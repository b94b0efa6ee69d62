#!/usr/bin/env bash
# Étape de build appelée par Maven (generate-sources) : déballe les AAR copiés dans target/aar
# (classes.jar dans target/classes, ceux du scope test dans target/test-classes) et compile les
# ressources avec aapt de Debian : R des bibliothèques, resources.ap_ et la configuration de
# Robolectric. Les deux classes R livrées dans src/main/java restent les seules de leur paquet.
set -eu
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(); pkgs=""
for a in "$t"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$a")"); d="$t/aar-x/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ]; then
    # aapt 1 : <id name=…/> de lifecycle-runtime et android:lStar (API 31) d'androidx.core.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  pkgs="$pkgs${pkgs:+:}$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -A src/main/assets -J "$t/generated-sources/r" --extra-packages "$pkgs" -F "$t/resources.ap_"
rm -f "$t/generated-sources/r/be/pellatia/iptv/R.java" "$t/generated-sources/r/androidx/recyclerview/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=be.pellatia.iptv
PROPS
