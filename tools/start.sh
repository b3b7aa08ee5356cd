#!/usr/bin/env bash
# Builds the project and starts the app under Robolectric (App, then MainActivity), with the
# replacement servers of stubs/ on 127.0.0.1; Dart's calls are read from standard input (README).
# Usage: tools/start.sh [seed.json] < calls.txt      (BUILD_DIR=... picks the output folder)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
build=${BUILD_DIR:-$root/target}
seed=()
[ $# -gt 0 ] && seed=("$(realpath "$1")")
cd "$root"
mvn -B -q -Dbuild.dir="$build" test-compile </dev/null >&2
mvn -B -q -Dbuild.dir="$build" dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile="$build/start-classpath.txt" </dev/null >&2
cp=$(cat "$build/start-classpath.txt")
# the local Maven repository, where Robolectric finds android-all (as surefire's argLine says)
repo=$(tr ':' '\n' <<<"$cp" | grep '/org/robolectric/android-all/' | sed -n '1s#/org/robolectric/android-all/.*##p')
exec java -Drobolectric.logging=stderr -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$repo" \
  -cp "$build/test-classes:$build/classes:$cp" tallalix.app.start.Start "${seed[@]}"
