#!/usr/bin/env bash
# Run by Maven in generate-sources. Explodes the aars copied to target/aars, puts the app
# libraries' classes into target/classes, and has Debian's aapt compile the resources: the R
# sources of the app and of each library, and the resource apk that Robolectric's binary
# resource mode reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
app=com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio
res=(-S src/main/res)
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    case $name in
        # Robolectric's own aars: surefire puts their classes.jar on the test classpath.
        monitor|espresso-idling-resource) continue ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $t/classes; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
libraries=com.afollestad.materialdialogs:me.zhanghai.android.materialprogressbar
libraries+=:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v4
libraries+=:android.support.compat:android.support.coreui:android.support.coreutils
libraries+=:android.support.fragment:android.support.mediacompat:android.support.graphics.drawable
libraries+=:android.support.graphics.drawable.animated
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages $libraries -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$app
EOF
