"""Stand-in for the EasySale Hub Service, used to run and test the UI; not the real service.

Serves the UI's wire format on a Unix socket: one JSON request line in, one JSON reply line out.
Products come from a catalogue file; installs copy package files under the data directory.
"""
import hashlib
import json
import os
import shutil
import signal
import socketserver
import sys
import threading
import time
import uuid
from pathlib import Path

DATA = Path(os.environ.get("EASYSALE_HUB_DATA_DIR") or Path.home() / ".easysale-hub")
SOCKET = Path(os.environ.get("EASYSALE_HUB_SOCKET") or DATA / "hub.sock")
CATALOG = Path(os.environ.get("EASYSALE_HUB_CATALOG") or Path(__file__).resolve().parent / "catalog" / "catalog.json")
STEP = float(os.environ.get("EASYSALE_HUB_STUB_STEP_SECONDS") or 0.4)
STATE_FILE = DATA / "hub-service-state.json"
PLATFORM = {"win32": "windows", "darwin": "macos"}.get(sys.platform, "linux")
HUB = "easysale-hub"
MODES = ("OFF", "REQUIRED_ONLY", "ALL")
PRODUCT_COMMANDS = ("Install", "Update", "Repair", "Uninstall", "Rollback")

lock = threading.RLock()
state = {"mode": "OFF", "products": {}, "operations": {}}


class Refusal(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code, self.message = code, message


def save():
    tmp = STATE_FILE.with_suffix(".tmp")
    tmp.write_text(json.dumps(state, indent=2))
    os.replace(tmp, STATE_FILE)


def catalog():
    with open(CATALOG, encoding="utf-8") as f:
        return json.load(f)["products"]


def vkey(version):
    return tuple(int(p) for p in version.split("."))


def newest(versions):
    return max(versions, key=lambda v: vkey(v["version"]), default=None)


def published(product):
    return newest([v for v in product.get("versions", []) if PLATFORM in v["platforms"]])


def entry_for(product, version):
    return next((v for v in product.get("versions", []) if v["version"] == version), None)


def version_dir(pid, version):
    return DATA / "products" / pid / version


def record(pid):
    return state["products"].get(pid, {})


def product_status(product):
    pid, rec = product["productId"], record(product["productId"])
    installed = rec.get("installedVersion")
    if installed is None:
        st = "NOT_INSTALLED"
    else:
        d = version_dir(pid, installed)
        st = "INSTALLED" if d.is_dir() and any(d.iterdir()) else "BROKEN"
    latest = newest(product.get("versions", []))
    return {
        "productId": pid, "displayName": product["displayName"], "state": st,
        "installedVersion": installed, "rollbackVersion": rec.get("rollbackVersion"),
        "installationOrigin": rec.get("installationOrigin"),
        "availableVersion": latest["version"] if latest else None,
        "packageAvailable": bool(latest) and PLATFORM in latest["platforms"],
    }


def copy_package(pid, entry):
    """Copies the package into its version directory; returns the copy, or None when the package is missing."""
    src = CATALOG.parent / entry["package"]
    if not src.is_file():
        return None
    d = version_dir(pid, entry["version"])
    shutil.rmtree(d, ignore_errors=True)
    d.mkdir(parents=True)
    return Path(shutil.copyfile(src, d / src.name))


def prune(pid):
    rec, root = record(pid), DATA / "products" / pid
    keep = {rec.get("installedVersion"), rec.get("rollbackVersion")}
    if root.is_dir():
        for d in root.iterdir():
            if d.name not in keep:
                shutil.rmtree(d, ignore_errors=True)


def set_phase(op_id, phase, **fields):
    with lock:
        state["operations"][op_id].update(phase=phase, **fields)
        save()


def fail(op_id, pid, code, message):
    with lock:
        set_phase(op_id, "FAILED", failureCode=code, failureMessage=message)
        prune(pid)


def record_versions(op):
    """Applies a finished operation to the product's state and marks it DONE."""
    pid, kind, version = op["productId"], op["_kind"], op["_version"]
    rec = state["products"].setdefault(pid, {})
    if kind in ("Install", "Update"):
        rec.update(installedVersion=version, rollbackVersion=rec.get("installedVersion"), installationOrigin="hub")
    elif kind == "Rollback":
        rec.update(installedVersion=version, rollbackVersion=None)
    op.update(phase="DONE", currentVersion=rec["installedVersion"])
    save()
    prune(pid)


def run_install(op_id, kind, pid, version, entry, name, stopping):
    time.sleep(STEP)
    set_phase(op_id, "DOWNLOADING")
    copy = copy_package(pid, entry) if entry else None
    if copy is None:
        return fail(op_id, pid, "PACKAGE_MISSING", f"The package of {name} {version} is missing.")
    time.sleep(STEP)
    set_phase(op_id, "VERIFYING")
    if hashlib.sha256(copy.read_bytes()).hexdigest() != entry["sha256"]:
        copy.unlink()
        return fail(op_id, pid, "CHECKSUM_MISMATCH", f"The package of {name} {version} failed its checksum check.")
    time.sleep(STEP)
    set_phase(op_id, "STAGING")
    if pid == HUB and kind == "Update":
        time.sleep(STEP)
        return set_phase(op_id, "HANDOFF")
    for phase in (["STOPPING"] if stopping else []) + ["STARTING", "HEALTH_CHECK"]:
        time.sleep(STEP)
        set_phase(op_id, phase)
    time.sleep(STEP)
    with lock:
        record_versions(state["operations"][op_id])


def run_uninstall(op_id, pid):
    for phase in ("STOPPING", "REMOVING"):
        time.sleep(STEP)
        set_phase(op_id, phase)
    shutil.rmtree(DATA / "products" / pid, ignore_errors=True)
    time.sleep(STEP)
    with lock:
        state["products"].pop(pid, None)
        set_phase(op_id, "DONE", currentVersion=None)


def start_operation(kind, pid):
    product = next((p for p in catalog() if p["productId"] == pid), None)
    if product is None:
        raise Refusal("UNKNOWN_PRODUCT", f"Unknown product: {pid}.")
    with lock:
        name, status = product["displayName"], product_status(product)
        installed, rollback = status["installedVersion"], status["rollbackVersion"]
        if any(o["productId"] == pid and o["phase"] not in ("DONE", "FAILED") for o in state["operations"].values()):
            raise Refusal("BUSY", f"Another operation is already running for {name}.")
        pub = published(product)
        if kind == "Install":
            if installed is not None:
                raise Refusal("ALREADY_INSTALLED", f"{name} is already installed.")
            if pub is None:
                raise Refusal("NOT_PUBLISHED", f"No version of {name} is published for {PLATFORM}.")
            version = pub["version"]
        elif kind == "Update":
            if installed is None:
                raise Refusal("NOT_INSTALLED", f"{name} is not installed.")
            if pub is None or vkey(pub["version"]) <= vkey(installed):
                raise Refusal("UP_TO_DATE", f"No newer version of {name} is published for {PLATFORM}.")
            version = pub["version"]
        elif kind == "Repair":
            if installed is None:
                raise Refusal("NOT_INSTALLED", f"{name} is not installed.")
            version = installed
        elif kind == "Rollback":
            if rollback is None:
                raise Refusal("NO_ROLLBACK_VERSION", f"No rollback version is available for {name}.")
            version = rollback
        else:
            if status["state"] == "NOT_INSTALLED":
                raise Refusal("NOT_INSTALLED", f"{name} is not installed.")
            version = None
        op_id = uuid.uuid4().hex
        state["operations"][op_id] = {
            "operationId": op_id, "productId": pid, "phase": "QUEUED", "currentVersion": None,
            "failureMessage": None, "failureCode": None, "_kind": kind, "_version": version,
        }
        save()
    if kind == "Uninstall":
        worker = threading.Thread(target=run_uninstall, args=(op_id, pid), daemon=True)
    else:
        args = (op_id, kind, pid, version, entry_for(product, version), name, installed is not None)
        worker = threading.Thread(target=run_install, args=args, daemon=True)
    worker.start()
    return {"type": "Accepted", "operationId": op_id}


def operation_result(op):
    return {"type": "OperationStatusResult", "operation": {k: v for k, v in op.items() if not k.startswith("_")}}


def find_operation(op_id):
    op = state["operations"].get(op_id)
    if op is None:
        raise Refusal("UNKNOWN_OPERATION", f"Unknown operation: {op_id}.")
    return op


def acknowledge(op_id):
    with lock:
        op = find_operation(op_id)
        if op["productId"] != HUB or op["_kind"] != "Update" or op["phase"] not in ("HANDOFF", "DONE"):
            raise Refusal("NOT_IN_HANDOFF", f"Operation {op_id} is not waiting for a self-update handoff.")
        if op["phase"] == "HANDOFF":
            record_versions(op)
        return operation_result(op)


def field(request, name):
    value = request.get(name)
    if not isinstance(value, str):
        raise Refusal("BAD_REQUEST", f"The request has no valid {name} field.")
    return value


def handle(line):
    try:
        request = json.loads(line)
        if not isinstance(request, dict):
            raise ValueError
    except ValueError:
        raise Refusal("BAD_REQUEST", "The request is not a JSON object.")
    kind = field(request, "type")
    if kind == "ListProducts":
        with lock:
            return {"type": "ProductList", "products": [product_status(p) for p in catalog()]}
    if kind == "GetAutomaticUpdateSettings":
        return {"type": "AutomaticUpdateSettingsResult", "mode": state["mode"]}
    if kind == "SetAutomaticUpdateMode":
        mode = field(request, "mode")
        if mode not in MODES:
            raise Refusal("UNKNOWN_MODE", f"Unknown automatic update mode: {mode}.")
        with lock:
            state["mode"] = mode
            save()
        return {"type": "AutomaticUpdateSettingsResult", "mode": mode}
    if kind in PRODUCT_COMMANDS:
        return start_operation(kind, field(request, "productId"))
    if kind == "GetOperation":
        with lock:
            return operation_result(find_operation(field(request, "operationId")))
    if kind == "AcknowledgeSelfUpdateHandoff":
        return acknowledge(field(request, "operationId"))
    raise Refusal("UNKNOWN_COMMAND", f"Unknown command type: {kind}.")


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        line = self.rfile.readline().decode("utf-8", "replace")
        if not line.strip():
            return  # a probe that only checks the socket answers
        try:
            reply = handle(line)
        except Refusal as refusal:
            reply = {"type": "Failure", "code": refusal.code, "message": refusal.message}
        except Exception as exception:
            reply = {"type": "Failure", "code": "INTERNAL_ERROR", "message": f"The Hub Service failed: {exception}."}
        self.wfile.write((json.dumps(reply) + "\n").encode("utf-8"))


def load_state():
    DATA.mkdir(parents=True, exist_ok=True)
    if STATE_FILE.exists():
        state.update(json.loads(STATE_FILE.read_text()))
        for op in state["operations"].values():
            if op["phase"] not in ("DONE", "FAILED", "HANDOFF"):
                op.update(phase="FAILED", failureCode="INTERRUPTED",
                          failureMessage="The operation was interrupted by a restart of the Hub Service.")
    else:
        for product in catalog():
            entry = entry_for(product, product.get("installedAtStart"))
            if entry and copy_package(product["productId"], entry):
                state["products"][product["productId"]] = {
                    "installedVersion": entry["version"], "rollbackVersion": None, "installationOrigin": "preinstalled"}
    save()


def main():
    load_state()
    SOCKET.parent.mkdir(parents=True, exist_ok=True)
    if os.path.lexists(SOCKET):
        SOCKET.unlink()
    server = socketserver.ThreadingUnixStreamServer(str(SOCKET), Handler)
    server.daemon_threads = True

    def stop(signum, frame):
        raise SystemExit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print(f"Hub Service stand-in listening on {SOCKET} (platform {PLATFORM})", flush=True)
    try:
        server.serve_forever()
    finally:
        server.server_close()
        if os.path.lexists(SOCKET):
            SOCKET.unlink()


if __name__ == "__main__":
    main()
