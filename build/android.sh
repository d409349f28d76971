#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks the AARs that dependency:copy-dependencies put in
# target/aar, makes R and the resource apk with aapt, and the certificate of the server stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/unpacked
mkdir -p $t/aar/unpacked $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/stub

res=() packages=()
for scope in main test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for aar in $t/aar/$scope/*.aar; do
        name=$(basename "$aar" .aar)
        [ $scope = test ] && [ -e $t/aar/main/$name.aar ] && continue
        dir=$t/aar/unpacked/$name
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d $out
        done
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties

# The server stand-in's certificate for the host names in stubs/hosts, trusted by the test JVM.
if [ ! -f $t/stub/keystore.jks ]; then
    keytool -genkeypair -keystore $t/stub/keystore.jks -storepass changeit -keypass changeit -alias stub \
        -keyalg RSA -validity 3650 -dname CN=www.driver-platform.example \
        -ext SAN=dns:www.driver-platform.example,dns:www.app-backend.example -noprompt
    keytool -exportcert -keystore $t/stub/keystore.jks -storepass changeit -alias stub -file $t/stub/stub.cer
    keytool -importcert -keystore $t/stub/truststore.jks -storepass changeit -alias stub -file $t/stub/stub.cer -noprompt
fi
