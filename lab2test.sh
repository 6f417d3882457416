#!/bin/sh
# Starts lab2test from the jar that `mvn package` builds; its exit status is the program's.
exec java -jar "$(dirname "$0")/target/lab2test.jar" "$@"
