#!/usr/bin/env bash
# Starts the local weather server and the program (MainActivity inside YoWindowApplication under
# Robolectric), lets it run for the given seconds (20 by default) and prints what it shows.
cd "$(dirname "$0")"
# kotlinc over the whole tree wants a full JIT and a large heap, as in .ci/run
export MAVEN_OPTS="-Xmx6g -Xss4m"
exec mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds="${1:-20}"
