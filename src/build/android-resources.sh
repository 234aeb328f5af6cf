#!/usr/bin/env bash
# Run by the build in target/: unpacks each AAR that copy-dependencies put in aars/<scope>/, puts its
# classes.jar on the class path of its scope, and makes R and the resource apk with aapt.
# Arguments: the project's root, Android's framework-res.apk.
set -eu
root=$1
framework=$2
mkdir -p classes test-classes generated-sources/r
res=()
# The app's code outside com.rallabex.main that uses an R gets its own R too.
packages=(com.rallabex.common)
for aar in aars/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    case $aar in aars/test/*) out=test-classes ;; *) out=classes ;; esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    fi
    # Only the app's own AARs bring resources; each gets its R in its own package.
    if [ "$out" = classes ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$root/src/main/res" "${res[@]}" \
    -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
