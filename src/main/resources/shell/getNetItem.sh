#!/bin/bash
# 输出各网卡一秒内的收发速率, 每行 "N kb/s"
read_dev() { awk -F '[: ]+' 'NR > 2 { sub(/^ +/, ""); print $1, $2 + $10 }' /proc/net/dev | sed 's/^ *//'; }
before=$(read_dev)
sleep 1
after=$(read_dev)
join <(echo "$before" | sort) <(echo "$after" | sort) | awk '{ printf "%.2f kb/s\n", ($3 - $2) / 1024 }'
