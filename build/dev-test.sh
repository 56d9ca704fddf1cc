#!/usr/bin/env bash
# Developer aid: builds into a build folder of one's own and runs chosen tests.
#   XTV_DIR=target-a build/dev-test.sh main  'SignInTest'    # kapt + compile main and tests, then run
#   XTV_DIR=target-a build/dev-test.sh test  'SignInTest'    # recompile the tests only, then run
# Main builds take a lock (at most two at once), since each needs several GB of memory.
set -uo pipefail
cd "$(dirname "$0")/.." || exit 1
dir="$PWD/${XTV_DIR:?set XTV_DIR, e.g. target-a}"
mode=$1; tests=${2:-}
if [ "$mode" = main ] || [ ! -d "$dir/classes/com/dortanor" ]; then
  exec 9>/tmp/xtv-mvn-1.lock
  if ! flock -n 9; then exec 9>/tmp/xtv-mvn-2.lock; flock 9; fi
  mvn -B -o -q -Dxtv.build.dir="$dir" test-compile || exit 1
  flock -u 9
else
  mvn -B -o -q -Dxtv.build.dir="$dir" build-helper:add-test-source@add-test-sources \
    org.jetbrains.kotlin:kotlin-maven-plugin:2.2.21:test-compile@test-compile || exit 1
fi
[ -n "$tests" ] && mvn -B -o -Dxtv.build.dir="$dir" surefire:test -Dtest="$tests" -Dxtv.keys="${XTV_KEYS:-}" 2>&1 | grep -vE "^\[INFO\] (Download|---|$)" 
