#!/usr/bin/env bash
# Starts what the tests and tries need on this machine, as root: MariaDB (Debian's mariadb-server,
# installed when missing) with the program's database, the SSH host stand-in and the download-site
# stand-in. Idempotent.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (setsid nohup mariadbd-safe --user=mysql >/tmp/velvedex-mariadb.log 2>&1 < /dev/null &)
    for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS velvedex CHARACTER SET utf8mb4;
    CREATE USER IF NOT EXISTS 'velvedex'@'localhost' IDENTIFIED BY 'velvedex';
    GRANT ALL ON velvedex.* TO 'velvedex'@'localhost';"
echo "mariadb: localhost:3306/velvedex"

bash "$here/ssh-hosts.sh"
bash "$here/download-site.sh"
