#!/usr/bin/env bash
# Called by Maven at generate-sources (pom.xml): unpacks the AAR dependencies that
# maven-dependency-plugin copied into target/aar (their classes into target/classes, test-only
# ones into target/test-classes), makes R with Debian's aapt from the app's and the AARs'
# resources, and writes the config from which Robolectric reads the manifest and resources.
# When R changes, the compiled classes are dropped, since javac inlines R's ids.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/aar/x"
res=()
pkgs=()
for aar in "$t"/aar/all/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$t/aar/x/$name
	if [ ! -d "$dir" ]; then
		unzip -q -o "$aar" -d "$dir.$$"
		mv "$dir.$$" "$dir"
	fi
	if [ -f "$t/aar/main/$name.aar" ]; then
		[ -d "$dir/res" ] && res+=(-S "$dir/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
new=$(mktemp -d "$t/r.XXXXXX")
mkdir -p "$new/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I "$framework" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
	-J "$new/r" -F "$new/resources.ap_"
if ! diff -rq "$new/r" "$t/generated-sources/r" >/dev/null 2>&1; then
	rm -rf "$t/classes" "$t/test-classes" "$t/generated-sources/r"
	mkdir -p "$t/generated-sources"
	mv "$new/r" "$t/generated-sources/r"
fi
mv -f "$new/resources.ap_" "$t/resources.ap_"
rm -rf "$new"
for aar in "$t"/aar/all/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$t/aar/x/$name
	out=$t/test-classes
	[ -f "$t/aar/main/$name.aar" ] && out=$t/classes
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -n "$jar" -d "$out"
	done
done
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=app.velrovel
CONF
