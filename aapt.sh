#!/bin/bash
# Called by pom.xml: unpacks the AARs that Maven copied to target/aar (their classes onto the
# class paths), links the app's and their resources with Debian's aapt into R.java and an apk,
# and tells Robolectric where these are.
set -e
T=$1
B=$(cd "$(dirname "$0")" && pwd)
rm -rf "$T/aar/x"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=()
pkgs=()
for kind in main test; do
	out=$T/classes
	[ $kind = test ] && out=$T/test-classes
	for a in "$T"/aar/$kind/*.aar; do
		[ -f "$a" ] || continue
		d=$T/aar/x/$(basename "$a" .aar)
		unzip -qo "$a" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
		[ $kind = main ] || continue
		if [ -d "$d/res" ]; then
			# Debian's aapt takes no <id name="x"/> in values; <item type="id"> says the same
			[ -f "$d/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
			res+=(-S "$d/res")
		fi
		[ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" --auto-add-overlay \
	${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk \
	-J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.velmevel.voiceeffect
END
