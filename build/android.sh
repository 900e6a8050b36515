#!/usr/bin/env bash
# Build step (run by Maven in the initialize phase): puts the unpacked AARs' classes into
# target/classes, compiles src/main/res with the libraries' res through Debian's aapt, writes R for
# the app and for every library package, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-res $T/generated-sources/r $T/r-txt
mkdir -p $T/aar $T/classes $T/aar-res $T/generated-sources/r $T/r-txt $T/test-classes/com/android/tools
res=()
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  [ -d $T/aar/$n ] || unzip -qo "$f" -d $T/aar/$n
done
: > $T/lib-packages.txt
for d in $T/aar/*/; do
  n=$(basename "$d")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/MANIFEST.MF'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/MANIFEST.MF'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" $T/aar-res/$n
    # aapt v1 rejects a format on a framework attr in a declare-styleable, @id/ before @+id/,
    # and the short <id name=".."/> form.
    find $T/aar-res/$n -name '*.xml' -path '*/values*' -exec perl -0pi -e '
      s/<attr\s+format="[^"]*"\s+name="(android:[^"]*)"/<attr name="$1"/g;
      s/<attr\s+name="(android:[^"]*)"\s+format="[^"]*"/<attr name="$1"/g;
      s/<id\s+name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;' {} +
    find $T/aar-res/$n -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    res+=(-S $T/aar-res/$n)
  fi
  if [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then
    pkg=$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$d/AndroidManifest.xml")
    echo "$pkg $d/R.txt" >> $T/lib-packages.txt
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors --no-crunch \
  -M src/main/AndroidManifest.xml -I $FW -J $T/generated-sources/r -F $T/resources.ap_ \
  --output-text-symbols $T/r-txt -S src/main/res "${res[@]}"
# Each library reads its own R class: its R.txt names the entries, aapt's R.txt gives the app's ids.
for pkg in $(cut -d' ' -f1 $T/lib-packages.txt | sort -u); do
  dir=$T/generated-sources/r/$(echo "$pkg" | tr . /)
  mkdir -p "$dir"
  grep "^$pkg " $T/lib-packages.txt | cut -d' ' -f2 | xargs cat | sort -u |
  perl -e '
    my ($appR, $pkg) = @ARGV; my (%v, %cls);
    open my $a, "<", $appR or die; while (<$a>) { chomp; $v{"$2 $3"} = [$1, $4] if /^(int(?:\[\])?) (\w+) (\w+) (.*)$/ }
    while (<STDIN>) { next unless /^int(?:\[\])? (\w+) (\w+) /; my $e = $v{"$1 $2"} or next;
      $cls{$1}{$2} = "public static final $e->[0] $2 = $e->[1];" }
    print "package $pkg;\n\npublic final class R {\n";
    for my $c (sort keys %cls) { print "  public static final class $c {\n";
      print "    $cls{$c}{$_}\n" for sort keys %{$cls{$c}}; print "  }\n" }
    print "}\n";' $T/r-txt/R.txt "$pkg" > "$dir/R.java"
done
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=br.com.jalletra.convenio
PROPS
