#!/usr/bin/env bash
# Starts the sample app build: builds what it needs, starts the stubs/ mapping server on a free local
# port, runs the runner (examples/runner) on the given jars or class folders (by default the okhttp
# and androidx fragment classes that the tests use), shows the server's line for the upload, and
# stops the server. The instrumented classes stay in target/sample-app/instrumented. Exits non-zero
# when a step fails.
set -euo pipefail
cd "$(dirname "$0")/.."
work=$(mktemp -d)
server=""
trap '[ -n "$server" ] && kill "$server" 2>/dev/null; rm -rf "$work"' EXIT

echo "== building"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$work/classpath.txt"

inputs=("$@")
if [ ${#inputs[@]} -eq 0 ]; then
  unzip -q -o target/test-inputs/fragment-1.8.5.aar classes.jar -d "$work"
  mv "$work/classes.jar" "$work/fragment-1.8.5-classes.jar"
  inputs=(target/test-inputs/okhttp-4.12.0.jar "$work/fragment-1.8.5-classes.jar")
fi
for input in "${inputs[@]}"; do
  [ -e "$input" ] || { echo "no such jar or class folder: $input" >&2; exit 1; }
done

token=sample-token
rm -rf target/sample-uploads
java stubs/mapping-server/MappingUploadServer.java 0 "$token" target/sample-uploads > "$work/server.log" 2>&1 &
server=$!
for _ in $(seq 1 300); do
  grep -q "listening on port" "$work/server.log" && break
  kill -0 "$server" 2>/dev/null || { cat "$work/server.log" >&2; exit 1; }
  sleep 0.2
done
port=$(sed -n 's/.*listening on port \([0-9]*\).*/\1/p' "$work/server.log")
[ -n "$port" ] || { echo "the mapping server did not start" >&2; exit 1; }
echo "== mapping server on port $port"

# The build runs in a copy, so that its outputs (build/, instrumented/) stay out of examples/.
rm -rf target/sample-app
cp -r examples/sample-app target/sample-app
gradle_api=target/gradle-home/lib/gradle-api-8.10.2.jar
classpath="$gradle_api:target/classes:target/test-classes:$(tr ':' '\n' < "$work/classpath.txt" | grep -v '/gradle-api-8.10.2.jar$' | paste -sd:)"
java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
  -Dbelmetor.appToken="$token" -Dbelmetor.uploadUrl="http://localhost:$port/api/web/public/mappings" \
  -cp "$classpath" sample.SampleRunnerKt target/sample-app "${inputs[@]}"

echo "== mapping server"
tail -n +2 "$work/server.log"
grep -q "upload accepted" "$work/server.log"
