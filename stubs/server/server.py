#!/usr/bin/env python3
"""Stands in for the app's weather and location servers (the weather script
/cgi-bin/wimo/server/index.pl: request=current, forecast, world, station_list and the
weather-report POST; the location search /cgi-bin/location_suggestion_search/index.pl/autocomplete;
the landscape server's showcase, landscape files, landscape_info and like/dislike), which cannot be
had here. It answers from locations.json and landscapes.json beside it, in each location's time
zone at the time of the request; other paths get a plain 404.

    python3 stubs/server/server.py --port N     (N = 0 takes a free port)

It also answers the landscape card's comment API (commento.<root>/api/...) from comments.json and
what readers post, kept in memory, and the radar's map service (radar.<root>): a token
(POST /authorize/token), the layers' times (GET /api/v1/capabilities, with that token) and each
layer's 256-pixel PNG tiles (GET /api/v1/tile/<layer>/<z>/<x>/<y>/<time>.png), computed from the
places' precipitation at the tile's time: a place with precipitation colours the pixels around it.

It prints "listening on PORT" once it accepts requests. The app reaches it through the JVM's
http proxy settings (http.proxyHost / http.proxyPort), so requests come in absolute form.
"""
import argparse
import hashlib
import html
import json
import math
import os
import secrets
import struct
import threading
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from zoneinfo import ZoneInfo

WEATHER_PATH = "/cgi-bin/wimo/server/index.pl"
SEARCH_PATH = "/cgi-bin/location_suggestion_search/index.pl/autocomplete"
CURRENT_MAX_AGE = 600
FORECAST_MAX_AGE = 3600
FORECAST_DAYS = 7
FORECAST_STEP_HOURS = 3
REPORT_HOURS = 3
# the sky of each weather the app's report dialog offers
REPORT_SKY = {
    "clear": ("clear", "Clear", None),
    "partlyCloudy": ("partlyCloudy", "Partly Cloudy", None),
    "overcast": ("overcast", "Overcast", None),
    "rain": ("overcast", "Rain", "rain"),
    "snow": ("overcast", "Snow", "snow"),
    "snowAndRain": ("overcast", "Sleet", "snowAndRain"),
    "thunderstorm": ("overcast", "Thunderstorm", "rain"),
}

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "locations.json")) as f:
    DATA = json.load(f)
LOCATIONS = {l["id"]: l for l in DATA["locations"]}
# location id -> (weather, observed time) of the last report
reports = {}


def iso(t):
    return t.isoformat(timespec="seconds")


def local(loc, t):
    return t.astimezone(ZoneInfo(loc["zone"]))


def zone_hours(loc, t):
    minutes = int(local(loc, t).utcoffset().total_seconds() // 60)
    sign = "-" if minutes < 0 else ""
    return "%s%d:%02d" % (sign, abs(minutes) // 60, abs(minutes) % 60)


def distance_km(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 6371 * 2 * math.asin(math.sqrt(a))


def nearest(lat, lon):
    return min(DATA["locations"], key=lambda l: distance_km(lat, lon, l["latitude"], l["longitude"]))


def find(location_id):
    return LOCATIONS.get((location_id or "").replace("gn:", ""))


def digest(loc, t):
    return "%s_%s" % (loc["digest"], zone_hours(loc, t))


def moment(loc, t, report=None):
    """The weather at time t: the month's mean temperature with its daily swing (warmest at 15:00)
    and any leap, and the sky of that local day, from the data's cycle of days, unless a report
    overrides it."""
    lt = local(loc, t)
    hour = lt.hour + lt.minute / 60
    temperature = loc["temperature"][lt.month - 1] + loc["amplitude"] * math.cos(2 * math.pi * (hour - 15) / 24) + leap(loc, lt)
    day = loc["days"][lt.toordinal() % len(loc["days"])]
    clouds, description, precipitation = day["clouds"], day["description"], day.get("precipitation", {"mode": "no"})
    sky = {}
    if report:
        clouds, description, mode = REPORT_SKY[report]
        precipitation = {"mode": mode or "no", "intensity": "regular"}
        if report == "thunderstorm":
            sky["thunderstorm"] = {"have": True}
    sky.update({"description": {"value": description}, "clouds": {"value": clouds}, "precipitation": precipitation})
    speed, direction = loc["wind"]
    station_pressure = station_level(loc, loc["pressure_sea"], temperature)
    return {
        "temperature": {"value": round(temperature, 1)},
        "sky": sky,
        "wind": {"speed": {"value": speed}, "direction": {"value": direction}},
        "humidity": {"value": loc["humidity"]},
        "pressure": {"value": round(station_pressure, 1), "valueSea": loc["pressure_sea"], "trend": loc["pressure_trend"],
                     "trendLocation": round(loc["pressure_trend"] * station_pressure / loc["pressure_sea"], 2)},
        "visibility": {"value": loc["visibility"]},
    }


def leap(loc, lt):
    """A place with a "leap" is that many degrees warmer on every other local day (even day
    numbers), so each day's temperature leaps from the day before's at the same hour."""
    return loc.get("leap", 0) if lt.toordinal() % 2 == 0 else 0


def station_level(loc, sea_pressure, temperature):
    """The pressure at the station's elevation, reduced from the sea-level pressure at the given
    temperature (°C) by the barometric formula."""
    h = 0.0065 * loc["elevation"]
    return sea_pressure * (1 - h / (temperature + h + 273.15)) ** 5.257


def alert_report(loc, now):
    """The place's alert, in force for the local day of the request."""
    alert = loc["alert"]
    onset = local(loc, now).replace(hour=0, minute=0, second=0, microsecond=0)
    ends = onset + timedelta(days=1)
    entry = {k: alert[k] for k in ("title", "summary", "description", "severity")}
    entry.update(id="%s-%s" % (loc["id"], onset.strftime("%Y%m%d")), onset=iso(onset), ends=iso(ends), expires=iso(ends))
    return {"area": {"name": alert["area"]}, "provider": alert["provider"], "alerts": [entry]}


def current(loc, q, now):
    report = reports.get(loc["id"])
    if report and now - report[1] > timedelta(hours=REPORT_HOURS):
        report = None
    # the station observes on the hour and the half hour
    observed = now.replace(minute=now.minute // 30 * 30, second=0, microsecond=0)
    weather = moment(loc, observed, report and report[0])
    station = loc["station"]
    weather["provider"] = {"id": q.get("provider") or "metar"}
    weather["updateTime"] = {"value": iso(observed)}
    weather["station"] = dict(station, distance=round(distance_km(loc["latitude"], loc["longitude"], station["latitude"], station["longitude"]), 1))
    answer = {"weather": weather, "httpHeaders": {"maxAge": str(CURRENT_MAX_AGE)}, "serverTime": iso(now),
              "location": {"digest": {"value": digest(loc, now)}}}
    if "alert" in loc:
        answer["alertReport"] = alert_report(loc, now)
    return answer


def forecast(loc, q, now):
    lt = local(loc, now)
    start = lt.replace(hour=lt.hour // FORECAST_STEP_HOURS * FORECAST_STEP_HOURS, minute=0, second=0, microsecond=0)
    intervals = []
    for i in range(FORECAST_DAYS * 24 // FORECAST_STEP_HOURS):
        t = start + timedelta(hours=i * FORECAST_STEP_HOURS)
        intervals.append(dict(moment(loc, t + timedelta(hours=FORECAST_STEP_HOURS / 2)), start=iso(t)))
    finish = iso(start + timedelta(days=FORECAST_DAYS))
    intervals[-1]["finish"] = finish
    weather = {"provider": {"id": q.get("provider") or loc.get("forecast_provider", "yrno")},
               "updateTime": {"value": iso(now.replace(minute=0, second=0, microsecond=0))},
               "intervals": {"finish": finish, "interval": intervals}}
    return {"weather": weather, "httpHeaders": {"maxAge": str(FORECAST_MAX_AGE)}, "serverTime": iso(now)}


def world(loc, now):
    node = {k: str(loc[k]) for k in ("id", "name", "path", "latitude", "longitude", "elevation", "season_map", "feature_code")}
    node.update(e_time_zone=zone_hours(loc, now), e_digest=digest(loc, now))
    if "city" in loc:
        node.update(city=loc["city"], e_city_digest=digest(LOCATIONS[loc["city"]], now))
    return {"l": node}


def station_list(lat, lon):
    stations = [dict(l["station"], provider="metar", distance=round(distance_km(lat, lon, l["station"]["latitude"], l["station"]["longitude"]), 1))
                for l in DATA["locations"]]
    return {"station": sorted(stations, key=lambda s: s["distance"])[:10]}


def autocomplete(q):
    term = q.get("term", "").strip().lower()
    count = int(q.get("max_response_count") or 10)
    found = [l for l in DATA["locations"] if term and l["name"].lower().startswith(term)]
    return [{"geoname_id": l["id"], "name": l["name"], "value": l["value"], "feature_code": l["feature_code"]} for l in found[:count]]


# --- landscape server: showcase, photo landscape files, landscape_info, like/dislike ---

LANDSCAPE_API = ("/api/showcase", "/api/landscape_info", "/api/like", "/api/dislike")
LANDSCAPE_FILES = "/l/"

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "landscapes.json")) as f:
    LANDSCAPES = json.load(f)
# landscape id -> client ids that like it
likers = {}
likers_lock = threading.Lock()


def showcase(q):
    if q.get("version_only") == "true":
        return {"versionTimestamp": LANDSCAPES["versionTimestamp"]}
    groups = []
    for group in LANDSCAPES["groups"]:
        landscapes = []
        for lid in group["landscapes"]:
            l = LANDSCAPES["landscapes"][lid]
            landscapes.append({"id": int(lid), "name": l["name"], "version": l["version"], "downloads": l["downloads"]})
        groups.append({"id": group["id"], "name": group["name"], "isPremium": group.get("isPremium", False), "landscapes": landscapes})
    return {"versionTimestamp": LANDSCAPES["versionTimestamp"], "totalGroupCount": len(groups), "groups": groups}


def likes(lid):
    with likers_lock:
        return LANDSCAPES["landscapes"][lid]["likes"] + len(likers.get(lid, ()))


def vote(lid, cid, like):
    with likers_lock:
        clients = likers.setdefault(lid, set())
        if like:
            clients.add(cid)
        else:
            clients.discard(cid)
    return {"likes": likes(lid)}


def png(width, height, row, colour_type=2):
    """A PNG of 8-bit RGB (colour type 2) or RGBA (6) pixels; row(y) gives the bytes of row y."""
    raw = b"".join(b"\0" + row(y) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, colour_type, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def colour(text):
    return tuple(int(text[i:i + 2], 16) for i in (1, 3, 5))


def landscape_file(lid, name):
    """A photo landscape's manifest, or its photo, mask or thumbnail: the sky colour above the
    ground colour; the mask is black for the sky and white for the ground. Images are PNG, also
    under the .jpg names (the app's bitmap decoder reads either by content)."""
    l = LANDSCAPES["landscapes"][lid]
    size = LANDSCAPES["thumb" if name == "thumb.jpg" else "photo"]
    width, height = size["width"], size["height"]
    horizon = round(height * l["horizon"])
    if name == "landscape.ywlj":
        manifest = {"version": l["version"], "type": "picture", "name": l["name"], "horizonLevel": horizon}
        return "application/json", json.dumps(manifest).encode()
    if name in ("photo.jpg", "thumb.jpg"):
        sky, ground = colour(l["sky"]), colour(l["ground"])
    elif name == "mask.png":
        sky, ground = (0, 0, 0), (255, 255, 255)
    else:
        return None
    return "image/png", png(width, height, lambda y: bytes(sky if y < horizon else ground) * width)


def landscape_get(path, q):
    """(status, json body) or (status, (content type, bytes)); None for a path it does not serve."""
    if path == "/api/showcase":
        return 200, showcase(q)
    if path == "/api/landscape_info":
        l = LANDSCAPES["landscapes"].get(q.get("lid"))
        if l is None:
            return 404, {"error": {"$t": "Landscape not found"}}
        return 200, {"likes": likes(q["lid"]), "downloads": l["downloads"]}
    parts = path[len(LANDSCAPE_FILES):].split("/")
    if path.startswith(LANDSCAPE_FILES) and len(parts) == 2 and parts[0] in LANDSCAPES["landscapes"]:
        body = landscape_file(parts[0], parts[1])
        if body:
            return 200, body
    return None


def landscape_post(path, q):
    if path in ("/api/like", "/api/dislike") and q.get("cid"):
        if q.get("lid") not in LANDSCAPES["landscapes"]:
            return 404, {"error": {"$t": "Landscape not found"}}
        return 200, vote(q["lid"], q["cid"], path == "/api/like")
    return None


# --- appdata host (appdata.<root>): the art the app fetches from it by http: native landscape
# covers, /landscape/cover/<short id>.jpg, from appdata.json; the sky colour above the ground colour
# (PNG data under the .jpg name). Whatever the app asks of it by https (water textures, sounds)
# never reaches this server.

APPDATA_COVERS = "/landscape/cover/"

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "appdata.json")) as f:
    APPDATA = json.load(f)


def appdata_get(path):
    """(content type, bytes) of a native landscape's cover; None for an unknown landscape."""
    name = path[len(APPDATA_COVERS):]
    cover = APPDATA["covers"].get(name[:-len(".jpg")]) if name.endswith(".jpg") else None
    if cover is None:
        return None
    width, height = APPDATA["cover"]["width"], APPDATA["cover"]["height"]
    horizon = round(height * cover["horizon"])
    sky, ground = colour(cover["sky"]), colour(cover["ground"])
    return "image/png", png(width, height, lambda y: bytes(sky if y < horizon else ground) * width)


# ---- The comment server (commento.<root>/api/...): comments per landscape path, seeded from
# comments.json; tokens, new commenters, new comments, blocks and bans are kept in memory.

COMMENT_PATHS = ("/api/comment/", "/api/commenter/", "/api/oauth/")
COMMENT_DATE = "%Y-%m-%dT%H:%M:%S.000Z"

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "comments.json")) as f:
    COMMENT_DATA = json.load(f)
commenters = {c["commenterHex"]: dict(c) for c in COMMENT_DATA["commenters"]}
comments = [dict(c) for c in COMMENT_DATA["comments"]]
# commenter token -> commenter hex (None until the sign-in callback ties it to an account)
tokens = {}
# account token (as the sign-in callback gives it) -> commenter hex
accounts = {}
# commenter hex -> the commenter hexes it blocked
blocks = {}
banned = set()
comment_lock = threading.Lock()


def new_hex():
    return secrets.token_hex(32)


def commenter_of(token):
    """The commenter a token is tied to; an unknown token (or "anonymous") reads as None."""
    return commenters.get(tokens.get(token))


def visible(comment, reader):
    """Whether a reader (a commenter or None) sees the comment: not deleted, its commenter not banned
    (but for the commenter itself) and not blocked by the reader."""
    hex = comment["commenterHex"]
    if comment.get("deleted"):
        return False
    if reader and hex == reader["commenterHex"]:
        return True
    return hex not in banned and not (reader and hex in blocks.get(reader["commenterHex"], ()))


def root_list(body):
    """One page of the path's root comments with all their replies, and their commenters."""
    reader = commenter_of(body.get("commenterToken"))
    shown = [c for c in comments if c["path"] == body.get("path") and visible(c, reader)]
    roots = sorted((c for c in shown if c["parentHex"] == "root"), key=lambda c: c["creationDate"],
                   reverse=body.get("sortOrder", "newest") != "oldest")
    size = int(body.get("pageSize") or 0)
    first = (max(int(body.get("pageNumber") or 1), 1) - 1) * size
    page = roots[first:first + size]
    listed = list(page)
    for parent in listed:
        listed += sorted((c for c in shown if c["parentHex"] == parent["commentHex"]), key=lambda c: c["creationDate"])
    answer = []
    for c in listed:
        replies = sum(1 for r in shown if r["parentHex"] == c["commentHex"])
        answer.append({"commentHex": c["commentHex"], "commenterHex": c["commenterHex"], "parentHex": c["parentHex"],
                       "markdown": c["markdown"], "html": c.get("html") or to_html(c["markdown"]),
                       "creationDate": c["creationDate"], "repliesCount": replies, "score": 0, "deleted": False})
    return {"success": True, "comments": answer, "totalComments": len(roots),
            "isModerator": bool(reader and reader["isModerator"]),
            "commenters": {c["commenterHex"]: commenters[c["commenterHex"]] for c in listed}}


def to_html(markdown):
    return "<p>%s</p>" % html.escape(markdown)


def failure(message):
    return {"success": False, "message": message}


def comment_get(path, q):
    if path == "/api/commenter/token/new":
        token = new_hex()
        tokens[token] = None
        return 200, {"success": True, "commenterToken": token}
    if path == "/api/oauth/yowindow/callback":
        # The sign-in service's account token names the account: the same account is the same
        # commenter; a new one becomes a commenter named after its token.
        token, account = q.get("commenterToken"), q.get("googleAccessToken")
        if token not in tokens or not account:
            return 400, failure("Unknown commenter token")
        if account not in accounts:
            hex = new_hex()
            commenters[hex] = {"commenterHex": hex, "name": "Reader %s" % account[:4], "isModerator": False}
            accounts[account] = hex
        tokens[token] = accounts[account]
        return 200, {"success": True}
    return 404, failure("Unknown request")


def comment_post(path, body, now):
    """The comment API's POST requests; the caller is whoever the body's commenterToken names."""
    me = commenter_of(body.get("commenterToken"))
    if path == "/api/comment/rootlist":
        return root_list(body)
    if path == "/api/commenter/self":
        return {"success": True, "commenter": me} if me else failure("Unknown commenter token")
    if me is None:
        return failure("Sign in first")
    if path == "/api/comment/new":
        parent = body.get("parentHex") or "root"
        if parent != "root" and not any(c["commentHex"] == parent for c in comments):
            return failure("Unknown parent comment")
        comment = {"commentHex": new_hex(), "path": body.get("path"), "commenterHex": me["commenterHex"],
                   "parentHex": parent, "creationDate": now.strftime(COMMENT_DATE),
                   "markdown": body.get("markdown", ""), "html": to_html(body.get("markdown", ""))}
        comments.append(comment)
        return {"success": True, "commentHex": comment["commentHex"], "html": comment["html"], "state": "approved"}
    if path == "/api/comment/delete":
        comment = next((c for c in comments if c["commentHex"] == body.get("commentHex") and not c.get("deleted")), None)
        if comment is None:
            return failure("Unknown comment")
        if comment["commenterHex"] != me["commenterHex"] and not me["isModerator"]:
            return failure("Not allowed")
        comment["deleted"] = True
        return {"success": True}
    if path == "/api/commenter/melraRel":
        return {"success": True, "melraRel": [{"commenterHex": h, "name": commenters[h]["name"]}
                                              for h in sorted(blocks.get(me["commenterHex"], ()))]}
    hex = body.get("commenterHex")
    if hex not in commenters:
        return failure("Unknown commenter")
    if path == "/api/commenter/block":
        blocks.setdefault(me["commenterHex"], set()).add(hex)
        return {"success": True}
    if path == "/api/commenter/unblock":
        blocks.get(me["commenterHex"], set()).discard(hex)
        return {"success": True}
    if path in ("/api/commenter/ban", "/api/commenter/unban"):
        if not me["isModerator"]:
            return failure("Not a moderator")
        (banned.add if path.endswith("/ban") else banned.discard)(hex)
        return {"success": True}
    return failure("Unknown request")


RADAR_TOKEN = "/authorize/token"
RADAR_CAPABILITIES = "/api/v1/capabilities"
RADAR_TILE = "/api/v1/tile/"
RADAR_TOKEN_SECONDS = 3600
RADAR_STEP = timedelta(minutes=15)
# the layers the app asks for by id: (title, whether its times are a forecast)
RADAR_LAYERS = {1: ("Precipitation forecast", True), 2: ("Precipitation forecast, 15 min", True),
                3: ("Radar, Europe", False), 4: ("Radar, North America", False),
                5: ("Radar, Australia", False), 6: ("Radar, Eastern Asia", False)}
# the radar looks back 3 hours and the forecast ahead 24
RADAR_PAST_STEPS = 12
RADAR_FORECAST_STEPS = 96
# the radar's legend colour of each precipitation mode, and how far around a place it is drawn
RADAR_COLOURS = {"rain": (0, 165, 65), "snowAndRain": (255, 200, 222), "snow": (60, 240, 250)}
RADAR_RADIUS_KM = 50
RADAR_ALPHA = 200
radar_tokens = set()


def radar_token():
    token = secrets.token_hex(16)
    radar_tokens.add(token)
    return {"token_type": "bearer", "expires_in": RADAR_TOKEN_SECONDS, "access_token": token}


def radar_time(t):
    return t.strftime("%Y-%m-%dT%H:%M:%S")


def radar_capabilities(now):
    """Each layer's times in 15-minute steps (the radar's up to now, the forecasts' from now on),
    over the whole map from zoom 1."""
    start = now.replace(minute=now.minute // 15 * 15, second=0, microsecond=0)
    images = []
    for layer, (title, forecast) in RADAR_LAYERS.items():
        steps = range(RADAR_FORECAST_STEPS + 1) if forecast else range(-RADAR_PAST_STEPS, 1)
        times = [radar_time(start + i * RADAR_STEP) for i in steps]
        images.append({"id": layer, "title": title,
                       "times": {"updated": iso(now), "current": 0 if forecast else len(times) - 1, "available": times},
                       "extent": {"minLat": -85.05, "maxLat": 85.05, "minLon": -180, "maxLon": 180, "minZoom": 1, "maxZoom": 12}})
    return {"images": images}


def radar_tile(z, x, y, t):
    """A 256-pixel RGBA tile (Web Mercator): transparent, but for the pixels within RADAR_RADIUS_KM
    of each place that has precipitation at time t, in its mode's colour."""
    size = 256
    world = size * 2 ** z
    pixels = bytearray(size * size * 4)
    for loc in DATA["locations"]:
        colour = RADAR_COLOURS.get(moment(loc, t)["sky"]["precipitation"]["mode"])
        if colour is None:
            continue
        lat = math.radians(loc["latitude"])
        cx = (loc["longitude"] + 180) / 360 * world - x * size
        cy = (1 - math.log(math.tan(lat) + 1 / math.cos(lat)) / math.pi) / 2 * world - y * size
        radius = RADAR_RADIUS_KM / (40075 * math.cos(lat) / world)
        for py in range(max(0, int(cy - radius)), min(size, int(cy + radius) + 1)):
            for px in range(max(0, int(cx - radius)), min(size, int(cx + radius) + 1)):
                if (px + 0.5 - cx) ** 2 + (py + 0.5 - cy) ** 2 <= radius ** 2:
                    pixels[(py * size + px) * 4:(py * size + px + 1) * 4] = bytes(colour + (RADAR_ALPHA,))
    return png(size, size, lambda row: bytes(pixels[row * size * 4:(row + 1) * size * 4]), 6)


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def comments(self, path, query=None, body=None):
        """A comment API request: a GET with its query, or a POST with its JSON body."""
        with comment_lock:
            status, answer = comment_get(path, query) if body is None else (200, comment_post(path, body, datetime.now(timezone.utc)))
        self.answer(status, answer)

    def not_found(self):
        self.send_response(404)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", "9")
        self.end_headers()
        self.wfile.write(b"Not found")

    def landscape(self, answer):
        if answer is None:
            return self.not_found()
        status, body = answer
        if isinstance(body, dict):
            return self.answer(status, body)
        self.send_response(status)
        self.send_header("Content-Type", body[0])
        self.send_header("Content-Length", str(len(body[1])))
        self.end_headers()
        self.wfile.write(body[1])

    def radar(self, path, now):
        """A radar request with a token the server gave: the capabilities, or a tile."""
        if self.headers.get("Authorization", "").removeprefix("Bearer ") not in radar_tokens:
            return self.answer(401, {"error": "Unauthorized"})
        if path == RADAR_CAPABILITIES:
            return self.answer(200, radar_capabilities(now))
        parts = path[len(RADAR_TILE):].removesuffix(".png").split("/")
        if len(parts) != 5 or not all(p.isdigit() for p in parts[:4]) or int(parts[0]) not in RADAR_LAYERS:
            return self.not_found()
        try:
            t = datetime.strptime(parts[4], "%Y-%m-%dT%H:%M:%S").replace(tzinfo=timezone.utc)
        except ValueError:
            return self.answer(400, {"error": "Invalid date format"})
        self.landscape((200, ("image/png", radar_tile(int(parts[1]), int(parts[2]), int(parts[3]), t))))

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        now = datetime.now(timezone.utc)
        if url.path == RADAR_CAPABILITIES or url.path.startswith(RADAR_TILE):
            return self.radar(url.path, now)
        if url.path in LANDSCAPE_API or url.path.startswith(LANDSCAPE_FILES):
            return self.landscape(landscape_get(url.path, q))
        if url.path.startswith(COMMENT_PATHS):
            return self.comments(url.path, query=q)
        if url.path.startswith(APPDATA_COVERS):
            cover = appdata_get(url.path)
            return self.landscape((200, cover) if cover else None)
        if url.path == SEARCH_PATH:
            return self.answer(200, autocomplete(q))
        if url.path != WEATHER_PATH:
            return self.not_found()
        request = q.get("request")
        if request == "station_list":
            return self.answer(200, station_list(float(q["lat"]), float(q["lon"])))
        if request in ("current", "forecast"):
            loc = find(q.get("location"))
        elif request == "world" and q.get("id") == "auto":
            loc = LOCATIONS[DATA["home"]]
        elif request == "world" and "id" in q:
            loc = find(q["id"])
        elif request == "world" and "lat" in q:
            loc = nearest(float(q["lat"]), float(q["lon"]))
        else:
            return self.not_found()
        if loc is None:
            return self.answer(404, {"error": {"$t": "Location not found"}})
        if request == "world":
            return self.answer(200, world(loc, now))
        return self.answer(200, (current if request == "current" else forecast)(loc, q, now))

    def do_POST(self):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        if url.path.startswith(COMMENT_PATHS):
            return self.comments(url.path, body=json.loads(self.rfile.read(length) or b"{}"))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode(), keep_blank_values=True).items()}
        if url.path == RADAR_TOKEN:
            return self.answer(200, radar_token())
        if url.path in LANDSCAPE_API:
            return self.landscape(landscape_post(url.path, {k: v[0] for k, v in parse_qs(url.query).items()}))
        if url.path != WEATHER_PATH or form.get("weather") not in REPORT_SKY:
            return self.not_found()
        loc = find(form.get("locationId")) or nearest(float(form["lat"]), float(form["lon"]))
        observed = datetime.fromisoformat(form["utc_observed"].rstrip("Zz")).replace(tzinfo=timezone.utc)
        reports[loc["id"]] = (form["weather"], observed)
        self.answer(200, {"result": "ok"})


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    port = parser.parse_args().port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()
