#!/usr/bin/env python3
"""Stand-in for a Consul agent, for running this library here: no Consul agent can be had.

It keeps service registrations in memory (a restart loses them, as a restarted agent does), runs
their HTTP and TTL checks, and answers only the HTTP API calls that spring-cloud-consul 2.2 and
WarRetryConnectConsul make. Usage: python3 stubs/consul_stub.py [port]   (default 8500, 127.0.0.1)
"""
import json
import sys
import threading
import time
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOST = "127.0.0.1"
UNITS = {"ns": 1e-9, "us": 1e-6, "ms": 1e-3, "s": 1, "m": 60, "h": 3600}

lock = threading.Lock()
services = {}  # service id -> {"service": registered JSON, "check": check state or None}
index = [1]  # X-Consul-Index, raised on every change of the registry or of a check's status


def seconds(text, default):
    """A Consul duration such as '10s' or '1m' in seconds."""
    if not text:
        return default
    for unit in sorted(UNITS, key=len, reverse=True):
        if text.endswith(unit):
            return float(text[:-len(unit)]) * UNITS[unit]
    return float(text)


def set_status(check, status, output):
    with lock:
        if check["Status"] != status:
            index[0] += 1
        check["Status"], check["Output"] = status, output


def run_http_check(check):
    try:
        request = urllib.request.Request(check["HTTP"], method=check.get("Method") or "GET")
        with urllib.request.urlopen(request, timeout=check["timeout"]) as response:
            set_status(check, "passing", "HTTP %d" % response.status)
    except Exception as e:  # a non-2xx status raises HTTPError too
        set_status(check, "critical", str(e))


def run_checks():
    """Starts each HTTP check when it is due, and turns TTL checks critical when their TTL is out."""
    while True:
        now = time.monotonic()
        with lock:
            checks = [entry["check"] for entry in services.values() if entry["check"]]
        for check in checks:
            if "HTTP" in check and now >= check["next"]:
                check["next"] = now + check["interval"]
                threading.Thread(target=run_http_check, args=(check,), daemon=True).start()
            elif "TTL" in check and check["expires"] and now > check["expires"]:
                check["expires"] = None
                set_status(check, "critical", "TTL expired")
        time.sleep(0.2)


def register(body):
    check = None
    spec = body.get("Check") or {}
    if spec.get("HTTP") or spec.get("TTL"):
        check = {"CheckID": "service:" + body["ID"], "Status": "critical", "Output": "", "next": 0}
        if spec.get("HTTP"):
            check.update(HTTP=spec["HTTP"], Method=spec.get("Method"), interval=seconds(spec.get("Interval"), 10),
                         timeout=seconds(spec.get("Timeout"), 10))
        else:
            check.update(TTL=seconds(spec["TTL"], 30), expires=None)
    with lock:
        services[body["ID"]] = {"service": body, "check": check}
        index[0] += 1
    print("registered %s (%s) at %s:%s" % (body["ID"], body.get("Name"), body.get("Address"), body.get("Port")), flush=True)


def health_entry(entry):
    service, check = entry["service"], entry["check"]
    checks = []
    if check:
        checks.append({"Node": "consul-stub", "CheckID": check["CheckID"], "Name": "Service '%s' check" % service["Name"],
                       "Status": check["Status"], "Notes": "", "Output": check["Output"], "ServiceID": service["ID"],
                       "ServiceName": service["Name"], "ServiceTags": service.get("Tags") or []})
    return {"Node": {"ID": "", "Node": "consul-stub", "Address": HOST, "Datacenter": "dc1", "TaggedAddresses": {},
                     "Meta": {}},
            "Service": {"ID": service["ID"], "Service": service["Name"], "Tags": service.get("Tags") or [],
                        "Address": service.get("Address") or "", "Meta": service.get("Meta") or {},
                        "Port": service.get("Port") or 0, "EnableTagOverride": bool(service.get("EnableTagOverride"))},
            "Checks": checks}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, value=None):
        body = b"" if value is None else (value if isinstance(value, bytes) else json.dumps(value).encode())
        self.send_response(code)
        self.send_header("Content-Type", "application/json" if value is not None and code == 200 else "text/plain")
        self.send_header("Content-Length", str(len(body)))
        with lock:
            self.send_header("X-Consul-Index", str(index[0]))
        self.send_header("X-Consul-KnownLeader", "true")
        self.send_header("X-Consul-LastContact", "0")
        self.end_headers()
        self.wfile.write(body)

    def do_PUT(self):
        path = urlsplit(self.path).path
        data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if path == "/v1/agent/service/register":
            register(json.loads(data))
            return self.reply(200)
        if path.startswith("/v1/agent/service/deregister/"):
            service_id = path[len("/v1/agent/service/deregister/"):]
            with lock:
                found = services.pop(service_id, None)
                if found:
                    index[0] += 1
            if not found:
                return self.reply(404, b"Unknown service ID " + service_id.encode())
            print("deregistered %s" % service_id, flush=True)
            return self.reply(200)
        if path.startswith("/v1/agent/check/pass/"):
            check_id = path[len("/v1/agent/check/pass/"):]
            with lock:  # a service's check is "service:{id}"
                check = (services.get(check_id[len("service:"):]) or {}).get("check")
            if not check_id.startswith("service:") or not check or "TTL" not in check:
                return self.reply(404, b"Unknown check ID " + check_id.encode())
            check["expires"] = time.monotonic() + check["TTL"]
            set_status(check, "passing", "TTL passed")
            return self.reply(200)
        self.reply(404, b"not supported by the stand-in")

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query, keep_blank_values=True)
        if url.path.startswith("/v1/health/service/"):
            name = url.path[len("/v1/health/service/"):]
            passing = "passing" in query and query["passing"][0] not in ("false", "0")
            tags = query.get("tag", [])
            with lock:
                found = [health_entry(e) for e in services.values() if e["service"]["Name"] == name
                         and all(t in (e["service"].get("Tags") or []) for t in tags)]
            if passing:
                found = [f for f in found if all(c["Status"] == "passing" for c in f["Checks"])]
            return self.reply(200, found)
        if url.path == "/v1/catalog/services":
            with lock:
                names = {}
                for e in services.values():
                    names.setdefault(e["service"]["Name"], set()).update(e["service"].get("Tags") or [])
            return self.reply(200, {name: sorted(tags) for name, tags in names.items()})
        if url.path == "/v1/status/leader":
            return self.reply(200, "%s:%d" % (HOST, self.server.server_address[1]))
        self.reply(404, b"not supported by the stand-in")

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8500
    threading.Thread(target=run_checks, daemon=True).start()
    print("consul stand-in listening on %s:%d" % (HOST, port), flush=True)
    ThreadingHTTPServer((HOST, port), Handler).serve_forever()
