#!/usr/bin/env bash
# The test command: starts the stand-ins and RabbitMQ (stubs/start.sh), then builds every module
# and runs the tests.
set -e
cd "$(dirname "$0")"
bash stubs/start.sh
mvn -B verify
