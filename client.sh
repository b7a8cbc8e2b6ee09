#!/bin/sh
# Starts the MIDlet in MicroEmulator: ./client.sh NAME [HOST:PORT] [--headless]
# NAME is the player name; HOST:PORT the game server (default localhost:9999).
set -e
cd "$(dirname "$0")"
name=${1:?usage: ./client.sh NAME [HOST:PORT] [--headless]}
server=${2:-localhost:9999}
[ -f target/cp.txt ] && [ -d target/classes ] || mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
jad=target/$name.jad
printf 'MIDlet-Name: match\nMIDlet-Vendor: game\nMIDlet-Version: 1.0\nMIDlet-1: match,,main.Main\nGame-Server: %s\nPlayer-Name: %s\n' "$server" "$name" > "$jad"
app=org.microemu.app.Main
[ "$3" = "--headless" ] && app="-Djava.awt.headless=true org.microemu.app.Headless"
exec java -cp "target/classes:$(cat target/cp.txt)" $app --appclassloader system --propertiesjad "$jad" main.Main
