// Stand-in for the app's backend API (the "BAS" server behind data/service/BasApiData and
// BasApiImages): a small HTTP server on the loopback address with a free port, its data in
// stubs/backend/backend-data.json (system property "backend.data" overrides the path). It checks
// passwords, issues random tokens, keeps a device registry per account, lays the programme
// schedules out around the current time and serves placeholder images, DASH manifests and a
// licence endpoint that always refuses. The HTTP side is in ApiHandler.
package com.selsatia.golive.backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendStandIn {

    static final long MINUTE = 60_000L;
    static final long HOUR = 60 * MINUTE;

    // ---- data file shapes (read by Gson) ----
    static class Data {
        String operatorId;
        String minimumAppVersion;
        String appStoreUrl;
        long accessTokenSeconds;
        int channelTokenHours;
        int epgGridCacheTimeMins;
        int channelHoursBack, channelHoursAhead, epgHoursBack, epgHoursAhead;
        int catchupHours;
        int catchupDelayMinutes;
        List<User> users;
        List<Chan> channels;
        List<Playlist> playlists;
    }

    static class User {
        String username, password, ottAccountId;
        int deviceLimit;
        boolean locked;
        List<DeviceRec> devices;
    }

    static class DeviceRec {
        String deviceId, friendlyName, deviceType;
        boolean operatorControlled;
    }

    static class Chan {
        int id;
        String name, live_mode, startover_behavior, color, description;
        int phaseMinutes;
        List<Item> schedule;
        transient long anchor;
        transient long[] prefix; // prefix[i] = offset of item i in one cycle; prefix[n] = cycle length
    }

    static class Item {
        String title, description;
        int minutes;
    }

    static class Playlist {
        String name, description;
        List<String> titles;
        int count;
    }

    /** One programme of a channel's schedule: the k-th one after the channel's anchor. */
    static final class Prog {
        final Chan ch;
        final long k;
        final long start, stop;
        final Item item;

        Prog(Chan ch, long k, long start, long stop, Item item) {
            this.ch = ch;
            this.k = k;
            this.start = start;
            this.stop = stop;
            this.item = item;
        }

        int id() {
            return ch.id * 100_000 + 50_000 + (int) k;
        }
    }

    /** A login: one access token and one refresh token, bound to a user and a device. */
    static final class Session {
        final User user;
        volatile String deviceId;
        final String accessToken = randomToken();
        final String refreshToken = randomToken();
        volatile long accessExpires;

        Session(User user, String deviceId, long accessExpires) {
            this.user = user;
            this.deviceId = deviceId;
            this.accessExpires = accessExpires;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final Data data;
    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, Session> byAccess = new ConcurrentHashMap<>();
    final Map<String, Session> byRefresh = new ConcurrentHashMap<>();
    final Map<String, Boolean> usageStats = new ConcurrentHashMap<>();
    final List<String> requestLog = new CopyOnWriteArrayList<>();
    final List<String> grantLog = new CopyOnWriteArrayList<>();
    volatile String minimumAppVersion;
    volatile long catchupDelay;

    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    private BackendStandIn(Data data) {
        this.data = data;
        this.minimumAppVersion = data.minimumAppVersion;
        this.catchupDelay = data.catchupDelayMinutes * MINUTE;
        for (User u : data.users) {
            if (u.devices == null) {
                u.devices = new ArrayList<>();
            }
            u.devices = Collections.synchronizedList(new ArrayList<>(u.devices));
            users.put(u.username, u);
        }
        final long startMinute = System.currentTimeMillis() / MINUTE * MINUTE;
        for (Chan c : data.channels) {
            c.anchor = startMinute - c.phaseMinutes * MINUTE;
            c.prefix = new long[c.schedule.size() + 1];
            for (int i = 0; i < c.schedule.size(); i++) {
                c.prefix[i + 1] = c.prefix[i] + c.schedule.get(i).minutes * MINUTE;
            }
        }
    }

    /** Loads the data file and starts serving on the loopback address, on a free port. */
    public static BackendStandIn start() {
        try {
            BackendStandIn backend = new BackendStandIn(loadData());
            InetAddress loopback = InetAddress.getLoopbackAddress();
            backend.server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            backend.executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            backend.server.setExecutor(backend.executor);
            backend.server.createContext("/", new ApiHandler(backend));
            backend.server.start();
            String host = loopback.getHostAddress();
            if (loopback instanceof Inet6Address) {
                host = "[" + host + "]";
            }
            backend.baseUrl = "http://" + host + ":" + backend.server.getAddress().getPort();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    private static Data loadData() throws IOException {
        Path path = Paths.get(System.getProperty("backend.data", "stubs/backend/backend-data.json"));
        InputStream in = Files.exists(path) ? Files.newInputStream(path)
                : BackendStandIn.class.getResourceAsStream("/backend-data.json");
        if (in == null) {
            throw new IOException("backend data file not found: " + path.toAbsolutePath());
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Data.class);
        }
    }

    /**
     * Base URL for Settings.saveBackendBaseUrl, without a trailing slash (the API paths start with
     * one), e.g. http://127.0.0.1:40123.
     */
    public String baseUrl() {
        return baseUrl;
    }

    /** The operator id the backend answers to, for Settings.saveOperatorId. */
    public String operatorId() {
        return data.operatorId;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- what an operator can change while it runs ----

    /** Apps below this version get FORCE_UPGRADE from checkversion. */
    public void setMinimumAppVersion(String version) {
        minimumAppVersion = version;
    }

    /** A programme's catch-up becomes available this long after it ends (availabilityTime). */
    public void setCatchupDelay(long millis) {
        catchupDelay = millis;
    }

    public void setDeviceLimit(String username, int limit) {
        user(username).deviceLimit = limit;
    }

    /** Revokes every access and refresh token of the user: the next call gets 401, so does refresh. */
    public void revokeTokens(String username) {
        User u = user(username);
        byAccess.values().removeIf(s -> s.user == u);
        byRefresh.values().removeIf(s -> s.user == u);
    }

    /** Lets the user's access tokens run out; their refresh tokens still work. */
    public void expireAccessTokens(String username) {
        User u = user(username);
        for (Session s : byAccess.values()) {
            if (s.user == u) {
                s.accessExpires = 0;
            }
        }
    }

    // ---- what a test can read back ----

    /** The last allowUsageStats value the user sent (from any device), or null if none. */
    public Boolean usageStatsAllowed(String username) {
        return usageStats.get(username);
    }

    /** Ids of the devices registered for the user. */
    public List<String> deviceIds(String username) {
        List<String> ids = new ArrayList<>();
        synchronized (user(username).devices) {
            for (DeviceRec d : user(username).devices) {
                ids.add(d.deviceId);
            }
        }
        return ids;
    }

    /** Every request served so far, as "METHOD /path" (no query). */
    public List<String> requests() {
        return new ArrayList<>(requestLog);
    }

    /** The grant_type of every token request served so far ("password", "refresh_token"). */
    public List<String> grants() {
        return new ArrayList<>(grantLog);
    }

    private User user(String username) {
        User u = users.get(username);
        if (u == null) {
            throw new IllegalArgumentException("no such user: " + username);
        }
        return u;
    }

    // ---- sessions ----

    Session newSession(User user, String deviceId) {
        Session s = new Session(user, deviceId, System.currentTimeMillis() + data.accessTokenSeconds * 1000);
        byAccess.put(s.accessToken, s);
        byRefresh.put(s.refreshToken, s);
        return s;
    }

    /** Swaps the session's tokens for new ones; the old refresh token stops working. */
    Session refresh(String refreshToken) {
        Session old = byRefresh.remove(refreshToken);
        if (old == null) {
            return null;
        }
        byAccess.remove(old.accessToken);
        return newSession(old.user, old.deviceId);
    }

    void endSession(Session s) {
        byAccess.remove(s.accessToken);
        byRefresh.remove(s.refreshToken);
    }

    static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- schedule ----

    Chan channel(int id) {
        for (Chan c : data.channels) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    static Prog prog(Chan c, long k) {
        int n = c.schedule.size();
        long cycle = c.prefix[n];
        int i = (int) Math.floorMod(k, (long) n);
        long start = c.anchor + Math.floorDiv(k, (long) n) * cycle + c.prefix[i];
        Item item = c.schedule.get(i);
        return new Prog(c, k, start, start + item.minutes * MINUTE, item);
    }

    /** The programme on air at the given time. */
    static Prog progAt(Chan c, long time) {
        int n = c.schedule.size();
        long cycle = c.prefix[n];
        long q = Math.floorDiv(time - c.anchor, cycle);
        long rem = time - c.anchor - q * cycle;
        int i = 0;
        while (c.prefix[i + 1] <= rem) {
            i++;
        }
        return prog(c, q * n + i);
    }

    /** Programmes overlapping [from, to), plus the one after them when extraOne is set. */
    static List<Prog> progs(Chan c, long from, long to, boolean extraOne) {
        List<Prog> list = new ArrayList<>();
        Prog p = progAt(c, from);
        while (p.start < to) {
            list.add(p);
            p = prog(c, p.k + 1);
        }
        if (extraOne) {
            list.add(p);
        }
        return list;
    }

    /** The programme with this id on this channel, or null. */
    Prog progById(Chan c, int id) {
        long k = (long) id - c.id * 100_000L - 50_000L;
        return Math.abs(k) < 50_000 ? prog(c, k) : null;
    }
}
