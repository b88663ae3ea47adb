#!/usr/bin/env bash
# Starts what the tests and the example need on this machine: the stand-ins in stubs/ (device
# platform + EasyDarwin on 18080, SeaweedFS on 19333, OSS on 19000) and a real RabbitMQ with its
# management plugin (installed from Debian's packages when missing), with the virtual host "nbms"
# and the user nbms/nbms on it. Logs go to stubs/logs/.
set -e
cd "$(dirname "$0")"
mkdir -p logs

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
start() { # port, script args...
    local port=$1; shift
    port_open "$port" || (nohup python3 "$@" > "logs/$1.log" 2>&1 &)
}
start 18080 platform.py --port 18080 --secret hiktool-secret
start 19333 seaweed.py --port 19333 --data /tmp/nbms-seaweed
start 19000 oss.py --port 19000 --bucket nbms --key ossKey --data /tmp/nbms-oss

if ! command -v rabbitmq-server > /dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rabbitmq-server > logs/apt.log
fi
if ! rabbitmqctl status > /dev/null 2>&1; then
    rabbitmq-plugins enable --offline rabbitmq_management > /dev/null
    (rabbitmq-server > logs/rabbitmq.log 2>&1 &)
fi
for i in $(seq 1 60); do rabbitmqctl await_startup --timeout 120 > /dev/null 2>&1 && break; sleep 2; done
port_open 15672 || rabbitmq-plugins enable rabbitmq_management > /dev/null
rabbitmqctl add_vhost nbms > /dev/null 2>&1 || true
rabbitmqctl add_user nbms nbms > /dev/null 2>&1 || true
rabbitmqctl set_user_tags nbms administrator > /dev/null
rabbitmqctl set_permissions -p nbms nbms '.*' '.*' '.*' > /dev/null

for port in 18080 19333 19000 5672 15672; do
    for i in $(seq 1 60); do port_open $port && break; sleep 1; done
    port_open $port || { echo "nothing answers on port $port" >&2; exit 1; }
done
echo "stand-ins and RabbitMQ are up"
