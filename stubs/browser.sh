#!/bin/sh
# Stand-in web browser and file explorer for Desktop.browse: GIO hands it each URI (see
# applications/browser.desktop and mimeapps.list), and it appends them, one a line, to $BROWSE_LOG.
for uri in "$@"; do
    echo "$uri" >> "${BROWSE_LOG:-browsed.txt}"
done
