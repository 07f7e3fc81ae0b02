#!/usr/bin/env bash
# Starts MariaDB on this machine if it isn't running, and loads the PasserDB schema.
set -e
cd "$(dirname "$0")"
if ! mysqladmin ping >/dev/null 2>&1; then
    service mariadb start >/dev/null || (mysqld_safe >/dev/null 2>&1 &)
    for i in $(seq 1 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql < src/main/sql/passerdb.sql
