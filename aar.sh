#!/bin/bash
# Run by exec-maven-plugin in generate-sources, from the project dir. Needs: apt-get install aapt android-framework-res unzip.
# target/aar: every AAR (maven-dependency-plugin copy-dependencies). Unpacks AAR classes into target/classes, rewrites
# the few aapt2-only forms in their res for aapt v1, runs aapt for the app R.java and resource APK against Debian's
# framework-res.apk, writes the library R classes as aliases of the app R, and Robolectric's test_config.properties.
set -euo pipefail
T=$PWD/target; X=$T/aar-x; export R=$T/generated-sources/r
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
FW=/usr/share/android-framework-res/framework-res.apk
# aapt2-only resource syntax -> aapt v1: inline <macro>, <id>, fraction <dimen>, re-declared android: attrs, forward @id
FIXRES='use File::Find; my (%M, @F); find(sub { push @F, $File::Find::name if /\.xml$/ }, $ARGV[0]);
  sub rd { local (@ARGV, $/) = @_; <> } for (grep { m{/values[^/]*/} } @F) { my $c = rd($_); $M{$1} = $2 while $c =~ m{<macro name="([^"]+)">\s*(.*?)\s*</macro>}gs }
  for my $f (@F) { $_ = rd($f); my $o = $_;
    s{\s*<macro name="[^"]+">.*?</macro>}{}gs; for my $i (1..5) { s{\@macro/([\w.]+)}{$M{$1} // "\@macro/$1"}ge }
    s{<id name=("[^"]+")\s*(/>|>\s*</id>)}{<item type="id" name=$1/>}g;
    s{<dimen name="([^"]+)">\s*([-\d.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
    s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)}{$1$2}g; s{(<attr\b[^>]*name="android:[^"]+")\s+format="[^"]*"}{$1}g;
    s{(<declare-styleable\b.*?</declare-styleable>)}{my $b = $1; my %s; $b =~ s{(\s*<attr name="([^"]+)"(?:[^>]*?/>|[^>]*>.*?</attr>))}{$s{$2}++ ? "" : $1}gse; $b}gse;
    s{"\@id/}{"\@+id/}g if $f =~ m{/layout[^/]*/};
    if ($_ ne $o) { open my $w, ">", $f or die; print $w $_ } }'
mkdir -p $X $R $T/classes $T/test-classes/com/android/tools
# The stand-in server's hosts (every host the app names) and its self-signed certificate, for the tests and the start command
HOSTS="api.example api.shop.example apicore.example apicore.loyaltyhost.example push.backend.example store.example"
echo "127.0.0.1 $HOSTS" > $T/hosts
[ -f $T/stub.p12 ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
  -ext "SAN=$(printf 'dns:%s,' $HOSTS)ip:127.0.0.1" -keystore $T/stub.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
res=(); libr=()
for aar in $T/aar/*.aar; do
  d=$X/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qq -o "$j" -d $T/classes -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class'
    done
    [ -d "$d/res" ] && perl -e "$FIXRES" "$d/res"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP" ] && [ -s "$d/R.txt" ] && libr+=("$p" "$d/R.txt")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
# skip aapt (and so the recompile of R.java) when nothing changed since the last run
[ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aar -newer $T/resources.ap_ | head -1)" ] && exit 0
rm -rf $R; mkdir -p $R
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FW -J $R -F $T/resources.ap_
# Library R classes: each field named in the AAR's R.txt, aliased to the app's R (as AGP's non-namespaced R does)
perl -e 'my ($app, $appR, %has, %lib) = splice(@ARGV, 0, 2); my $c;
  open A, $appR or die; while (<A>) { $c = $1 if /static final class (\w+)/; $has{"$c.$1"} = 1 if /static final int(?:\[\])? (\w+)/ }
  while (my ($pkg, $txt) = splice(@ARGV, 0, 2)) { open T, $txt or die; while (<T>) { $lib{$pkg}{$2}{$3} = $1 if /^int(\[\])? (\w+) (\w+) / && $has{"$2.$3"} } }
  for my $p (keys %lib) { (my $d = "$ENV{R}/$p") =~ s{\.}{/}g; system("mkdir", "-p", $d); open O, ">", "$d/R.java" or die;
    print O "package $p;\npublic final class R {\n";
    for my $t (sort keys %{$lib{$p}}) { print O "  public static final class $t {\n";
      print O "    public static final int$lib{$p}{$t}{$_} $_ = $app.R.$t.$_;\n" for sort keys %{$lib{$p}{$t}}; print O "  }\n" }
    print O "}\n" }' "$APP" "$R/${APP//.//}/R.java" "${libr[@]}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" "$APP" > $T/test-classes/com/android/tools/test_config.properties
