#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aars: their classes go into the
# build's output (test-only AARs into the test output), and their res/ is linked with the app's by
# aapt, which writes R.java for the app and each AAR package and the resource apk that Robolectric
# reads through test_config.properties.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/test-config/com/android/tools"

res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  if [[ ! -d $dir ]]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    case $(basename "$dir") in
      androidx.test.*) out=$target/test-classes ;;
      *) out=$target/classes ;;
    esac
    (cd "$out" && jar xf "$dir/classes.jar" && rm -rf META-INF)
  fi
  if [[ -d $dir/res && -n $(ls -A "$dir/res") ]]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[[ -d $top/src/main/assets ]] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay -0 '' \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
  "${assets[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.zalvorio.musikdj2019
PROPS
