#!/usr/bin/env bash
# Developer aid: compiles the Kotlin sources again and again (no kapt) into target-check/, and writes
# each round's errors to /tmp/xtv-check/errors.txt (one line each: file:line:col message).
cd "$(dirname "$0")/.." || exit 1
mkdir -p /tmp/xtv-check
while [ ! -f /tmp/xtv-check/stop ]; do
  start=$(date +%H:%M:%S)
  mvn -B -o -q -Dxtv.build.dir="$PWD/target-check" initialize org.jetbrains.kotlin:kotlin-maven-plugin:2.2.21:compile@compile > /tmp/xtv-check/log.txt 2>&1
  grep -E "^\[ERROR\] .*\.kt:" /tmp/xtv-check/log.txt | sed -E 's#^\[ERROR\] (file://)?.*/staged-src/#src/main/java/#; s#^\[ERROR\] (file://)?.*/stubs/#stubs/#' | sort -u > /tmp/xtv-check/errors.new
  { echo "# round started $start, finished $(date +%H:%M:%S); $(wc -l < /tmp/xtv-check/errors.new) errors"; cat /tmp/xtv-check/errors.new; } > /tmp/xtv-check/errors.tmp
  mv /tmp/xtv-check/errors.tmp /tmp/xtv-check/errors.txt
done
