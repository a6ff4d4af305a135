#!/usr/bin/env bash
# Starts the XMPP server (prosody with build/prosody/prosody.cfg.lua) unless it already runs, and
# makes an account for each user of the XSI data file, with the same password.
set -euo pipefail
cd "$(dirname "$0")/.."
cfg=$PWD/build/prosody/prosody.cfg.lua
mkdir -p /tmp/prosody-androidtablet/data
if ! prosodyctl --config "$cfg" status > /dev/null 2>&1; then
  prosodyctl --config "$cfg" start
fi
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2> /dev/null && break
  sleep 0.2
done
python3 -c 'import json, sys; [print(u, d["password"]) for u, d in json.load(open(sys.argv[1]))["users"].items()]' \
    stubs/com/belrito/android/xsilibrary/xsi-server.json | while read -r user password; do
  prosodyctl --config "$cfg" register "$user" localhost "$password"
done
