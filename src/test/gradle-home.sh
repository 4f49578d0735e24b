#!/usr/bin/env bash
# Lays out a Gradle home for ProjectBuilder: HOME/lib holds a copy of the Gradle API jar, an empty
# plugins folder, and a link to that copy for each module and runtime jar its manifests name.
set -eu
api_jar=$1
lib=$2/lib
jar_name=$(basename "$api_jar")
mkdir -p "$lib/plugins"
[ -f "$lib/$jar_name" ] || cp "$api_jar" "$lib/$jar_name"
cd "$lib"
version=${jar_name#gradle-api-}
version=${version%.jar}
for manifest in $(unzip -Z1 "$jar_name" '*-classpath.properties'); do
  ln -sf "$jar_name" "${manifest%-classpath.properties}-$version.jar"
  for runtime_jar in $(unzip -p "$jar_name" "$manifest" | sed -n 's/^runtime=//p' | tr ',' ' '); do
    ln -sf "$jar_name" "$runtime_jar"
  done
done
