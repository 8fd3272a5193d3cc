#!/usr/bin/env bash
# SSH host stand-in for tests and tries: one sshd of its own (config, host keys, pid and log in
# /tmp/velvedex-sshd; the system's sshd is left alone) on 127.0.0.1, 127.0.0.2 and 127.0.0.3,
# port 2222. Each address plays one host. The admin login is an alias of root (uid 0), so the
# manager's commands (useradd, mkdir under /opt, chmod, ...) run with root rights, as on a real
# host's admin login. Run as root. Safe to run again: a running sshd of this folder stays.
set -euo pipefail

DIR=/tmp/velvedex-sshd
PORT=2222
ADMIN=vdadmin
ADMIN_PASS='Vdadmin#2026'
ADDRESSES="127.0.0.1 127.0.0.2 127.0.0.3"

if [[ ! -x /usr/sbin/sshd ]]; then
    # a policy-rc.d that denies service starts keeps the package from starting the system's sshd
    own_policy=""
    if [[ ! -e /usr/sbin/policy-rc.d ]]; then
        printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d && chmod 755 /usr/sbin/policy-rc.d
        own_policy=/usr/sbin/policy-rc.d
    fi
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends openssh-server >/dev/null
    [[ -z $own_policy ]] || rm -f "$own_policy"
fi

mkdir -p "$DIR" /run/sshd
chmod 700 "$DIR"
for type in ed25519 ecdsa; do
    [[ -s $DIR/ssh_host_${type}_key ]] || ssh-keygen -q -t "$type" -N '' -f "$DIR/ssh_host_${type}_key"
done

getent passwd "$ADMIN" >/dev/null || useradd -o -u 0 -g 0 -M -d /root -s /bin/bash "$ADMIN"
echo "$ADMIN:$ADMIN_PASS" | chpasswd

{
    echo "Port $PORT"
    for a in $ADDRESSES; do echo "ListenAddress $a"; done
    for type in ed25519 ecdsa; do echo "HostKey $DIR/ssh_host_${type}_key"; done
    echo "PidFile $DIR/sshd.pid"
    cat <<'EOF'
PasswordAuthentication yes
PermitRootLogin yes
UsePAM no
StrictModes no
UseDNS no
MaxSessions 50
MaxStartups 100
Subsystem sftp internal-sftp
EOF
} > "$DIR/sshd_config"

if ! { [[ -s $DIR/sshd.pid ]] && kill -0 "$(cat "$DIR/sshd.pid")" 2>/dev/null; }; then
    /usr/sbin/sshd -f "$DIR/sshd_config" -E "$DIR/sshd.log"
fi
for a in $ADDRESSES; do
    for _ in $(seq 50); do
        timeout 1 bash -c "exec 3<>/dev/tcp/$a/$PORT" 2>/dev/null && continue 2
        sleep 0.2
    done
    echo "ssh-hosts: no sshd on $a:$PORT (see $DIR/sshd.log)" >&2
    exit 1
done
echo "ssh hosts: $ADDRESSES port $PORT admin $ADMIN/$ADMIN_PASS (dir $DIR)"
