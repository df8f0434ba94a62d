#!/bin/sh
# Stand-in for the desktop's file opener (the XDG default application that java.awt.Desktop calls), which
# this machine lacks: it records each path it is asked to open, one a line, in the file named first.
log=$1
shift
for path in "$@"; do
    echo "$path" >> "$log"
done
