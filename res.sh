#!/bin/bash
# Run by Maven: unpacks the AARs in target/aar into target/classes and builds R with aapt.
set -e
shopt -s nullglob
cd target && mkdir -p gen
for a in aar/*.aar; do unzip -qo $a -d ${a%.aar}; done
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
for j in aar/*/classes.jar aar/*/libs/*.jar; do unzip -qo $j -d classes; done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  $(printf -- '-S %s ' aar/*/res) -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_ \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:)
javac -nowarn -d classes $(find gen -name '*.java')
