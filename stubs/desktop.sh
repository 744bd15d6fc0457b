#!/usr/bin/env bash
# Stand-in desktop host for this machine. Runs COMMAND with: an X display (Xvfb, only when no
# DISPLAY is set), a real X system tray (trayer), a stand-in browser / file explorer for
# Desktop.browse (browser.sh, found through GIO in a D-Bus session), and the stand-in file-cloud
# server (FileCloud.java on port 8765, counting target/cloud). Ends only what it started.
# Usage: stubs/desktop.sh COMMAND...
set -u
stubs=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$stubs")
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT

if [ -z "${DISPLAY:-}" ]; then
    displayfile=$(mktemp)
    Xvfb -displayfd 3 -screen 0 1024x768x24 -nolisten tcp 3>"$displayfile" 2>/dev/null &
    pids+=($!)
    until [ -s "$displayfile" ]; do sleep 0.1; done
    export DISPLAY=":$(cat "$displayfile")"
    rm -f "$displayfile"
fi

trayer --edge top --align right --widthtype request --height 24 &
pids+=($!)
sleep 1

mkdir -p "$root/target/cloud"
java "$stubs/FileCloud.java" 8765 "$root/target/cloud" &
pids+=($!)
until (exec 3<>/dev/tcp/localhost/8765) 2>/dev/null; do sleep 0.2; done

export XDG_DATA_HOME="$stubs" XDG_CONFIG_HOME="$stubs" GVFS_MOUNTABLE_DIR="$stubs"
export PATH="$stubs:$PATH" BROWSE_LOG="${BROWSE_LOG:-$root/target/browsed.txt}"
dbus-run-session -- "$@"
