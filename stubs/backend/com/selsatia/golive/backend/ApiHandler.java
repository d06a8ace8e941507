// Stand-in for the app's backend API: the HTTP side of BackendStandIn. Routes each request by
// method and path (as BasApiData and BasApiImages call them) and answers from BackendStandIn's
// state. Dates in JSON are UTC with a literal Z and no milliseconds; errors are JSON objects
// with "code" and "message".
package com.selsatia.golive.backend;

import com.selsatia.golive.backend.BackendStandIn.Session;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import static com.selsatia.golive.backend.BackendStandIn.HOUR;

final class ApiHandler implements HttpHandler {

    private static final DateTimeFormatter JSON_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter BAS_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx", Locale.US).withZone(ZoneOffset.UTC);
    private static final String LICENSE_PATH = "/drm/widevine/license";

    /** An error reply: the status and the JSON body {"code":..,"message":..}. */
    private static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A non-JSON reply (image, manifest). */
    private static final class Raw {
        final String type;
        final byte[] body;

        Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private final BackendStandIn b;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

    ApiHandler(BackendStandIn backend) {
        this.b = backend;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            b.requestLog.add(method + " " + path);
            String body = new String(readAll(ex), StandardCharsets.UTF_8);
            Object reply;
            int status = 200;
            try {
                reply = route(ex, method, path.substring(1).split("/"), body);
                if (reply == null) {
                    status = 204;
                }
            } catch (Fail f) {
                status = f.status;
                reply = map("code", f.code, "message", f.getMessage());
                if (status == 401) {
                    ex.getResponseHeaders().add("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                }
            }
            ex.getResponseHeaders().add("BAS-Time", BAS_TIME.format(Instant.now()));
            if (reply == null) {
                ex.sendResponseHeaders(status, -1);
                return;
            }
            byte[] bytes;
            if (reply instanceof Raw) {
                ex.getResponseHeaders().add("Content-Type", ((Raw) reply).type);
                bytes = ((Raw) reply).body;
            } else {
                ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
                bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException e) {
            byte[] bytes = gson.toJson(map("code", "SYSTEM_ERROR", "message", String.valueOf(e)))
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    private Object route(HttpExchange ex, String m, String[] s, String body) {
        if (is(m, s, "POST", "/oauth/*/token")) {
            return token(s[1], parseQuery(body));
        }
        if (is(m, s, "POST", "/logout")) {
            Session session = session(ex);
            if (session != null) {
                b.endSession(session);
            }
            return null;
        }
        if (("/" + String.join("/", s)).equals(LICENSE_PATH)) {
            throw new Fail(403, "LICENSE_REFUSED", "no licence is granted for this device");
        }
        if (is(m, s, "GET", "/img/*/*/*")) {
            return png(s[1], channel(s[2]));
        }
        if (is(m, s, "GET", "/stream/*/*")) {
            return manifest(channel(s[1]), s[2]);
        }
        if (is(m, s, "POST", "/api/notification/*/checkversion")) {
            return checkVersion(s[2], json(body));
        }
        if (is(m, s, "GET", "/api/channels/*/images/*")) {
            return images(channel(s[2]), s[4], parseQuery(ex.getRequestURI().getRawQuery()));
        }
        if (!"api".equals(s[0])) {
            throw new Fail(404, "RESOURCE_NOT_FOUND", "no such resource");
        }
        Session session = session(ex);
        if (session == null) {
            throw new Fail(401, "NOT_AUTHENTICATED", "missing, unknown or expired access token");
        }
        BackendStandIn.User user = session.user;
        if (is(m, s, "GET", "/api/devices/channels")) {
            return channels();
        }
        if (is(m, s, "GET", "/api/devices/token")) {
            return map("token", BackendStandIn.randomToken());
        }
        if (is(m, s, "POST", "/api/devices/allowUsageStats")) {
            JsonObject o = json(body);
            if (!o.has("allow")) {
                throw new Fail(400, "INVALID_INPUT", "allow is required");
            }
            b.usageStats.put(user.username, o.get("allow").getAsBoolean());
            return null;
        }
        if (is(m, s, "POST", "/api/devices")) {
            return registerDevice(session, json(body));
        }
        if (is(m, s, "GET", "/api/devices")) {
            List<Object> devices = new ArrayList<>();
            synchronized (user.devices) {
                for (BackendStandIn.DeviceRec d : user.devices) {
                    devices.add(map("deviceId", d.deviceId, "friendlyName", d.friendlyName,
                            "operatorControlled", d.operatorControlled, "deviceType", d.deviceType));
                }
            }
            return map("ottAccountId", user.ottAccountId, "devices", devices);
        }
        if (is(m, s, "DELETE", "/api/devices/*")) {
            deleteDevice(session, s[2]);
            return null;
        }
        if (is(m, s, "GET", "/api/drm/widevine/config")) {
            return map("licenseServerUrl", b.baseUrl() + LICENSE_PATH);
        }
        if (is(m, s, "GET", "/api/search")) {
            String q = parseQuery(ex.getRequestURI().getRawQuery()).get("q");
            return events(matching(pastProgs(System.currentTimeMillis()), q));
        }
        if (is(m, s, "POST", "/api/search/past") || is(m, s, "POST", "/api/search/future")) {
            return search("past".equals(s[2]), json(body));
        }
        if (is(m, s, "GET", "/api/playlists")) {
            List<Object> list = new ArrayList<>();
            for (BackendStandIn.Playlist p : b.data.playlists) {
                list.add(map("name", p.name, "description", p.description));
            }
            return list;
        }
        if (is(m, s, "GET", "/api/playlists/*")) {
            return playlist(s[2]);
        }
        if (is(m, s, "POST", "/api/epg/grid")) {
            return grid(json(body));
        }
        if (is(m, s, "GET", "/api/epg/grid/*/*")) {
            BackendStandIn.Chan c = channel(s[3]);
            BackendStandIn.Prog p = prog(c, s[4]);
            return map("id", p.id(), "description", p.item.description,
                    "previewUrl", imageUrl("preview", c, String.valueOf(p.id())), "dash", streamUrl(p),
                    "availabilityTime", date(p.stop + b.catchupDelay));
        }
        throw new Fail(404, "RESOURCE_NOT_FOUND", "no such resource");
    }

    // ---- authentication ----

    private Object token(String operatorId, Map<String, String> form) {
        checkOperator(operatorId);
        String grant = form.get("grant_type");
        b.grantLog.add(String.valueOf(grant));
        Session s;
        if ("password".equals(grant)) {
            BackendStandIn.User u = b.users.get(String.valueOf(form.get("username")));
            if (u == null || !u.password.equals(form.get("password"))) {
                throw new Fail(401, "INVALID_CREDENTIALS", "wrong username or password");
            }
            if (u.locked) {
                throw new Fail(423, "ACCOUNT_LOCKED", "the account is locked");
            }
            s = b.newSession(u, form.get("scope"));
        } else if ("refresh_token".equals(grant)) {
            s = b.refresh(String.valueOf(form.get("refresh_token")));
            if (s == null) {
                throw new Fail(401, "INVALID_GRANT", "unknown or revoked refresh token");
            }
            if (s.user.locked) {
                b.endSession(s);
                throw new Fail(423, "ACCOUNT_LOCKED", "the account is locked");
            }
        } else {
            throw new Fail(400, "INVALID_INPUT", "unsupported grant_type");
        }
        return map("access_token", s.accessToken, "token_type", "Bearer",
                "expires_in", b.data.accessTokenSeconds, "refresh_token", s.refreshToken);
    }

    /** The valid session of the request's bearer token, or null. */
    private Session session(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        Session s = b.byAccess.get(header.substring(7).trim());
        return s != null && s.accessExpires > System.currentTimeMillis() ? s : null;
    }

    private void checkOperator(String operatorId) {
        if (!b.data.operatorId.equals(operatorId)) {
            throw new Fail(404, "RESOURCE_NOT_FOUND", "unknown operator " + operatorId);
        }
    }

    private Object checkVersion(String operatorId, JsonObject request) {
        checkOperator(operatorId);
        String version = str(request, "appVersion");
        if (version == null) {
            throw new Fail(400, "INVALID_INPUT", "appVersion is required");
        }
        boolean ok = compareVersions(version, b.minimumAppVersion) >= 0;
        return map("status", ok ? "VERSION_OK" : "FORCE_UPGRADE", "appStoreUrl", ok ? "" : b.data.appStoreUrl);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(part(x, i), part(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- devices ----

    private Object registerDevice(Session session, JsonObject device) {
        String id = str(device, "deviceId");
        if (id == null || id.isEmpty()) {
            throw new Fail(400, "INVALID_INPUT", "device id is required");
        }
        BackendStandIn.User user = session.user;
        synchronized (user.devices) {
            if (findDevice(user, id) == null) {
                if (user.devices.size() >= user.deviceLimit) {
                    throw new Fail(400, "DEVICE_LIMIT_EXCEEDED", "the account has reached its limit of "
                            + user.deviceLimit + " devices");
                }
                BackendStandIn.DeviceRec d = new BackendStandIn.DeviceRec();
                d.deviceId = id;
                d.friendlyName = "Android device";
                d.deviceType = "Handheld";
                user.devices.add(d);
            }
        }
        session.deviceId = id;
        return map("ottAccountId", user.ottAccountId);
    }

    private void deleteDevice(Session session, String deviceId) {
        BackendStandIn.User user = session.user;
        synchronized (user.devices) {
            BackendStandIn.DeviceRec d = findDevice(user, deviceId);
            if (d == null) {
                throw new Fail(404, "RESOURCE_NOT_FOUND", "no such device");
            }
            if (d.operatorControlled) {
                throw new Fail(400, "DEVICE_REMOVAL_EXCEEDED", "operator-controlled devices cannot be removed");
            }
            user.devices.remove(d);
        }
        // the removed device is signed out, wherever it is
        List<Session> ended = new ArrayList<>();
        for (Session s : b.byAccess.values()) {
            if (s.user == user && s != session && deviceId.equals(s.deviceId)) {
                ended.add(s);
            }
        }
        ended.forEach(b::endSession);
    }

    private static BackendStandIn.DeviceRec findDevice(BackendStandIn.User user, String id) {
        for (BackendStandIn.DeviceRec d : user.devices) {
            if (d.deviceId.equals(id)) {
                return d;
            }
        }
        return null;
    }

    // ---- channels, EPG, search, playlists ----

    private Object channels() {
        long now = System.currentTimeMillis();
        List<Object> list = new ArrayList<>();
        for (BackendStandIn.Chan c : b.data.channels) {
            List<Object> programs = new ArrayList<>();
            for (BackendStandIn.Prog p : BackendStandIn.progs(c, now - b.data.channelHoursBack * HOUR,
                    now + b.data.channelHoursAhead * HOUR, false)) {
                programs.add(map("id", p.id(), "title", p.item.title, "description", p.item.description,
                        "video_url_android", streamUrl(p), "video_url_ios", streamUrl(p),
                        "start", date(p.start), "stop", date(p.stop)));
            }
            String live = b.baseUrl() + "/stream/" + c.id + "/live.mpd";
            list.add(map("id", c.id, "name", c.name, "logo", imageUrl("logo", c, "logo"),
                    "video_url_android", live, "video_url_ios", live, "live_mode", c.live_mode,
                    "startover_behavior", c.startover_behavior, "description", c.description,
                    "programs", programs));
        }
        return map("channels", list, "token", BackendStandIn.randomToken(),
                "token_expire", date(now + b.data.channelTokenHours * HOUR));
    }

    private Object grid(JsonObject request) {
        JsonElement ids = request.get("channelsIds");
        if (ids == null || !ids.isJsonArray()) {
            throw new Fail(400, "INVALID_INPUT", "channelsIds is required");
        }
        long now = System.currentTimeMillis();
        List<Object> channels = new ArrayList<>();
        for (JsonElement id : (JsonArray) ids) {
            BackendStandIn.Chan c = b.channel(id.getAsInt());
            if (c == null) {
                continue;
            }
            List<Object> programs = new ArrayList<>();
            // one programme more than the window: the app takes each programme's end from the next start
            for (BackendStandIn.Prog p : BackendStandIn.progs(c, now - b.data.epgHoursBack * HOUR,
                    now + b.data.epgHoursAhead * HOUR, true)) {
                programs.add(map("id", p.id(), "title", p.item.title, "startDate", date(p.start),
                        "expirationDate", date(expiry(p))));
            }
            channels.add(map("id", c.id, "programs", programs));
        }
        return map("epgGridCacheTimeMins", b.data.epgGridCacheTimeMins, "channels", channels);
    }

    private Object search(boolean past, JsonObject request) {
        String stamp = str(request, "timeStamp");
        long time = stamp != null ? parseDate(stamp) : System.currentTimeMillis();
        List<BackendStandIn.Prog> found = matching(past ? pastProgs(time) : futureProgs(time), str(request, "query"));
        int page = request.has("pageNumber") ? request.get("pageNumber").getAsInt() : -1;
        int size = request.has("elementsToShowOnPage") ? request.get("elementsToShowOnPage").getAsInt() : -1;
        List<BackendStandIn.Prog> shown = found;
        if (page >= 1 && size >= 1) {
            int from = Math.min(found.size(), (page - 1) * size);
            shown = found.subList(from, Math.min(found.size(), from + size));
        }
        return map("totalCount", found.size(), "itemList", events(shown));
    }

    private Object playlist(String name) {
        for (BackendStandIn.Playlist playlist : b.data.playlists) {
            if (playlist.name.equals(name)) {
                List<BackendStandIn.Prog> past = pastProgs(System.currentTimeMillis());
                if (playlist.titles == null) {
                    return events(past.subList(0, Math.min(playlist.count, past.size())));
                }
                List<BackendStandIn.Prog> picked = new ArrayList<>();
                for (String title : playlist.titles) {
                    past.stream().filter(p -> p.item.title.equals(title)).findFirst().ifPresent(picked::add);
                }
                return events(picked);
            }
        }
        throw new Fail(404, "RESOURCE_NOT_FOUND", "no such playlist");
    }

    /** Programmes that ended by the given time and are still in catch-up, latest first. */
    private List<BackendStandIn.Prog> pastProgs(long time) {
        List<BackendStandIn.Prog> list = new ArrayList<>();
        for (BackendStandIn.Chan c : b.data.channels) {
            for (BackendStandIn.Prog p : BackendStandIn.progs(c, time - b.data.catchupHours * HOUR, time, false)) {
                if (p.stop <= time && expiry(p) > time) {
                    list.add(p);
                }
            }
        }
        list.sort(Comparator.comparingLong((BackendStandIn.Prog p) -> -p.stop).thenComparingInt(p -> p.ch.id));
        return list;
    }

    /** Programmes starting after the given time, within the EPG range, earliest first. */
    private List<BackendStandIn.Prog> futureProgs(long time) {
        List<BackendStandIn.Prog> list = new ArrayList<>();
        for (BackendStandIn.Chan c : b.data.channels) {
            for (BackendStandIn.Prog p : BackendStandIn.progs(c, time, time + b.data.epgHoursAhead * HOUR, false)) {
                if (p.start > time) {
                    list.add(p);
                }
            }
        }
        list.sort(Comparator.comparingLong((BackendStandIn.Prog p) -> p.start).thenComparingInt(p -> p.ch.id));
        return list;
    }

    private static List<BackendStandIn.Prog> matching(List<BackendStandIn.Prog> progs, String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<BackendStandIn.Prog> list = new ArrayList<>();
        for (BackendStandIn.Prog p : progs) {
            if (p.item.title.toLowerCase(Locale.ROOT).contains(q)) {
                list.add(p);
            }
        }
        return list;
    }

    private List<Object> events(List<BackendStandIn.Prog> progs) {
        List<Object> list = new ArrayList<>();
        for (BackendStandIn.Prog p : progs) {
            list.add(map("id", p.id(), "title", p.item.title, "description", p.item.description,
                    "video_url_android", streamUrl(p), "video_url_ios", streamUrl(p),
                    "start", date(p.start), "stop", date(p.stop), "channel_id", p.ch.id,
                    "channel_display_name", p.ch.name, "channel_logo", imageUrl("logo", p.ch, "logo"),
                    "thumb", imageUrl("preview", p.ch, String.valueOf(p.id())), "expiry_time", date(expiry(p))));
        }
        return list;
    }

    /** A basic channel (no time shift) has no catch-up window. */
    private long expiry(BackendStandIn.Prog p) {
        return "basic".equals(p.ch.live_mode) ? p.stop : p.stop + b.data.catchupHours * HOUR;
    }

    private BackendStandIn.Chan channel(String id) {
        BackendStandIn.Chan c = null;
        try {
            c = b.channel(Integer.parseInt(id));
        } catch (NumberFormatException ignored) {
            // not a channel id
        }
        if (c == null) {
            throw new Fail(404, "RESOURCE_NOT_FOUND", "no such channel");
        }
        return c;
    }

    private BackendStandIn.Prog prog(BackendStandIn.Chan c, String id) {
        BackendStandIn.Prog p = null;
        try {
            p = b.progById(c, Integer.parseInt(id));
        } catch (NumberFormatException ignored) {
            // not a programme id
        }
        if (p == null) {
            throw new Fail(404, "RESOURCE_NOT_FOUND", "no such programme");
        }
        return p;
    }

    // ---- images and streams ----

    private Object images(BackendStandIn.Chan c, String kind, Map<String, String> query) {
        long now = System.currentTimeMillis();
        if ("preview".equals(kind) || "thumb".equals(kind)) {
            return map("url", imageUrl(kind, c, String.valueOf(now / 1000)), "time", date(now));
        }
        if (!"thumbs".equals(kind)) {
            throw new Fail(404, "RESOURCE_NOT_FOUND", "no such image");
        }
        int count;
        try {
            count = Integer.parseInt(String.valueOf(query.get("count")));
        } catch (NumberFormatException e) {
            throw new Fail(400, "INVALID_INPUT", "count must be a number");
        }
        long start = parseDate(query.get("startTime"));
        long end = parseDate(query.get("endTime"));
        if (count < 1 || count > 200 || end < start) {
            throw new Fail(400, "INVALID_INPUT", "bad count or time range");
        }
        List<Object> thumbs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            long t = count == 1 ? start : start + (end - start) * i / (count - 1);
            thumbs.add(map("url", imageUrl("thumb", c, String.valueOf(t / 1000)), "time", date(t)));
        }
        return thumbs;
    }

    private String imageUrl(String kind, BackendStandIn.Chan c, String key) {
        return b.baseUrl() + "/img/" + kind + "/" + c.id + "/" + key + ".png";
    }

    /** A solid PNG in the channel's colour; its size depends on the kind of image. */
    private Raw png(String kind, BackendStandIn.Chan c) {
        byte[] bytes = pngs.computeIfAbsent(kind + "/" + c.id, key -> {
            int w = "logo".equals(kind) ? 96 : "thumb".equals(kind) ? 160 : 480;
            int h = "logo".equals(kind) ? 96 : w * 9 / 16;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int rgb = Integer.parseInt(c.color.substring(1), 16);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
        return new Raw("image/png", bytes);
    }

    private String streamUrl(BackendStandIn.Prog p) {
        return b.baseUrl() + "/stream/" + p.ch.id + "/" + p.id() + ".mpd";
    }

    /**
     * A DASH manifest for the channel's live stream ("live.mpd") or one programme ("ID.mpd").
     * availabilityStartTime is the programme start and the first S@t of the video timeline (timescale
     * 1000) is 0: the first segment starts there, the offset IncreasingStreamHelper reads.
     * A programme still on air is a live ("dynamic") stream like the channel's, its window growing;
     * one past its catch-up time, or of a basic channel, is not served.
     */
    private Raw manifest(BackendStandIn.Chan c, String file) {
        if (!file.endsWith(".mpd")) {
            throw new Fail(404, "RESOURCE_NOT_FOUND", "no such stream");
        }
        String name = file.substring(0, file.length() - 4);
        long now = System.currentTimeMillis();
        BackendStandIn.Prog p = "live".equals(name) ? BackendStandIn.progAt(c, now) : prog(c, name);
        boolean live = "live".equals(name) || now < p.stop;
        if (now >= expiry(p) || !"live".equals(name) && "basic".equals(c.live_mode)) {
            throw new Fail(404, "RESOURCE_NOT_FOUND", "the programme is not available");
        }
        long length = p.stop - p.start;
        String timing = live
                ? "type=\"dynamic\" minimumUpdatePeriod=\"PT10S\" timeShiftBufferDepth=\"PT" + length / 1000 + "S\""
                : "type=\"static\" mediaPresentationDuration=\"PT" + length / 1000 + "S\"";
        String timeline = "<SegmentTimeline><S t=\"0\" d=\"4000\"/></SegmentTimeline>";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" "
                + timing + " availabilityStartTime=\"" + date(p.start) + "\" minBufferTime=\"PT2S\">\n"
                + " <Period id=\"" + p.id() + "\" start=\"PT0S\">\n"
                + "  <AdaptationSet mimeType=\"video/mp4\" segmentAlignment=\"true\">\n"
                + "   <SegmentTemplate timescale=\"1000\" initialization=\"v/init.mp4\" media=\"v/$Time$.m4s\">"
                + timeline + "</SegmentTemplate>\n"
                + "   <Representation id=\"v-high\" codecs=\"avc1.4d401f\" width=\"1280\" height=\"720\" bandwidth=\"2500000\"/>\n"
                + "   <Representation id=\"v-low\" codecs=\"avc1.4d401e\" width=\"640\" height=\"360\" bandwidth=\"600000\"/>\n"
                + "   <Representation id=\"v-mobile\" codecs=\"avc1.42c00d\" width=\"320\" height=\"180\" bandwidth=\"96000\"/>\n"
                + "  </AdaptationSet>\n"
                + audio("en") + audio("de")
                + "  <AdaptationSet mimeType=\"text/vtt\" lang=\"en\"><Representation id=\"t-en\" bandwidth=\"1000\">"
                + "<BaseURL>t/en.vtt</BaseURL></Representation></AdaptationSet>\n"
                + " </Period>\n</MPD>\n";
        return new Raw("application/dash+xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String audio(String lang) {
        return "  <AdaptationSet mimeType=\"audio/mp4\" lang=\"" + lang + "\">"
                + "<SegmentTemplate timescale=\"1000\" initialization=\"a-" + lang + "/init.mp4\" media=\"a-" + lang
                + "/$Time$.m4s\"/><Representation id=\"a-" + lang + "\" codecs=\"mp4a.40.2\" bandwidth=\"128000\"/>"
                + "</AdaptationSet>\n";
    }

    // ---- small helpers ----

    private static boolean is(String method, String[] segments, String wantedMethod, String pattern) {
        String[] p = pattern.substring(1).split("/");
        if (!method.equals(wantedMethod) || p.length != segments.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!"*".equals(p[i]) && !p[i].equals(segments[i])) {
                return false;
            }
        }
        return true;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String date(long millis) {
        return JSON_DATE.format(Instant.ofEpochMilli(millis));
    }

    private static long parseDate(String text) {
        try {
            return Instant.parse(String.valueOf(text)).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new Fail(400, "INVALID_INPUT", "bad date: " + text);
        }
    }

    private static JsonObject json(String body) {
        try {
            JsonElement e = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body);
            if (!e.isJsonObject()) {
                throw new Fail(400, "INVALID_INPUT", "a JSON object is expected");
            }
            return e.getAsJsonObject();
        } catch (RuntimeException e) {
            if (e instanceof Fail) {
                throw e;
            }
            throw new Fail(400, "INVALID_INPUT", "malformed JSON");
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static Map<String, String> parseQuery(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }
}
