#!/usr/bin/env bash
# Starts the app in its host, Robolectric, and prints what it shows (see README).
# usage: tools/start.sh [Activity] [key=value ...]
set -euo pipefail
cd "$(dirname "$0")/.."
activity=${1:-MainActivity}
shift || true
extras=$(IFS=';'; echo "$*")
exec mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dactivity="$activity" -Dextras="$extras" ${SHOT:+-Dshot="$SHOT"} ${YOUTUBE_BASE:+-Dretreatalarm.youtube.baseUrl="$YOUTUBE_BASE"}
