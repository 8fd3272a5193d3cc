#!/usr/bin/env bash
# SSH host stand-in for tests and tries.
#
# Runs ONE sshd of its own (own config, own host keys, own pid and log files,
# kept in $SSHD_DIR) that listens on several loopback addresses; each address
# plays one "host" for the cluster manager. It never touches the system's own
# sshd config or service, and never uses systemctl.
#
# It also makes sure the admin login exists: a password account that is an
# alias of root (uid 0, gid 0, home /root), so the manager's commands
# (useradd, mkdir under /opt, chmod, ...) run with root rights, as on a real
# host's admin login.
#
# Run as root. Idempotent: a second run with the same settings leaves the
# running sshd alone; with changed settings it reloads it (SIGHUP).
#
# Environment (defaults in brackets):
#   SSHD_DIR        state folder               [/tmp/velvedex-sshd]
#   SSH_PORT        port on every address      [2222]
#   SSH_ADMIN_USER  admin login                [vdadmin]
#   SSH_ADMIN_PASS  admin password             [Vdadmin#2026]
#
# Prints one line at the end: the addresses, the port and the admin login.
set -euo pipefail

SSHD_DIR="${SSHD_DIR:-/tmp/velvedex-sshd}"
SSH_PORT="${SSH_PORT:-2222}"
SSH_ADMIN_USER="${SSH_ADMIN_USER:-vdadmin}"
SSH_ADMIN_PASS="${SSH_ADMIN_PASS:-Vdadmin#2026}"
ADDRESSES=(127.0.0.1 127.0.0.2 127.0.0.3)
SSHD_BIN=/usr/sbin/sshd
WAIT_SECONDS=15

die() { echo "ssh-hosts: ERROR: $*" >&2; exit 1; }
note() { echo "ssh-hosts: $*" >&2; }

[[ $(id -u) -eq 0 ]] || die "must run as root"
[[ $SSH_PORT =~ ^[0-9]+$ ]] && (( SSH_PORT > 0 && SSH_PORT < 65536 )) \
    || die "SSH_PORT must be a port number, got '$SSH_PORT'"

# --- 1. openssh-server --------------------------------------------------------
install_openssh_server() {
    export DEBIAN_FRONTEND=noninteractive
    # Keep the package's maintainer scripts from starting the system's own
    # sshd: use a policy-rc.d that denies service starts, unless one exists.
    local own_policy=""
    if [[ ! -e /usr/sbin/policy-rc.d ]]; then
        printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d
        chmod 755 /usr/sbin/policy-rc.d
        own_policy=/usr/sbin/policy-rc.d
    fi
    local apt=(apt-get install -y -q --no-install-recommends openssh-server)
    local rc=0
    if ! "${apt[@]}"; then
        note "apt-get install failed; running apt-get update and trying again"
        apt-get update -q && "${apt[@]}" || rc=$?
    fi
    [[ -n $own_policy ]] && rm -f "$own_policy"
    return "$rc"
}

if [[ ! -x $SSHD_BIN ]]; then
    note "$SSHD_BIN missing; installing openssh-server"
    install_openssh_server || die "could not install openssh-server"
    [[ -x $SSHD_BIN ]] || die "$SSHD_BIN still missing after installing openssh-server"
fi
command -v ssh-keygen >/dev/null || die "ssh-keygen missing (package openssh-client)"

# --- 2. state folder and host keys --------------------------------------------
mkdir -p "$SSHD_DIR"
SSHD_DIR="$(cd "$SSHD_DIR" && pwd -P)"   # absolute: sshd re-execs itself
chmod 700 "$SSHD_DIR"
CONFIG="$SSHD_DIR/sshd_config"
PIDFILE="$SSHD_DIR/sshd.pid"
LOGFILE="$SSHD_DIR/sshd.log"

for type in ed25519 ecdsa; do
    key="$SSHD_DIR/ssh_host_${type}_key"
    if [[ ! -s $key || ! -s $key.pub ]]; then
        rm -f "$key" "$key.pub"
        ssh-keygen -q -t "$type" -N '' -C "velvedex-sshd-$type" -f "$key" \
            || die "ssh-keygen -t $type failed"
    fi
    chmod 600 "$key"
done

# --- 3. admin account (alias of root) -------------------------------------------
if ! getent passwd "$SSH_ADMIN_USER" >/dev/null; then
    useradd -o -u 0 -g 0 -M -d /root -s /bin/bash "$SSH_ADMIN_USER" \
        || die "could not create admin account $SSH_ADMIN_USER"
    note "created admin account $SSH_ADMIN_USER (uid 0 alias of root)"
elif [[ $(id -u "$SSH_ADMIN_USER") -ne 0 ]]; then
    note "warning: $SSH_ADMIN_USER exists with uid $(id -u "$SSH_ADMIN_USER"), not 0: its commands will not run as root"
fi
# Always (re)set the password so a changed SSH_ADMIN_PASS takes effect.
printf '%s:%s\n' "$SSH_ADMIN_USER" "$SSH_ADMIN_PASS" | chpasswd \
    || die "chpasswd for $SSH_ADMIN_USER failed"

# --- 4. sshd_config ---------------------------------------------------------------
new_config="$(
    echo "# Written by stubs/ssh-hosts.sh: SSH host stand-in for tests/tries."
    echo "# Each ListenAddress plays one host. Do not edit: rewritten on every run."
    echo "Port $SSH_PORT"
    for a in "${ADDRESSES[@]}"; do echo "ListenAddress $a"; done
    echo "AddressFamily inet"
    for type in ed25519 ecdsa; do echo "HostKey $SSHD_DIR/ssh_host_${type}_key"; done
    echo "PidFile $PIDFILE"
    cat <<'EOF'
PasswordAuthentication yes
PubkeyAuthentication yes
KbdInteractiveAuthentication no
PermitEmptyPasswords no
PermitRootLogin yes
UsePAM no
StrictModes no
UseDNS no
MaxSessions 50
MaxStartups 100
MaxAuthTries 10
LoginGraceTime 60
LogLevel INFO
PrintMotd no
PrintLastLog no
X11Forwarding no
AcceptEnv LANG LC_*
Subsystem sftp internal-sftp
EOF
)"
config_changed=no
if [[ ! -f $CONFIG ]] || [[ "$(cat "$CONFIG")" != "$new_config" ]]; then
    printf '%s\n' "$new_config" > "$CONFIG.new"
    chmod 600 "$CONFIG.new"
    config_changed=yes
fi

# --- 5. validate and start ----------------------------------------------------------
mkdir -p /run/sshd
chmod 755 /run/sshd

check_file="$CONFIG"; [[ $config_changed == yes ]] && check_file="$CONFIG.new"
if ! out="$("$SSHD_BIN" -t -f "$check_file" 2>&1)"; then
    rm -f "$CONFIG.new"
    die "sshd rejects its config ($check_file): $out"
fi
[[ $config_changed == yes ]] && mv -f "$CONFIG.new" "$CONFIG"

# The live sshd of this folder, if any: the pid file names a running sshd
# that was started with this config.
live_pid() {
    local pid
    [[ -s $PIDFILE ]] || return 1
    pid="$(tr -dc '0-9' < "$PIDFILE")"
    [[ -n $pid ]] && kill -0 "$pid" 2>/dev/null || return 1
    tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -qF -- "-f $CONFIG" || return 1
    echo "$pid"
}

# Accepts TCP on address:port and greets with an SSH banner.
port_open() {  # address port
    timeout 3 bash -c 'exec 3<>"/dev/tcp/$1/$2" && IFS= read -r -t 2 line <&3 && [[ $line == SSH-* ]]' \
        _ "$1" "$2" 2>/dev/null
}

touch "$LOGFILE"
log_offset=$(stat -c %s "$LOGFILE")
if pid="$(live_pid)"; then
    if [[ $config_changed == yes ]]; then
        note "config changed; reloading sshd (pid $pid)"
        kill -HUP "$pid"
        started=reloaded
        sleep 1
    fi
else
    rm -f "$PIDFILE"
    "$SSHD_BIN" -f "$CONFIG" -E "$LOGFILE" </dev/null >>"$LOGFILE" 2>&1 \
        || die "sshd failed to start; see $LOGFILE:"$'\n'"$(tail -n 20 "$LOGFILE")"
    for _ in $(seq 1 $((WAIT_SECONDS * 10))); do
        [[ -s $PIDFILE ]] && break
        sleep 0.1
    done
    pid="$(live_pid)" || die "sshd did not stay up; see $LOGFILE:"$'\n'"$(tail -n 20 "$LOGFILE")"
    started=yes
    note "started sshd (pid $pid), log $LOGFILE"
fi

# On failure, stop an sshd that this run started, so a rerun starts clean.
started_pid=""
[[ ${started:-no} == yes ]] && started_pid=$pid
fail_running() {
    [[ -n $started_pid ]] && kill "$started_pid" 2>/dev/null && rm -f "$PIDFILE"
    die "$1; see $LOGFILE:"$'\n'"$(tail -c +"$((log_offset + 1))" "$LOGFILE" | tail -n 20)"
}

# A bind failure on one address (e.g. the port taken there by another program)
# does not stop sshd, but then that "host" is not ours.
[[ ${started:-no} != no ]] && sleep 0.2
if tail -c +"$((log_offset + 1))" "$LOGFILE" | grep -qE 'Bind to port .* failed|Cannot bind'; then
    fail_running "sshd could not bind every address on port $SSH_PORT (taken by another program?)"
fi

for a in "${ADDRESSES[@]}"; do
    ok=no
    for _ in $(seq 1 $((WAIT_SECONDS * 5))); do
        if port_open "$a" "$SSH_PORT"; then ok=yes; break; fi
        sleep 0.2
    done
    [[ $ok == yes ]] || fail_running "no SSH server accepts TCP on $a:$SSH_PORT after ${WAIT_SECONDS}s"
done

# --- 6. summary ---------------------------------------------------------------------
echo "ssh hosts: ${ADDRESSES[*]} port $SSH_PORT admin $SSH_ADMIN_USER/$SSH_ADMIN_PASS (sshd pid $pid, dir $SSHD_DIR)"
