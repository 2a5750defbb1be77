#!/usr/bin/env bash
# Runs in generate-sources, after Maven has copied the AARs to target/aar. Unpacks each AAR, puts
# its classes into target/classes and links the app's, Capacitor's and the AARs' resources with
# Debian's aapt into R.java (target/generated-sources/r) and target/res.apk, which Robolectric loads.
# Also makes the certificate and hosts file through which the tests reach the stand-in in stubs/.
set -eu
# Capacitor's Java sources, res and assets come from npm (package.json).
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then
        # aapt 10 knows <item type="id"> but not the later <id> tag.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$dir/res")
    fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -A "$cap/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --extra-packages "$packages" -F target/res.apk

if [ ! -f target/stub.p12 ]; then
    keytool -genkeypair -keystore target/stub.p12 -storetype PKCS12 -storepass changeit \
        -alias stub -keyalg RSA -validity 3650 -dname CN=vendor.example \
        -ext SAN=dns:vendor.example,dns:erp.vendor.example,dns:demo.vendor.example
fi
echo "127.0.0.1 localhost vendor.example erp.vendor.example demo.vendor.example" > target/hosts
