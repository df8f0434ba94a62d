#!/bin/bash
# Starts the Eclipse IDE (Equinox + workbench) with com.gs.ui, the host stand-in (stubs/) and the Eclipse
# bundles that Maven copied to target/bundles (mvn package first).
#   run.sh        the IDE (product com.gs.ui.product, application org.eclipse.ui.ide.workbench)
#   run.sh test   the JUnit 5 tests of the fragment target/*-tests.jar inside a real workbench;
#                 exit code 0 only when all passed
# The install folder (osgi.install.area) is a fresh copy of stubs/install under target/run-MODE/.
# Env: JAVA_HOME (else java on PATH), DISPLAY (else a private Xvfb is started),
#      JAVA_OPTS (extra JVM arguments), TEST_TIMEOUT (seconds, default 900)
set -euo pipefail
MODE=${1:-ide}
BASE=$(cd "$(dirname "$0")" && pwd)
T=$BASE/target
RUN=$T/run-$MODE                    # configuration/, install/, workspace/, xdg/, opened.txt
rm -rf "$RUN/configuration" "$RUN/install" "$RUN/wrapped" "$RUN/xdg" "$RUN/opened.txt"
[ "$MODE" = test ] && rm -rf "$RUN/workspace"
mkdir -p "$RUN/configuration" "$RUN/workspace" "$RUN/wrapped"
cp -a "$BASE/stubs/install" "$RUN/install"
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar

bsn() { unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p'; }

# A manifest line may be at most 72 bytes: fold long headers onto continuation lines.
fold_mf() { awk '{ while (length($0) > 70) { print substr($0, 1, 70); $0 = " " substr($0, 71) } print }'; }

# wrap OUT BSN VERSION JAR...: a bundle embedding JARs (Bundle-ClassPath), exporting all their packages.
# Batik and the SAC API have no OSGi manifest on Maven Central, but org.eclipse.e4.ui.css.core
# requires bundle org.apache.batik.css and package org.w3c.css.sac.
wrap() {
    local out=$1 name=$2 ver=$3; shift 3
    local d cp=. pk; d=$(mktemp -d)
    mkdir -p "$d/META-INF" "$d/lib"
    for j in "$@"; do cp "$j" "$d/lib/"; cp="$cp,lib/$(basename "$j")"; done
    pk=$(for j in "$@"; do unzip -Z1 "$j" | grep '\.class$' | grep -v -e '^META-INF' -e module-info | sed 's|/[^/]*$||'; done \
         | sort -u | tr / . | sed "s/\$/;version=\"$ver\"/" | paste -sd, -)
    printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nBundle-ClassPath: %s\nExport-Package: %s\nDynamicImport-Package: *\n' \
        "$name" "$ver" "$cp" "$pk" | fold_mf > "$d/META-INF/MANIFEST.MF"
    (cd "$d" && "$JAR" --create --file "$out" --manifest META-INF/MANIFEST.MF lib)
    rm -rf "$d"
}
B=$T/bundles
wrap "$RUN/wrapped/org.apache.batik.css.jar" org.apache.batik.css 1.20.0 \
    "$B"/batik-*.jar "$B"/xmlgraphics-commons-*.jar
wrap "$RUN/wrapped/org.w3c.css.sac.jar" org.w3c.css.sac 1.3.4 "$B"/xml-apis-ext-*.jar
# Lucene has no OSGi manifest on Maven Central either, but org.eclipse.help.base (for the welcome page)
# requires these three bundles.
for l in core analysis-common analysis-smartcn; do
    wrap "$RUN/wrapped/org.apache.lucene.$l.jar" "org.apache.lucene.$l" 9.12.0 "$B"/lucene-$l-9.12.0.jar
done

JARS=("$B"/*.jar "$RUN"/wrapped/*.jar "$(ls "$T"/com.gs.ui-*.jar | grep -v -e -tests.jar -e -stubs.jar -e -sources.jar)"
      "$(ls "$T"/com.gs.ui-*-stubs.jar)")
if [ "$MODE" = test ]; then
    JARS+=("$(ls "$T"/com.gs.ui-*-tests.jar)")
    APP=com.gs.ui.testapp
else
    APP=org.eclipse.ui.ide.workbench
fi

# config.ini: every bundle by reference; start levels as in an Eclipse SDK's bundles.info
{
    echo "osgi.bundles=\\"
    for j in "${JARS[@]}"; do
        b=$(bsn "$j")
        case "$b" in
            "") continue ;;                                  # plain jar (wrapped above or unused)
            org.eclipse.osgi) continue ;;                    # the framework itself (class path)
            org.apache.felix.scr | org.eclipse.equinox.common | org.eclipse.equinox.event) s=@2:start ;;
            org.eclipse.core.runtime) s=@4:start ;;
            *) s= ;;                                         # lazy activation does the rest
        esac
        echo "  reference:file:$j$s,\\"
    done
    echo "  "
    echo "osgi.bundles.defaultStartLevel=4"
    echo "eclipse.product=com.gs.ui.product"
    echo "eclipse.application=$APP"
    echo "osgi.clean=true"
    echo "eclipse.consoleLog=true"
} > "$RUN/configuration/config.ini"
OSGI=$(ls "$B"/org.eclipse.osgi-[0-9]*.jar)

# The desktop's file opener (java.awt.Desktop) is the stand-in stubs/opener.sh, set up as the XDG default
# application for folders, PDF and text files; it records each path in $RUN/opened.txt.
mkdir -p "$RUN/xdg/data/applications" "$RUN/xdg/config"
printf '[Desktop Entry]\nType=Application\nName=Opener stand-in\nExec=%s %s %%f\nMimeType=inode/directory;application/pdf;text/plain;\n' \
    "$BASE/stubs/opener.sh" "$RUN/opened.txt" > "$RUN/xdg/data/applications/gs-opener.desktop"
printf '[Default Applications]\ninode/directory=gs-opener.desktop\napplication/pdf=gs-opener.desktop\ntext/plain=gs-opener.desktop\n' \
    > "$RUN/xdg/config/mimeapps.list"
export XDG_DATA_HOME=$RUN/xdg/data XDG_CONFIG_HOME=$RUN/xdg/config

# a private X server unless one is given
if [ -z "${DISPLAY:-}" ]; then
    for n in $(seq 90 99); do [ -e /tmp/.X11-unix/X$n ] || break; done
    Xvfb :$n -screen 0 1280x900x24 -nolisten tcp >"$RUN/xvfb.log" 2>&1 &
    XVFB=$!
    trap 'kill $XVFB 2>/dev/null || true' EXIT
    export DISPLAY=:$n
    for _ in $(seq 50); do [ -e /tmp/.X11-unix/X$n ] && break; sleep 0.1; done
fi
export GDK_BACKEND=x11 NO_AT_BRIDGE=1

LIMIT=()                                # a hung test run (e.g. a modal dialog) must not hang the build
[ "$MODE" = test ] && LIMIT=(timeout -k 10 "${TEST_TIMEOUT:-900}")

set +e
# install and configuration areas must be system properties: Equinox fixes them before reading config.ini
# shellcheck disable=SC2086
"${LIMIT[@]}" "$JAVA" ${JAVA_OPTS:-} -Dosgi.install.area="file:$RUN/install/" -Dosgi.configuration.area="file:$RUN/configuration/" \
    -cp "$OSGI" "$BASE/Launch.java" -data "$RUN/workspace" 2>&1 | tee "$RUN/console.log"
rc=${PIPESTATUS[0]}
echo "equinox exit code: $rc"
if [ "$MODE" = test ] && [ $rc = 0 ] && ! grep -q '^Tests: [0-9]* passed, 0 failed' "$RUN/console.log"; then
    echo "no test summary: the test application did not run"; rc=1
fi
exit $rc
