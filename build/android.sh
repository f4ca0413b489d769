#!/usr/bin/env bash
# Called by Maven at generate-sources (pom.xml): unpacks the AAR dependencies that
# maven-dependency-plugin copied into target/aar (their classes into target/classes, test-only
# ones into target/test-classes), makes R with Debian's aapt from the app's and the AARs'
# resources, and writes the config from which Robolectric reads the manifest and resources.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar/x" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$t"/aar/all/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$t/aar/x/$name
	unzip -q -o "$aar" -d "$dir"
	out=$t/test-classes
	if [ -f "$t/aar/main/$name.aar" ]; then
		out=$t/classes
		[ -d "$dir/res" ] && res+=(-S "$dir/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
	done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I "$framework" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
	-J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=app.velrovel
CONF
