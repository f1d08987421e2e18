#!/usr/bin/env bash
# Run by the pom in generate-sources, from target/: unpacks each AAR that copy-dependencies put
# in aar/main and aar/test, puts their jars into classes/ or test-classes/, and has Debian's aapt
# make R.java (the app's and the support packages') and resources.ap_, which Robolectric loads.
set -euo pipefail
framework_res="$1"
res=() pkgs=""
mkdir -p classes test-classes generated-sources/r
for kind in main test; do
    out=classes
    [ "$kind" = test ] && out=test-classes
    for aar in aar/"$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "../$(basename "$aar")")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$j" ] && (cd "$out" && jar xf "../$j" && rm -rf META-INF)
        done
        if [ "$kind" = main ] && [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -A ../src/main/assets -I "$framework_res" --extra-packages "$pkgs" \
    -J generated-sources/r -F resources.ap_
