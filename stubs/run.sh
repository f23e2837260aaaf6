#!/bin/sh
# Builds the stand-ins for the outside servers (stubs/target/platform-stub.jar) and runs them in
# one process on loopback; flags are passed on (see README.md). Ready when it prints
# "platform stand-in ready".
set -e
dir=$(cd "$(dirname "$0")" && pwd)
mvn -q -f "$dir/pom.xml" package
exec java -jar "$dir/target/platform-stub.jar" "$@"
