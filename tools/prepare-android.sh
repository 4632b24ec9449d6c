#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars, puts their classes on the class path (target/classes, or target/test-classes for
# the test-only androidx.test ones), and runs Debian's aapt over the app's, the stand-ins' and the
# libraries' resources to make R and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "prepare-android: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar" "$target/generated-sources/r"

res_args=(-S src/main/res)
[ -d stubs/res ] && res_args+=(-S stubs/res)
packages=()
# The libraries' assets (the date and time pickers' font) go into the package and to Robolectric.
assets=$target/assets
rm -rf "$assets"; mkdir -p "$assets"
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        out=$target/classes
        case "$name" in androidx.test.*) out=$target/test-classes ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
        done
        # The served recurrence library's own picker dialog is not the one the code calls:
        # stubs/ holds that one.
        case "$name" in be.billington.*)
            rm -f "$out"/be/billington/calendar/recurrencepicker/RecurrencePickerDialog*.class ;;
        esac
    fi
    case "$name" in androidx.test.*) continue ;; esac
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$assets/"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$assets" \
    -I "$framework" --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zaldevel.myday
android_merged_assets=$assets
PROPS
