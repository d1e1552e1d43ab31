#!/usr/bin/env bash
# Stops the chat server started by stubs/prosody/start.sh <out dir> and waits until it has ended.
out=${1:-target/stubs}/prosody
[ -f "$out/prosody.pid" ] && kill "$(cat "$out/prosody.pid")" 2>/dev/null
if [ -f "$out/run.pid" ]; then
	pid=$(cat "$out/run.pid")
	for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
	kill "$pid" 2>/dev/null
fi
rm -f "$out/prosody.pid" "$out/run.pid"
exit 0
