#!/usr/bin/env bash
# Starts the chat server (prosody, c2s on 127.0.0.1:5222) for runs and tests. Usage: stubs/prosody/start.sh <out dir>
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "${1:-target/stubs}"
out=$(cd "${1:-target/stubs}" && pwd)
"$here/../certs.sh" "$out"
"$here/stop.sh" "$out"
rm -rf "$out/prosody/data"; mkdir -p "$out/prosody/data"
sed "s#@OUT@#$out#g" "$here/prosody.cfg.lua" > "$out/prosody/prosody.cfg.lua"
chown -R prosody:prosody "$out/prosody"
runuser -u prosody -- prosody -F --config "$out/prosody/prosody.cfg.lua" >"$out/prosody/console.log" 2>&1 &
echo $! > "$out/prosody/run.pid"
for i in $(seq 100); do
	(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
	sleep 0.1
done
echo "prosody did not start, see $out/prosody/" >&2
exit 1
