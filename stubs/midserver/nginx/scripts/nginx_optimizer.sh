#!/bin/sh
# Raises the open-file limit nginx may use, where the system allows it.
ulimit -n 65535 2>/dev/null || true
exit 0
