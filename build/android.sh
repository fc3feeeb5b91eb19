#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path, makes R and the resource apk with aapt, writes BuildConfig.
# Argument: the flavor (BuildConfig.FLAVOR).
set -euo pipefail
shopt -s nullglob
t=target
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p $out
  for aar in $t/aar-$scope/*.aar; do
    d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes*.jar "$d"/libs/*.jar; do
      unzip -qo "$jar" -d $out -x 'META-INF/*'
    done
  done
done
# aapt v1 can't read <id name="x"/>
sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' $t/aar-main/*/res/values/values.xml
res=(-S src/main/res); pkgs=()
for d in $t/aar-main/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
gen=$t/generated-sources/r
mkdir -p $gen/com/obtarel/aao1942
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A stubs/frontend \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $gen -F $t/resources.ap_
cat > $gen/com/obtarel/aao1942/BuildConfig.java <<JAVA
package com.obtarel.aao1942;

public final class BuildConfig {
  public static final String FLAVOR = "$1";
}
JAVA
