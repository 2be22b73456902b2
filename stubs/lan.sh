#!/usr/bin/env bash
# Stand-in for the LAN the nodes run on: the network namespace "cfl" with a veth named eth0
# at 10.77.0.1/24 and lo up. Needs root; does nothing where the namespace is already set up.
# Run nodes and helpers inside it with: ip netns exec cfl ...
set -e
ip netns list | grep -qw cfl || ip netns add cfl
if ! ip -n cfl link show eth0 >/dev/null 2>&1; then
    ip -n cfl link add eth0 type veth peer name eth0-peer
    ip -n cfl addr add 10.77.0.1/24 dev eth0
fi
ip -n cfl link set lo up
ip -n cfl link set eth0-peer up
ip -n cfl link set eth0 up
