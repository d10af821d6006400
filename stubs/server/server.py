#!/usr/bin/env python3
# Stand-in for the company's server that the app syncs with: for local runs and for the start
# command in stubs/server/README.md. Plain Python 3, standard library only.
"""Local stand-in for the company's server.

Usage: python3 stubs/server/server.py [--port 8765] [--data DIR] [--state DIR]

Listens on 127.0.0.1 only (plain HTTP). The data directory (default: data/ beside this file) is
copied to a temporary state directory on start, so runs never modify it; with --state DIR an empty
or missing DIR is filled from the data once and then kept across runs. Prints
"listening on http://127.0.0.1:PORT" when ready and stops on SIGTERM/SIGINT.

Every request needs ?pass=<md5 hex of the password, without leading zeros>. An unknown pass gets
an empty 200 body (/api4sql, /api4auswahlfelder), {"fehlerspeicher": ["false: ..."]}
(/api4bildupload), or a short "Zugriff verweigert" HTML page with status 403 (all HTML pages and
/schachtbilder/).

POST /api4sql          multipart field "datenstring" (upload JSON) -> merged, saved, user data back
GET  /api4auswahlfelder selector lists
GET  /schachtbilder/N.jpg  stored image, or a 200 HTML page "Diese Seite existiert nicht"
POST /api4bildupload   multipart file part "api_bildupload" -> stored under its file name
GET  /api4news, /api4werkzeuge, /api4zeiterfassung, /baustellenblatt?auftrag_id=N,
     /api4maps?auftrag_id=N, /api4mischwerke?auftrag_id=N  -> small HTML pages
Anything else: 404.
"""
import argparse, datetime, email.parser, email.policy, hashlib, html, json, os, re, shutil
import signal, sys, tempfile, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from zoneinfo import ZoneInfo

USER_KEYS = ("id", "name")  # what UserJsonAdapter reads besides its internal contracts/timeEntries
CONTRACT_KEYS = {"id": 0, "kunde": "", "plz": "", "auftragstitel": "", "bauleiter_info": "",
                 "hinzufuegen_info": ""}
# ManholeJsonAdapter keys (without the app-internal manholeIndex) with their defaults; the default
# also gives the JSON type. Strings in STR_NUMBERS hold numbers as text, as the app's adapters want.
MANHOLE_KEYS = {"id": 0, "auftrag_id": 0, "strasse": "", "ortsteil": "", "lat": 0.0, "lng": 0.0,
    "latitude_bild": "", "longitude_bild": "", "sanierungsmethode2": "", "sanierungsmethode": "",
    "schacht_gestrichen_datum": "0", "schacht_erledigt_datum": 0, "bemerkungen": "", "sonstiges": "",
    "schacht_id_alt": "", "schnittform": "", "heissasphalt_x": 0, "heissasphalt_x_plan": 0,
    "heissasphalt_y": 0, "heissasphalt_y_plan": 0, "rundschnitt_cm": 0, "rundschnitt_cm_plan": 0,
    **{f"bild_{s}{k}": v for s in ("v1", "v2", "n1", "n2", "n3", "n4") for k, v in (("", ""), ("_datum", 0))},
    "einbauteil2": "", "einbauteil": "", "deckel_gestellt_von": "", "einbauring": "",
    "ring_gestellt_von": "", "einbauring2": "", "ring_gestellt_von2": "", "einbauring3": "",
    "ring_gestellt_von3": "", "antiklapperring": False, "stemmen_min": 0, "vergussmoertel_cm": 0,
    "vergussmoertel_kg": 0, "viennabit_cm": 0}
STR_NUMBERS = {"latitude_bild": float, "longitude_bild": float, "schacht_gestrichen_datum": int,
               "schacht_id_alt": int}
SELECTOR_KEYS = ("sanierungsmethoden", "sanierungsmethoden_kurz", "sanierungsmethoden_farbe",
    "deckel_gestellt_von", "deckel_gestellt_von_kurz", "einbauringe", "einbauringe_kurz", "einbauteile",
    "telefon_name", "telefon_nummer", "verguss_kg_auswahl", "gps_issue")
VIENNABIT = "VIENNAbit"  # built into the app, valid even when the selector list lacks it
MEASURES = ("Rechteck", "Rund", "")
IMAGE_NAME = re.compile(r"[A-Za-z0-9][A-Za-z0-9._-]{0,120}\.jpg")
TZ = ZoneInfo("Europe/Vienna")
NOT_FOUND_IMAGE = "Diese Seite existiert nicht"


class State:
    """The server's data, kept as JSON files in one directory; every access holds the lock."""
    FILES = ("users", "auftraege", "schaechte", "zeiterfassung", "auswahlfelder", "news",
             "werkzeuge", "mischwerke")

    def __init__(self, directory):
        self.dir, self.lock = directory, threading.Lock()
        self.images = os.path.join(directory, "schachtbilder")
        os.makedirs(self.images, exist_ok=True)
        for name in self.FILES:
            with open(os.path.join(directory, name + ".json"), encoding="utf-8") as f:
                setattr(self, name, json.load(f))
        sel = self.auswahlfelder
        for a, b in (("sanierungsmethoden", "sanierungsmethoden_kurz"), ("sanierungsmethoden", "sanierungsmethoden_farbe"),
                     ("deckel_gestellt_von", "deckel_gestellt_von_kurz"), ("einbauringe", "einbauringe_kurz"),
                     ("telefon_name", "telefon_nummer")):
            if len(sel.get(a, [])) != len(sel.get(b, [])):
                print(f"warning: {a} and {b} differ in length; the app drops unpaired entries", file=sys.stderr)

    def save(self, *names):
        for name in names:
            path = os.path.join(self.dir, name + ".json")
            with open(path + ".tmp", "w", encoding="utf-8") as f:
                json.dump(getattr(self, name), f, ensure_ascii=False, indent=1)
            os.replace(path + ".tmp", path)

    def user_for(self, pass_hash):
        """The user whose md5 written as the app writes it (hex without leading zeros) is pass_hash."""
        for user in self.users:
            if pass_hash and format(int(user["pass_md5"], 16), "x") == pass_hash.lower():
                return user
        return None

    def contracts(self, user):
        return [c for c in self.auftraege if c["id"] in user["auftraege"]]

    def contract(self, user, query):
        cid = query.get("auftrag_id", [""])[0]
        return next((c for c in self.contracts(user) if str(c["id"]) == cid), None)

    def manholes(self, user, contract_id=None):
        ids = user["auftraege"] if contract_id is None else [contract_id]
        return [m for m in self.schaechte if m.get("auftrag_id") in ids]

    # ---- the sync: apply the app's upload, answer the user's data ----
    def methods(self):
        sel = self.auswahlfelder
        names = dict(zip(sel["sanierungsmethoden_kurz"], sel["sanierungsmethoden"]))
        names.update({n: n for n in sel["sanierungsmethoden"] + [VIENNABIT, ""]})
        return names  # long or short name -> long name

    def coerce(self, key, value):
        """The value converted to the key's type; raises KeyError/ValueError/TypeError if it can't be."""
        default = MANHOLE_KEYS[key]
        value = default if value is None else value  # null clears the field
        if key in STR_NUMBERS:
            return "" if value in ("", None) else str(STR_NUMBERS[key](value))
        if key.startswith("sanierungsmethode"):
            return self.methods()[value]  # KeyError for unknown methods
        if key == "schnittform" and value not in MEASURES:
            raise ValueError(value)
        if key.startswith("bild_") and not key.endswith("_datum") and value and not IMAGE_NAME.fullmatch(value):
            raise ValueError(value)
        if isinstance(default, bool):
            if not isinstance(value, bool): raise TypeError(value)
            return value
        if isinstance(default, int):
            if float(value) != int(float(value)): raise ValueError(value)
            return int(float(value))
        if isinstance(default, float):
            return float(value)
        if not isinstance(value, str): raise TypeError(value)
        return value

    def apply_upload(self, user, upload):
        own = user["auftraege"]
        for change in [c for c in upload.get("auftraege") or [] if isinstance(c, dict)]:
            contract = next((c for c in self.contracts(user) if c["id"] == change.get("id")), None)
            for key in CONTRACT_KEYS.keys() - {"id"}:
                if contract and isinstance(change.get(key), str):
                    contract[key] = change[key]
        for change in [m for m in upload.get("schaechte") or [] if isinstance(m, dict)]:
            mid = change.get("id")
            if not isinstance(mid, (int, float)):
                continue
            mid = int(mid)
            if mid < 0:  # made in the app: a new server id, the app's id kept in schacht_id_alt
                manhole = next((m for m in self.manholes(user) if m.get("schacht_id_alt") == str(mid)), None)
                if manhole is None:
                    if change.get("auftrag_id") not in own:
                        log(f"new manhole {mid} for unknown contract {change.get('auftrag_id')} ignored")
                        continue
                    manhole = {"id": max([m["id"] for m in self.schaechte] + [0]) + 1,
                               "auftrag_id": int(change["auftrag_id"]), "schacht_id_alt": str(mid)}
                    self.schaechte.append(manhole)
            else:
                manhole = next((m for m in self.manholes(user) if m["id"] == mid), None)
                if manhole is None:
                    log(f"change of unknown manhole {mid} ignored")
                    continue
            for key, value in change.items():
                if key not in MANHOLE_KEYS or key in ("id", "schacht_id_alt"):
                    continue
                if key == "auftrag_id" and value not in own:
                    continue
                try:
                    manhole[key] = self.coerce(key, value)
                except (KeyError, ValueError, TypeError):
                    log(f"manhole {mid}: bad value for {key}: {value!r} ignored")
        stored = self.zeiterfassung.setdefault(str(user["id"]), [])
        for entry in upload.get("zeiterfassung") or []:  # the app always sends all its entries
            try:
                entry = {"zeit": int(entry["zeit"]), "message": str(entry.get("message") or ""),
                         "latitude": float(entry.get("latitude", 0)), "longitude": float(entry.get("longitude", 0)),
                         "reason": [str(r) for r in entry["reason"]]}
            except (KeyError, ValueError, TypeError, AttributeError):
                log(f"bad time entry ignored: {entry!r}")
                continue
            if entry not in stored:
                stored.append(entry)
        self.save("auftraege", "schaechte", "zeiterfassung")

    def user_data(self, user):
        return {"login_user": {k: user[k] for k in USER_KEYS},
                "auftraege": [{k: c.get(k, d) for k, d in CONTRACT_KEYS.items()} for c in self.contracts(user)],
                "schaechte": [{k: m.get(k, d) for k, d in MANHOLE_KEYS.items()} for m in self.manholes(user)]}

    def selectors(self):
        sel = self.auswahlfelder
        return {k: sel.get(k, "" if k == "gps_issue" else []) for k in SELECTOR_KEYS}


def log(msg):
    print(msg, file=sys.stderr, flush=True)


def parse_multipart(content_type, body):
    """{field name: (file name or None, bytes)} of a multipart/form-data body."""
    if not content_type.startswith("multipart/form-data"):
        return {}
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n" + body)
    if not msg.is_multipart():
        return {}
    return {part.get_param("name", header="content-disposition"):
            (part.get_filename(), part.get_payload(decode=True) or b"") for part in msg.iter_parts()}


# ---- HTML pages ----
def page(title, body):
    return (f'<!DOCTYPE html><html lang="de"><head><meta charset="utf-8"><meta name="viewport" '
            f'content="width=device-width"><title>{esc(title)}</title><style>body{{font-family:sans-serif;'
            f'margin:8px}}table{{border-collapse:collapse}}td,th{{border:1px solid #999;padding:2px 6px;'
            f'text-align:left}}</style></head><body><h2>{esc(title)}</h2>\n{body}\n</body></html>\n')


def esc(value):
    return html.escape(str(value))


def table(head, rows):
    return ("<table><tr>" + "".join(f"<th>{esc(h)}</th>" for h in head) + "</tr>\n" + "".join(
        "<tr>" + "".join(f"<td>{esc(c)}</td>" for c in row) + "</tr>\n" for row in rows) + "</table>")


def when(millis, fmt="%d.%m.%Y %H:%M"):
    return datetime.datetime.fromtimestamp(millis / 1000, TZ).strftime(fmt)


def status(m):
    if int(m.get("schacht_erledigt_datum") or 0) > 0: return "erledigt " + when(m["schacht_erledigt_datum"])
    if int(m.get("schacht_gestrichen_datum") or 0) > 0: return "gestrichen " + when(int(m["schacht_gestrichen_datum"]))
    return "offen"


def plan(m):
    if m.get("rundschnitt_cm_plan"): return f"Ø {m['rundschnitt_cm_plan']} cm"
    if m.get("heissasphalt_x_plan") or m.get("heissasphalt_y_plan"):
        return f"{m.get('heissasphalt_x_plan', 0)} × {m.get('heissasphalt_y_plan', 0)} cm"
    return ""


def worktime(entries):
    """Hours per day from the lamp switches (reason [..., "true"] starts, [..., "false"] stops)."""
    days, start = {}, None
    for e in sorted(entries, key=lambda e: e["zeit"]):
        flag = e["reason"][-1] if e["reason"] else ""
        if flag == "true": start = e["zeit"]
        elif flag == "false" and start is not None:
            day = when(start, "%d.%m.%Y")
            days[day], start = days.get(day, 0) + (e["zeit"] - start) / 3_600_000, None
    return days


def html_page(state, user, path, query):
    """(status, html) of one of the HTML endpoints, or None for an unknown path."""
    if path == "/api4news":
        items = sorted(state.news, key=lambda n: n["datum"], reverse=True)
        return 200, page("Neuigkeiten", "".join(f"<h3>{esc(n['titel'])}</h3><p><small>{esc(n['datum'])}"
                                                 f"</small><br>{esc(n['text'])}</p>\n" for n in items))
    if path == "/api4werkzeuge":
        today = datetime.date.today().isoformat()
        rows = [(t["name"], t["anzahl"], t["standort"], t["pruefung_bis"] or "–",
                 "ÜBERFÄLLIG" if t["pruefung_bis"] and t["pruefung_bis"] < today else "") for t in state.werkzeuge]
        return 200, page("Werkzeuge", table(("Werkzeug", "Anzahl", "Standort", "Prüfung bis", ""), rows))
    if path == "/api4zeiterfassung":
        entries = sorted(state.zeiterfassung.get(str(user["id"]), []), key=lambda e: e["zeit"])
        rows = [(when(e["zeit"]), ", ".join(e["reason"]), e["message"], f"{e['latitude']:.5f}, {e['longitude']:.5f}")
                for e in entries]
        sums = table(("Tag", "Stunden"), [(d, f"{h:.2f}") for d, h in worktime(entries).items()])
        return 200, page(f"Zeiterfassung {user['name']}", table(("Zeit", "Grund", "Meldung", "Position"), rows)
                         + f"<h3>Arbeitszeit</h3>{sums}")
    if path not in ("/baustellenblatt", "/api4maps", "/api4mischwerke"):
        return None
    contract = state.contract(user, query)
    if contract is None:
        return 404, page("Auftrag nicht gefunden", "<p>Diesen Auftrag gibt es für Sie nicht.</p>")
    manholes = state.manholes(user, contract["id"])
    title = f"{contract['auftragstitel']} ({contract['id']})"
    if path == "/api4maps":
        rows = [(m["id"], m.get("strasse", ""), m.get("ortsteil", "").strip(), m.get("lat", 0), m.get("lng", 0),
                 m.get("sanierungsmethode2") or m.get("sanierungsmethode", ""), status(m)) for m in manholes]
        return 200, page("Karte: " + title, table(("Nr", "Straße", "Ortsteil", "Breite", "Länge", "Methode", "Status"), rows))
    if path == "/api4mischwerke":
        plants = [p for p in state.mischwerke if p["id"] in contract.get("mischwerke", [])]
        return 200, page("Mischwerke: " + title, table(("Mischwerk", "Adresse", "Telefon", "Öffnungszeiten", "Sorten"),
            [(p["name"], p["adresse"], p["telefon"], p["oeffnungszeiten"], ", ".join(p["sorten"])) for p in plants]))
    districts = {}
    for m in manholes:
        d = districts.setdefault(m.get("ortsteil", "").strip(), {"offen": 0, "erledigt": 0, "gestrichen": 0})
        d[status(m).split()[0]] += 1
    body = (f"<p>Kunde: {esc(contract['kunde'])}<br>PLZ: {esc(contract['plz'])}</p>\n"
            f"<div>{contract['bauleiter_info']}</div>\n"  # bauleiter_info holds simple HTML on purpose
            + "<ul>" + "".join(f"<li>{esc(h)}</li>" for h in contract.get("hinweise", [])) + "</ul>\n"
            + table(("Ortsteil", "Schächte", "offen", "erledigt", "gestrichen", "Plan"),
                    [(name, sum(c.values()), c["offen"], c["erledigt"], c["gestrichen"],
                      "; ".join(f"{m['id']}: {m.get('sanierungsmethode', '')} {plan(m)}".strip() for m in manholes
                                if m.get("ortsteil", "").strip() == name)) for name, c in districts.items()]))
    return 200, page("Baustellenblatt: " + title, body)


class Handler(BaseHTTPRequestHandler):
    state = None  # set in main()

    def send(self, code, body=b"", ctype="text/html; charset=utf-8"):
        body = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj):
        self.send(200, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8")

    def denied(self):
        self.send(403, page("Zugriff verweigert", "<p>Zugriff verweigert: Passwort ungültig.</p>"))

    def route(self):
        url = urlsplit(re.sub(r"^/+", "/", self.path))  # a base URL with a trailing slash gives "//"
        query = parse_qs(url.query)
        user = self.state.user_for(query.get("pass", [""])[0])
        return url.path, query, user

    def read_body(self):
        """The request body, sent with a Content-Length or in chunks (the app's image upload)."""
        if "chunked" not in self.headers.get("Transfer-Encoding", "").lower():
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        chunks = []
        while size := int(self.rfile.readline().split(b";")[0], 16):
            chunks.append(self.rfile.read(size))
            self.rfile.readline()  # the CRLF after each chunk
        while self.rfile.readline().strip():  # trailers, up to the blank line
            pass
        return b"".join(chunks)

    def do_GET(self):
        path, query, user = self.route()
        with self.state.lock:
            if path == "/api4auswahlfelder":
                return self.send_json(self.state.selectors()) if user else self.send(200)
            if path.startswith("/schachtbilder/"):
                if not user: return self.denied()
                name = unquote(path[len("/schachtbilder/"):])
                file = os.path.join(self.state.images, name)
                if IMAGE_NAME.fullmatch(name) and os.path.isfile(file):
                    with open(file, "rb") as f:
                        return self.send(200, f.read(), "image/jpeg")
                return self.send(200, page("Fehler", f"<p>{NOT_FOUND_IMAGE}.</p>"))
            answer = html_page(self.state, user, path, query) if user else None
        if answer: return self.send(*answer)
        if user is None and path in ("/api4news", "/api4werkzeuge", "/api4zeiterfassung", "/baustellenblatt",
                                     "/api4maps", "/api4mischwerke"):
            return self.denied()
        self.send(404, page("Nicht gefunden", "<p>Diese Seite existiert nicht.</p>"))

    def do_POST(self):
        path, query, user = self.route()
        if path not in ("/api4sql", "/api4bildupload"):
            return self.send(404, page("Nicht gefunden", "<p>Diese Seite existiert nicht.</p>"))
        fields = parse_multipart(self.headers.get("Content-Type", ""), self.read_body())
        if path == "/api4sql":
            if not user: return self.send(200)
            try:
                upload = json.loads(fields["datenstring"][1].decode("utf-8"))
                if not isinstance(upload, dict): raise ValueError("no JSON object")
            except (KeyError, ValueError) as e:
                return self.send(400, f"datenstring fehlt oder ist ungültig: {e}", "text/plain; charset=utf-8")
            log(f"sync user {user['id']}: grund={upload.get('grund')!r} appversion={upload.get('appversion')!r}")
            with self.state.lock:
                self.state.apply_upload(user, upload)
                return self.send_json(self.state.user_data(user))
        name, data = fields.get("api_bildupload", (None, b""))
        error = ("Passwort ungültig" if not user else "keine Datei api_bildupload" if not name
                 else f"ungültiger Dateiname {name}" if not IMAGE_NAME.fullmatch(name)
                 else "leere Datei" if not data else "keine JPEG-Datei" if data[:2] != b"\xff\xd8" else None)
        if error:
            return self.send_json({"fehlerspeicher": [f"false: {error}"]})
        with self.state.lock:
            with open(os.path.join(self.state.images, name), "wb") as f:
                f.write(data)
        self.send_json({"fehlerspeicher": [f"true: {name} gespeichert"]})

    def log_message(self, fmt, *args):  # without the query, which holds the pass
        log(f"{self.command} {urlsplit(self.path).path} -> {args[1] if len(args) > 1 else ''}")


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Local stand-in for the company's server.")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default=os.path.join(here, "data"), help="committed data (read only)")
    ap.add_argument("--state", help="state directory kept across runs (filled from --data when empty)")
    args = ap.parse_args()
    state_dir = args.state or tempfile.mkdtemp(prefix="vienna-server-")
    if not os.path.isdir(state_dir) or not os.listdir(state_dir):
        shutil.copytree(args.data, state_dir, dirs_exist_ok=True)
    Handler.state = State(state_dir)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True

    def stop(signum, frame):
        raise KeyboardInterrupt
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        if not args.state:
            shutil.rmtree(state_dir, ignore_errors=True)


if __name__ == "__main__":
    main()
