#!/usr/bin/env bash
# Turns the AndroidX AARs that Maven copied into TARGET/aar into what an Android build would make of
# them: their classes go onto the class path (TARGET/classes), and Debian's aapt links their
# resources with the app's manifest into the R classes of every package (compiled there too) and the
# binary resource file TARGET/resources.ap_ that Robolectric reads. Usage: android-libs.sh TARGET
set -euo pipefail
target=$1
classes=$target/classes
mkdir -p "$classes" "$target/r"
res=() packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res" ]; then
        # aapt 10 knows no <id name=.../> tag, and its API 29 framework has no android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/r" -F "$target/resources.ap_"
javac -nowarn -d "$classes" $(find "$target/r" -name R.java)
