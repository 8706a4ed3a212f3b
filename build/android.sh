#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (their classes onto the class paths) and
# compiles the app's resources with theirs into R sources and target/resources.ap_ (aapt).
set -e
cd "$(dirname "$0")/.."
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=target/classes
    case "$aar" in target/aars/androidx.test.*) classes=target/test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
done
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.compat:android.support.v7.appcompat:android.support.coordinatorlayout \
    -M src/main/AndroidManifest.xml -S src/main/res \
    -S target/aar/com.android.support.appcompat-v7-28.0.0/res \
    -S target/aar/com.android.support.support-compat-28.0.0/res \
    -S target/aar/com.android.support.coordinatorlayout-28.0.0/res \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
