#!/bin/bash
# 输出主机系统信息, 每行 key=value; 磁盘各列以 & 连接, 第一项为 df 的表头
distro=$( (. /etc/os-release 2>/dev/null && echo "$PRETTY_NAME") || uname -s)
echo "distro=$distro"
echo "cpu_num=$(nproc)"
read -r _ u1 n1 s1 i1 w1 q1 sq1 st1 _ < /proc/stat
sleep 0.5
read -r _ u2 n2 s2 i2 w2 q2 sq2 st2 _ < /proc/stat
busy=$(( (u2+n2+s2+q2+sq2+st2) - (u1+n1+s1+q1+sq1+st1) ))
idle=$(( (i2+w2) - (i1+w1) ))
echo "cpu_user=$(awk -v b=$busy -v i=$idle 'BEGIN { t = b + i; printf "%.2f", (t > 0 ? b * 100 / t : 0) }')"
total=$(awk '/^MemTotal:/ {print $2}' /proc/meminfo)
avail=$(awk '/^MemAvailable:/ {print $2}' /proc/meminfo)
echo "mem_total=$total"
echo "mem_sys_used=$((total - avail))"
df -k -P -x tmpfs -x devtmpfs 2>/dev/null | awk '
    NR == 1 { n = "Filesystem"; m = "Mounted on"; t = "1K-blocks"; u = "Used"; p = "Use%"; next }
    { n = n "&" $1; m = m "&" $6; t = t "&" $2; u = u "&" $3; p = p "&" $5 }
    END { print "disk_name=" n; print "disk_mount=" m; print "disk_total=" t; print "disk_used=" u; print "disk_percent=" p }'
echo "java_version=$(java -version 2>&1 | head -n 1 | awk -F '"' '{print $2}')"
echo "python_version=$(python3 --version 2>&1 | awk '{print $2}')"
echo "sshpass_version=$(sshpass -V 2>/dev/null | head -n 1 | awk '{print $2}')"
