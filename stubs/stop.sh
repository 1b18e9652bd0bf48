#!/bin/bash
# Stops the node servers that start.sh started (parse-server and the licence-server
# stand-in). PostgreSQL is left running.
cd "$(dirname "$0")"
for name in parse-server licence-server; do
    if [ -f "run/$name.pid" ]; then
        kill "$(cat "run/$name.pid")" 2>/dev/null
        rm -f "run/$name.pid"
    fi
done
exit 0
