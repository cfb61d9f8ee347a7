#!/bin/sh
# An HTTP service on localhost port $1, serving this folder.
exec python3 -m http.server "$1" --bind 127.0.0.1 --directory "$(dirname "$0")"
