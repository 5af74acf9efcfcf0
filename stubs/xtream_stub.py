#!/usr/bin/env python3
# Small stand-in for the real Xtream-codes IPTV server, used by tests and
# local runs. Serves player_api.php, live/movie/series media and update.json
# from a JSON catalog. Standard library only.
# Usage: python3 stubs/xtream_stub.py [catalog.json] [--port 2095] [--host 127.0.0.1]
import argparse, json, os, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA = os.path.join(HERE, "media")
CAT = {}


def account(u, p):
    return next((a for a in CAT.get("accounts", [])
                 if a["username"] == u and a["password"] == p), None)


def by_cat(items, q):
    c = q.get("category_id")
    return [x for x in items if not c or str(x["category_id"]) == c]


def cats(key):
    return [{"category_id": str(c["category_id"]), "category_name": c["category_name"],
             "parent_id": 0} for c in CAT.get(key, [])]


def live(q):
    return [{"num": i, "name": s["name"], "stream_type": "live", "stream_id": int(s["stream_id"]),
             "stream_icon": s.get("stream_icon", ""), "category_id": str(s["category_id"])}
            for i, s in enumerate(by_cat(CAT.get("live_streams", []), q), 1)]


def vods(q):
    return [{"num": i, "name": v["name"], "stream_type": "movie", "stream_id": int(v["stream_id"]),
             "stream_icon": v.get("icon", ""), "rating": str(v.get("rating", "")),
             "category_id": str(v["category_id"]), "container_extension": "mp4"}
            for i, v in enumerate(by_cat(CAT.get("vod_streams", []), q), 1)]


def find(key, idkey, val):
    return next((x for x in CAT.get(key, []) if str(x[idkey]) == str(val)), None)


def vod_info(q):
    v = find("vod_streams", "stream_id", q.get("vod_id"))
    if not v:
        return {"info": [], "movie_data": []}
    y = str(v.get("year", ""))
    return {"info": {"name": v["name"], "plot": v.get("plot", ""), "rating": str(v.get("rating", "")),
                     "releasedate": y + "-01-01" if y else "", "year": y, "movie_image": v.get("icon", "")},
            "movie_data": {"stream_id": int(v["stream_id"]), "name": v["name"],
                           "category_id": str(v["category_id"]), "container_extension": "mp4"}}


def series(q):
    return [{"num": i, "name": s["name"], "series_id": int(s["series_id"]), "cover": s.get("cover", ""),
             "plot": s.get("plot", ""), "rating": str(s.get("rating", "")),
             "releaseDate": str(s.get("year", "")) + "-01-01", "category_id": str(s["category_id"])}
            for i, s in enumerate(by_cat(CAT.get("series", []), q), 1)]


def series_info(q):
    s = find("series", "series_id", q.get("series_id"))
    if not s:
        return {"info": [], "episodes": {}}
    eps = {}
    for e in s.get("episodes", []):
        eps.setdefault(str(e["season"]), []).append(
            {"id": str(e["id"]), "episode_num": int(e["episode_num"]), "title": e["title"],
             "container_extension": "mp4", "season": int(e["season"]),
             "info": {"plot": e.get("plot", "Temporada %s, episodio %s." % (e["season"], e["episode_num"])),
                      "duration_secs": 3}})
    seasons = [{"season_number": int(k), "name": "Temporada " + k, "episode_count": len(v)}
               for k, v in eps.items()]
    return {"seasons": seasons, "episodes": eps,
            "info": {"name": s["name"], "plot": s.get("plot", ""), "rating": str(s.get("rating", "")),
                     "cover": s.get("cover", ""), "category_id": str(s["category_id"])}}


ACTIONS = {
    "get_live_categories": lambda q: cats("live_categories"),
    "get_vod_categories": lambda q: cats("vod_categories"),
    "get_series_categories": lambda q: cats("series_categories"),
    "get_live_streams": live, "get_vod_streams": vods, "get_vod_info": vod_info,
    "get_series": series, "get_series_info": series_info,
}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("stub: %s\n" % (fmt % args))

    def reply(self, code, body, ctype="application/json", extra=()):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
            ctype = "application/json; charset=utf-8"
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/player_api.php":
            return self.api(q)
        if url.path == "/update.json":
            up = CAT.get("update")
            return self.reply(200, up) if up else self.reply(404, {"error": "not found"})
        m = re.fullmatch(r"/(live|movie|series)/([^/]+)/([^/]+)/([\w-]+)\.(\w+)", url.path)
        if not m:
            return self.reply(404, {"error": "not found"})
        kind, u, p, name, ext = m.groups()
        if not account(unquote(u), unquote(p)):
            return self.reply(401, {"auth": 0})
        if kind == "live" and ext == "m3u8":
            s = find("live_streams", "stream_id", name)
            if s and not s.get("offline"):
                return self.file("live.m3u8", "application/vnd.apple.mpegurl")
        elif kind == "live" and ext == "ts":
            return self.file(name + ".ts", "video/mp2t")
        elif kind == "movie" and find("vod_streams", "stream_id", name):
            return self.file("clip.mp4", "video/mp4", True)
        elif kind == "series" and any(str(e["id"]) == name for s in CAT.get("series", [])
                                      for e in s.get("episodes", [])):
            return self.file("clip.mp4", "video/mp4", True)
        self.reply(404, {"error": "not found"})

    def api(self, q):
        acc = account(q.get("username"), q.get("password"))
        action = q.get("action")
        if not action:
            if not acc:
                return self.reply(200, {"auth": 0})
            return self.reply(200, {
                "user_info": {"username": acc["username"], "password": acc["password"], "auth": 1,
                              "status": "Active", "exp_date": str(acc["exp_date"]),
                              "max_connections": "1"},
                "server_info": {"url": "iptv.example", "port": "2095"}})
        if not acc:
            return self.reply(401, {"auth": 0})
        fn = ACTIONS.get(action)
        if not fn:
            return self.reply(400, {"error": "unknown action"})
        self.reply(200, fn(q))

    def file(self, name, ctype, ranged=False):
        path = os.path.join(MEDIA, name)
        if not os.path.isfile(path):
            return self.reply(404, {"error": "not found"})
        with open(path, "rb") as f:
            data = f.read()
        if not ranged:
            return self.reply(200, data, ctype)
        n, extra = len(data), [("Accept-Ranges", "bytes")]
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if not m or m.groups() == ("", ""):
            return self.reply(200, data, ctype, extra)
        a, b = m.groups()
        if a:
            start, end = int(a), min(int(b) if b else n - 1, n - 1)
        else:  # suffix range: last b bytes
            start, end = max(n - int(b), 0), n - 1
        if start >= n or start > end:
            return self.reply(416, b"", ctype, extra + [("Content-Range", "bytes */%d" % n)])
        extra.append(("Content-Range", "bytes %d-%d/%d" % (start, end, n)))
        self.reply(206, data[start:end + 1], ctype, extra)


def main():
    ap = argparse.ArgumentParser(description="Xtream-codes stand-in server")
    ap.add_argument("catalog", nargs="?", default=os.path.join(HERE, "catalog.json"))
    ap.add_argument("--port", type=int, default=2095)
    ap.add_argument("--host", default="127.0.0.1")
    args = ap.parse_args()
    with open(args.catalog, encoding="utf-8") as f:
        CAT.update(json.load(f))
    ThreadingHTTPServer.allow_reuse_address = True
    ThreadingHTTPServer.daemon_threads = True
    srv = ThreadingHTTPServer((args.host, args.port), Handler)
    print("xtream stub listening on http://%s:%d" % (args.host, srv.server_address[1]), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
