#!/usr/bin/env bash
# Builds the project, then runs KSP2's command line over example/src with the three processors.
# Leaves the generated files under example/target/ksp/.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
out=$here/target
rm -rf "$out/ksp"
mkdir -p "$out"

# Debian's Maven prints colour codes even when quiet.
mvn_q() { mvn -q -B "$@" 2>&1 | sed 's/\x1b\[[0-9;]*m//g'; }
mvn_q -f "$root/pom.xml" install -DskipTests
# The KSP host is the test-support module's class path; the example pom names the processors'
# dependencies and the libraries.
mvn_q -f "$root/test-support/pom.xml" dependency:build-classpath -Dmdep.outputFile="$out/host.cp"
mvn_q -f "$here/pom.xml" dependency:build-classpath -DincludeScope=runtime -DexcludeGroupIds=dev.lanmerel.vm \
  -Dmdep.outputFile="$out/processors.cp"
mvn_q -f "$here/pom.xml" dependency:build-classpath -DincludeScope=provided -Dmdep.outputFile="$out/libraries.cp"
# The adapter processor comes first, so its catalog exists when the validator looks for it.
processors=$(ls "$root"/001_ksp/target/lanmerel-ksp-*.jar "$root"/002_entrypoint/target/lanmerel-*.jar \
  "$root"/003_validator/target/lanmerel-*.jar | tr '\n' ':')$(cat "$out/processors.cp")

ksp=$out/ksp
catalog=$ksp/resources/META-INF/lanmerel/adapter-catalog.bin
options="lanmerel.adapterScanRoots=$here/adapter-scan-roots.txt"
options+=":lanmerel.adapterPackageName=com.example.adapters"
options+=":lanmerel.entryPointPackageName=com.example.entry"
options+=":lanmerel.capabilityRegistryPath=$here/lanmerel-capabilities.json"
options+=":lanmerel.composeAdapterCatalogPath=$catalog"

echo "KSP options:"
tr ':' '\n' <<< "$options" | sed 's/^/  /'
status=0
java -Dksp.logging=info -cp "$(cat "$out/host.cp")" com.google.devtools.ksp.cmdline.KSPJvmMain \
  -module-name=example \
  -source-roots="$here/src" \
  -libraries="$(cat "$out/libraries.cp")" \
  -processor-options="$options" \
  -jvm-target=17 -language-version=2.3 -api-version=2.3 \
  -jdk-home="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")" \
  -project-base-dir="$here" -output-base-dir="$ksp" -caches-dir="$ksp/caches" \
  -class-output-dir="$ksp/classes" -kotlin-output-dir="$ksp/kotlin" \
  -java-output-dir="$ksp/java" -resource-output-dir="$ksp/resources" \
  "$processors" || status=$?

echo "Generated files:"
find "$ksp/kotlin" "$ksp/resources" -type f 2>/dev/null | sort
exit $status
