#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes or
# target/test-classes), compiles src/main/res with the libraries' res into target/app.ap_
# with Debian's aapt (the libraries' R classes into target/generated-sources/r), and writes
# the test_config.properties that tells Robolectric where the resources and manifest are.
set -e
res=() packages=()
for scope in main test; do
    classes=target/classes; [ $scope = test ] && classes=target/test-classes
    mkdir -p $classes
    for aar in target/aar/$scope/*.aar; do
        dir=${aar%.aar}; rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes -x 'META-INF/*'
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            # aapt v1 does not know the <id name="..."/> shorthand.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} +
            res+=(-S "$dir/res")
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            [ "$package" != androidx.appcompat ] && packages+=("$package")
        fi
    done
done
mkdir -p target/generated-sources/r target/assets target/test-classes/com/android/tools
aapt package -f -m --non-constant-id --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J target/generated-sources/r --custom-package androidx.appcompat \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/app.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_custom_package=com.example.gsurf_attendance_mark_10
PROPERTIES
