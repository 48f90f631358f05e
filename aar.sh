#!/usr/bin/env bash
# Run by the build before compiling. The androidx POMs name many AAR libraries as jars and pin
# conflicting versions, which Maven can't resolve, so android-dependencies.txt lists the libraries
# at the versions that Gradle's highest-version rule picks for the app, and androidx.test's monitor,
# an AAR that Robolectric needs. This installs Debian's aapt and framework resources where they are
# missing, fetches the libraries with Maven, unpacks their classes into target/classes, and links
# their resources and the manifest with aapt into R classes and target/resources.ap_, which
# Robolectric reads (see src/test/resources/com/android/tools/test_config.properties).
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    sudo=$(command -v sudo || true)
    $sudo apt-get update -qq && $sudo apt-get install -y -qq aapt android-framework-res
fi
libs=$PWD/target/libs
mkdir -p "$libs" target/classes target/r
{
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
    sed -E 's#(.*):(.*):(.*):(.*)#<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>#' android-dependencies.txt
    echo '</dependencies></project>'
} > "$libs/pom.xml"
mvn -B -q -f "$libs/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$libs"
res=() packages=()
for lib in "$libs"/*.jar "$libs"/*.aar; do
    classes=$lib
    if [[ $lib == *.aar ]]; then
        dir=${lib%.aar}
        unzip -qo "$lib" -d "$dir"
        classes=$dir/classes.jar
        if [ -f "$dir/res/values/values.xml" ]; then
            # Debian's aapt reads ids only in the older <item type="id"> form, and its framework
            # (API 29) has no android:lStar.
            sed -i -e 's#<id name=#<item type="id" name=#' -e '/<attr name="android:lStar"\/>/d' \
                "$dir"/res/values/values.xml
            res+=(-S "$dir/res")
        fi
        [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
    unzip -qo "$classes" -d target/classes
done
rm -rf target/classes/module-info.class target/classes/META-INF/versions
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
