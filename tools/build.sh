#!/bin/bash
# Run by Maven before compiling: deps.lock into target/classes, aapt with the AARs' res, Robolectric's properties.
set -euo pipefail
cd "$(dirname "$0")/.."; T=$PWD/target; S=(); P=()
rm -rf $T/deps $T/libres $T/r $T/classes/META-INF/services; mkdir -p $T/libres $T/r $T/classes/META-INF/services
x='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
sed -E "s#(.*):(.*):(.*):(.*)#<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type>$x</dependency>#" \
  deps.lock | { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version>'
  echo '<dependencies>'; cat; echo '</dependencies></project>'; } > $T/lock.xml
mvn -B -q -f $T/lock.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$T/deps
classes() {
  unzip -qo $1 -x 'META-INF/services/*' -d $T/classes
  for s in $(unzip -Z1 $1 'META-INF/services/?*' 2>/dev/null); do unzip -p $1 $s >> $T/classes/$s; echo >> $T/classes/$s; done
}
for j in $T/deps/*.jar; do classes $j; done
for a in $T/deps/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && classes $j; done
  [ -s $d/R.txt ] && P+=($(grep -o ' package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2))
  [ -d $d/res ] && cp -r $d/res $T/libres/${d##*/} && S+=(-S $T/libres/${d##*/})
done
# aapt1 knows neither <id name=".."/> nor android:lStar (API 31).
find $T/libres -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/"android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${P[*]}") -J $T/r -F $T/resources.ap_
rm $T/r/fr/pelvevia/app/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=fr.pelvevia.app\n' \
  $PWD/src/main/AndroidManifest.xml $T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
