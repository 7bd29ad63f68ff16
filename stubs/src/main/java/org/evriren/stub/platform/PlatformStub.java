/*
 * Stand-in for the IoT platform (not the platform itself): a small HTTP server that answers the
 * platform REST calls the analytics server makes, computing every answer from an in-memory store
 * loaded from stubs/platform-seed.json.
 *
 * Start by hand (from /work/main):
 *   java -cp <classes>:<deps> org.evriren.stub.platform.PlatformStub [port]
 * with -Dplatform.stub.port (default 18080), -Dplatform.stub.seed (default stubs/platform-seed.json,
 * relative to the working directory) and -Dplatform.stub.signingKey (Base64 HS512 key, the same as
 * security.jwt.tokenSigningKey of the analytics server). Tests: PlatformStub.start(0), getPort(), stop().
 */
package org.evriren.stub.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evriren.stub.platform.Store.Auth;

import static org.evriren.stub.platform.Store.MAPPER;
import static org.evriren.stub.platform.Store.NULL_UUID;
import static org.evriren.stub.platform.Store.id;
import static org.evriren.stub.platform.Store.idOf;

public class PlatformStub {

    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_SEED = "stubs/platform-seed.json";
    public static final String DEFAULT_SIGNING_KEY = "c3RhbmQtaW4tcGxhdGZvcm0tand0LXNpZ25pbmcta2V5LWZvci1sb2NhbC1ydW5zLW9ubHk=";
    private static final long TOKEN_TTL_MS = 9000 * 1000L;
    private static final long REFRESH_TTL_MS = 604800 * 1000L;
    private static final String UUID_PATTERN = "([0-9a-fA-F-]{36})";
    private static final String TELEMETRY_PATH = "/api/plugins/telemetry/(\\w+)/" + UUID_PATTERN;
    private static final Set<String> AGGREGATIONS = Set.of("NONE", "AVG", "MIN", "MAX", "SUM", "COUNT");

    /** An error answer in the platform's form {status, message, errorCode, timestamp}. */
    static final class Err extends RuntimeException {
        final int status;
        final int errorCode;

        Err(int status, String message) {
            this(status, message, switch (status) {
                case 400 -> 31;
                case 401 -> 10;
                case 403 -> 20;
                case 404 -> 32;
                default -> 2;
            });
        }

        Err(int status, String message, int errorCode) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    static final class Req {
        Auth auth;
        Matcher matcher;
        Map<String, String> queryParams;
        JsonNode body;

        String group(int group) {
            return matcher.group(group);
        }

        /** The query parameter, or null when absent or empty. */
        String param(String name) {
            String v = queryParams.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        long longParam(String name, long def) {
            String v = param(name);
            try {
                return v == null ? def : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new Err(400, "Invalid value of parameter '" + name + "': " + v);
            }
        }

        int requiredIntParam(String name) {
            if (param(name) == null) {
                throw new Err(400, "Required request parameter '" + name + "' is not present");
            }
            return (int) longParam(name, 0);
        }

        List<String> list(String name) {
            String v = param(name);
            if (v == null) {
                return null;
            }
            List<String> out = new ArrayList<>();
            for (String s : v.split(",")) {
                if (!s.isBlank()) {
                    out.add(s.trim());
                }
            }
            return out;
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private record Route(String method, Pattern path, boolean open, Handler handler) {
    }

    private final Store store;
    private final EntityQueries queries;
    private final String signingKey;
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService executor;

    /** Starts on the port (0 = a free one) with the seed of -Dplatform.stub.seed or stubs/platform-seed.json. */
    public static PlatformStub start(int port) throws IOException {
        return start(port, Path.of(System.getProperty("platform.stub.seed", DEFAULT_SEED)));
    }

    public static PlatformStub start(int port, Path seed) throws IOException {
        return new PlatformStub(port, seed, System.getProperty("platform.stub.signingKey", DEFAULT_SIGNING_KEY));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("platform.stub.port", DEFAULT_PORT);
        PlatformStub stub = start(port);
        System.out.println("Platform stand-in listening on " + stub.getUrl());
    }

    private PlatformStub(int port, Path seed, String signingKey) throws IOException {
        this.store = new Store(seed);
        this.queries = new EntityQueries(store);
        this.signingKey = signingKey;
        routes();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newFixedThreadPool(16);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- endpoints ----

    private void routes() {
        route("POST", "/api/auth/login", true, this::login);
        route("POST", "/api/auth/token", true, this::refresh);
        get("/api/auth/user", r -> store.entity(r.auth, "USER", r.auth.userId()));
        get("/api/system/info", r -> store.systemInfo);
        get("/api/user/" + UUID_PATTERN, r -> store.entity(r.auth, "USER", r.group(1)));
        get("/api/user/" + UUID_PATTERN + "/token", r -> tokens(store.entity(tenantAdmin(r), "USER", r.group(1))));
        get("/api/tenant/" + UUID_PATTERN, r -> store.entity(tenantAdmin(r), "TENANT", r.group(1)));

        get("/api/customers", r -> list(r, store.ofType("CUSTOMER"), tenantAdmin(r) != null));
        get("/api/customer/" + UUID_PATTERN, r -> store.entity(r.auth, "CUSTOMER", r.group(1)));
        get("/api/user/customers", r -> list(r, store.ofType("CUSTOMER"), true));
        get("/api/tenant/(devices|assets)", r -> list(r, store.ofType(type(r.group(1))), tenantAdmin(r) != null));
        get("/api/user/(devices|assets)", r -> list(r, store.ofType(type(r.group(1))), true));
        get("/api/customer/" + UUID_PATTERN + "/(devices|assets)", r -> {
            store.entity(r.auth, "CUSTOMER", r.group(1));
            return list(r, store.ofType(type(r.group(2))).stream()
                    .filter(e -> r.group(1).equals(e.path("customerId").path("id").asText())).toList(), true);
        });
        get("/api/(devices|assets)", this::byIds);
        route("POST", "/api/(devices|assets)", false, this::search);
        get("/api/(device|asset)/" + UUID_PATTERN, r -> store.entity(r.auth, r.group(1), r.group(2)));
        get("/api/(device|asset)/types", this::types);
        get("/api/relations", this::relations);

        get(TELEMETRY_PATH + "/keys/timeseries", r -> MAPPER.valueToTree(store.telemetryKeys(idOf(store.entity(r.auth, r.group(1), r.group(2))))));
        get(TELEMETRY_PATH + "/keys/attributes(?:/(\\w+))?", r -> MAPPER.valueToTree(store.attributeKeys(idOf(store.entity(r.auth, r.group(1), r.group(2))), r.group(3))));
        get(TELEMETRY_PATH + "/values/attributes(?:/(\\w+))?", r -> store.attributeValues(idOf(store.entity(r.auth, r.group(1), r.group(2))), r.group(3), r.list("keys")));
        get(TELEMETRY_PATH + "/values/timeseries", this::timeseries);
        route("POST", TELEMETRY_PATH + "/timeseries/(\\w+)", false, r -> {
            store.saveTelemetry(idOf(store.entity(r.auth, r.group(1), r.group(2))), r.body);
            return null;
        });
        route("POST", "/api/entitiesQuery/find", false, r -> queries.find(r.auth, r.body));
        get("/api/alarm/(\\w+)/" + UUID_PATTERN, this::alarms);

        get("/api/tenant/dashboards", r -> list(r, infos(store.dashboards.values()), tenantAdmin(r) != null));
        get("/api/customer/" + UUID_PATTERN + "/dashboards", r -> {
            store.entity(r.auth, "CUSTOMER", r.group(1));
            return list(r, infos(store.dashboards.values()).stream().filter(d -> d.path("assignedCustomers").findValuesAsText("id").contains(r.group(1))).toList(), true);
        });
        get("/api/dashboard/" + UUID_PATTERN, r -> lookup(r.auth, store.dashboards, r.group(1)));
        route("POST", "/api/dashboard", false, this::saveDashboard);

        get("/api/widgetsBundles", r -> {
            if (r.param("pageSize") != null) {
                return list(r, new ArrayList<>(store.bundles.values()), true);
            }
            List<ObjectNode> found = new ArrayList<>(store.bundles.values().stream().filter(b -> store.visible(r.auth, b)).toList());
            sort(r, found);
            return found;
        });
        get("/api/widgetsBundle/" + UUID_PATTERN, r -> lookup(r.auth, store.bundles, r.group(1)));
        route("POST", "/api/widgetsBundle", false, this::saveBundle);
        get("/api/widgetTypes", this::widgetTypes);
        get("/api/widgetType/" + UUID_PATTERN, r -> lookup(r.auth, store.widgetTypes, r.group(1)));
        route("POST", "/api/widgetType", false, this::saveWidgetType);
        get("/api/whiteLabel/currentWhiteLabelParams", r -> {
            if (store.whiteLabel == null) {
                throw new Err(404, "Not found");
            }
            return store.whiteLabel;
        });
    }

    private Object login(Req r) {
        String username = r.body.path("username").asText();
        if (!r.body.path("password").asText().equals(store.passwords.get(username))) {
            throw new Err(401, "Invalid username or password");
        }
        return tokens(store.ofType("USER").stream().filter(u -> username.equals(u.path("email").asText())).findFirst().orElseThrow());
    }

    private Object refresh(Req r) {
        Claims c = claims(r.body.path("refreshToken").asText());
        ObjectNode user = store.entities.get(c.get("userId", String.class));
        if (!List.of("REFRESH_TOKEN").equals(c.get("scopes", List.class)) || user == null) {
            throw new Err(401, "Invalid refresh token");
        }
        return tokens(user);
    }

    private Object byIds(Req r) {
        String param = r.group(1).equals("devices") ? "deviceIds" : "assetIds";
        List<String> ids = r.list(param);
        if (ids == null) {
            throw new Err(400, "Required request parameter '" + param + "' is not present");
        }
        ArrayNode out = MAPPER.createArrayNode();
        for (String id : ids) {
            ObjectNode e = store.entities.get(id);
            if (e != null && Store.typeOf(e).equals(type(r.group(1))) && store.visible(r.auth, e)) {
                out.add(e);
            }
        }
        return out;
    }

    /** The older search body {parameters:{rootId, rootType, direction, maxLevel, fetchLastLevelOnly}, relationType, deviceTypes|assetTypes}. */
    private Object search(Req r) {
        JsonNode params = r.body.path("parameters");
        store.entity(r.auth, params.path("rootType").asText(), params.path("rootId").asText());
        String entityType = type(r.group(1));
        ArrayNode out = MAPPER.createArrayNode();
        for (EntityQueries.Found f : queries.searchQuery(List.of(params.path("rootId").asText()), params.path("direction").asText("FROM"),
                params.path("maxLevel").asInt(0), params.path("fetchLastLevelOnly").asBoolean(), r.body.path("relationType").asText(""),
                entityType, EntityQueries.strings(r.body.path(entityType.equals("DEVICE") ? "deviceTypes" : "assetTypes")))) {
            if (store.visible(r.auth, f.entity())) {
                out.add(f.entity());
            }
        }
        return out;
    }

    private Object types(Req r) {
        String entityType = r.group(1).toUpperCase();
        ArrayNode out = MAPPER.createArrayNode();
        for (String type : new TreeSet<>(store.ofType(entityType).stream().map(e -> e.path("type").asText()).toList())) {
            ObjectNode n = out.addObject();
            n.set("tenantId", id("TENANT", store.tenantId));
            n.put("entityType", entityType);
            n.put("type", type);
        }
        return out;
    }

    /** Relations from fromId/fromType and/or to toId/toType, optionally of relationType. */
    private Object relations(Req r) {
        String fromId = r.param("fromId");
        String toId = r.param("toId");
        if (fromId == null && toId == null) {
            throw new Err(400, "Required request parameter 'fromId' or 'toId' is not present");
        }
        if (fromId != null) {
            store.entity(r.auth, r.param("fromType"), fromId);
        }
        if (toId != null) {
            store.entity(r.auth, r.param("toType"), toId);
        }
        ArrayNode out = MAPPER.createArrayNode();
        for (ObjectNode rel : store.relations) {
            if ((fromId == null || fromId.equals(rel.path("from").path("id").asText()))
                    && (toId == null || toId.equals(rel.path("to").path("id").asText()))
                    && (r.param("relationType") == null || r.param("relationType").equals(rel.path("type").asText()))
                    && store.visible(r.auth, store.entities.get(rel.path("from").path("id").asText()))
                    && store.visible(r.auth, store.entities.get(rel.path("to").path("id").asText()))) {
                out.add(rel);
            }
        }
        return out;
    }

    /** Latest values without startTs/endTs; otherwise the range [startTs, endTs) by interval and agg. */
    private Object timeseries(Req r) {
        String id = idOf(store.entity(r.auth, r.group(1), r.group(2)));
        if (r.param("startTs") == null && r.param("endTs") == null) {
            return store.latestValues(id, r.list("keys"));
        }
        String agg = r.param("agg") == null ? "NONE" : r.param("agg");
        if (!AGGREGATIONS.contains(agg)) {
            throw new Err(400, "Unsupported aggregation: " + agg);
        }
        return store.timeseries(id, r.list("keys"), r.longParam("startTs", 0), r.longParam("endTs", 0), r.longParam("interval", 0), agg,
                (int) r.longParam("limit", 100), "ASC".equals(r.param("orderBy")));
    }

    private Object alarms(Req r) {
        String originator = idOf(store.entity(r.auth, r.group(1), r.group(2)));
        long start = r.longParam("startTime", 0);
        long end = r.longParam("endTime", Long.MAX_VALUE);
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode a : store.alarms.values()) {
            long created = a.path("createdTime").asLong();
            if (originator.equals(a.path("originator").path("id").asText()) && created >= start && created <= end) {
                found.add(a);
            }
        }
        found.sort((x, y) -> Long.compare(y.path("createdTime").asLong(), x.path("createdTime").asLong()));
        if (r.param("limit") != null) {
            ObjectNode out = MAPPER.createObjectNode();
            out.putArray("data").addAll(found.subList(0, Math.min(found.size(), (int) r.longParam("limit", 0))));
            out.putNull("nextPageLink");
            out.put("hasNext", found.size() > r.longParam("limit", 0));
            return out;
        }
        return page(r, found);
    }

    private Object saveDashboard(Req r) {
        tenantAdmin(r);
        if (r.body.path("title").asText("").isEmpty()) {
            throw new Err(400, "Dashboard title should be specified!");
        }
        ObjectNode d = r.body.deepCopy();
        String id = r.body.path("id").path("id").asText("");
        ObjectNode old = id.isEmpty() ? null : lookup(r.auth, store.dashboards, id);
        if (old == null) {
            id = Store.newId();
            d.put("createdTime", System.currentTimeMillis());
        } else {
            d.set("createdTime", old.get("createdTime"));
        }
        if (!d.path("assignedCustomers").isArray()) {
            d.set("assignedCustomers", old == null ? MAPPER.createArrayNode() : old.get("assignedCustomers"));
        }
        d.set("id", id("DASHBOARD", id));
        d.set("tenantId", id("TENANT", store.tenantId));
        d.put("name", d.get("title").asText());
        store.dashboards.put(id, d);
        return d;
    }

    private Object saveBundle(Req r) {
        tenantAdmin(r);
        if (r.body.path("title").asText("").isEmpty()) {
            throw new Err(400, "Widgets bundle title should be specified!");
        }
        ObjectNode b = r.body.deepCopy();
        String id = r.body.path("id").path("id").asText("");
        ObjectNode old = id.isEmpty() ? null : owned(r.auth, lookup(r.auth, store.bundles, id));
        if (old == null) {
            id = Store.newId();
            String base = b.path("alias").asText("").isEmpty() ? alias(b.get("title").asText()) : b.get("alias").asText();
            String alias = base;
            for (int n = 1; aliasTaken(store.bundles.values(), null, alias); n++) {
                alias = base + "_" + n;
            }
            b.put("alias", alias);
            b.put("createdTime", System.currentTimeMillis());
        } else {
            b.set("alias", old.get("alias"));
            b.set("createdTime", old.get("createdTime"));
        }
        b.set("id", id("WIDGETS_BUNDLE", id));
        b.set("tenantId", id("TENANT", store.tenantId));
        store.bundles.put(id, b);
        return b;
    }

    private Object widgetTypes(Req r) {
        String tenant = Boolean.parseBoolean(r.param("isSystem")) ? NULL_UUID : store.tenantId;
        ArrayNode out = MAPPER.createArrayNode();
        for (ObjectNode w : store.widgetTypes.values()) {
            if (tenant.equals(w.path("tenantId").path("id").asText()) && w.path("bundleAlias").asText().equals(r.param("bundleAlias"))) {
                out.add(w);
            }
        }
        return out;
    }

    private Object saveWidgetType(Req r) {
        tenantAdmin(r);
        String bundleAlias = r.body.path("bundleAlias").asText("");
        if (bundleAlias.isEmpty() || r.body.path("name").asText("").isEmpty()) {
            throw new Err(400, "Widget type bundle alias and name should be specified!");
        }
        ObjectNode w = r.body.deepCopy();
        String id = r.body.path("id").path("id").asText("");
        ObjectNode old = id.isEmpty() ? null : owned(r.auth, lookup(r.auth, store.widgetTypes, id));
        if (old == null) {
            id = Store.newId();
            String base = w.path("alias").asText("").isEmpty() ? alias(w.get("name").asText()) : w.get("alias").asText();
            String alias = base;
            for (int n = 1; aliasTaken(store.widgetTypes.values(), bundleAlias, alias); n++) {
                alias = base + "_" + n;
            }
            w.put("alias", alias);
            w.put("createdTime", System.currentTimeMillis());
        } else {
            w.set("createdTime", old.get("createdTime"));
        }
        w.set("id", id("WIDGET_TYPE", id));
        w.set("tenantId", id("TENANT", store.tenantId));
        store.widgetTypes.put(id, w);
        return w;
    }

    // ---- helpers ----

    private Auth tenantAdmin(Req r) {
        if (r.auth.isCustomer()) {
            throw new Err(403, "You don't have permission to perform this operation!");
        }
        return r.auth;
    }

    private static String type(String path) {
        return path.startsWith("device") ? "DEVICE" : "ASSET";
    }

    private ObjectNode lookup(Auth a, Map<String, ObjectNode> map, String id) {
        ObjectNode n = map.get(id);
        if (n == null) {
            throw new Err(404, "Requested item wasn't found!");
        }
        if (!store.visible(a, n)) {
            throw new Err(403, "You don't have permission to perform this operation!");
        }
        return n;
    }

    /** System bundles and widget types can be read by tenants but not changed. */
    private ObjectNode owned(Auth a, ObjectNode n) {
        if (!a.tenantId().equals(n.path("tenantId").path("id").asText())) {
            throw new Err(403, "You don't have permission to perform this operation!");
        }
        return n;
    }

    private boolean aliasTaken(Iterable<ObjectNode> nodes, String bundleAlias, String alias) {
        for (ObjectNode n : nodes) {
            if (alias.equals(n.path("alias").asText()) && store.tenantId.equals(n.path("tenantId").path("id").asText())
                    && (bundleAlias == null || bundleAlias.equals(n.path("bundleAlias").asText()))) {
                return true;
            }
        }
        return false;
    }

    private static String alias(String title) {
        return title.toLowerCase().replaceAll("\\W+", "_");
    }

    /** Dashboards as listed: without their configuration. */
    private static List<ObjectNode> infos(Iterable<ObjectNode> dashboards) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode d : dashboards) {
            ObjectNode info = d.deepCopy();
            info.remove("configuration");
            out.add(info);
        }
        return out;
    }

    /**
     * The visible entities of the list (of the "type" parameter, when given) as a page: the older
     * limit/idOffset/textOffset/textSearch form when "limit" is given, page/pageSize otherwise.
     */
    private Object list(Req r, List<ObjectNode> items, boolean allowed) {
        List<ObjectNode> found = new ArrayList<>();
        String type = r.param("type");
        for (ObjectNode e : items) {
            if (allowed && store.visible(r.auth, e) && (type == null || type.equals(e.path("type").asText()))) {
                found.add(e);
            }
        }
        if (r.param("limit") != null) {
            return textPage(r, found);
        }
        return page(r, found);
    }

    private void sort(Req r, List<ObjectNode> found) {
        String property = r.param("sortProperty");
        if (property != null) {
            boolean desc = "DESC".equals(r.param("sortOrder"));
            found.sort((x, y) -> EntityQueries.compareValues(x.path(property).isValueNode() ? x.path(property).asText() : null,
                    y.path(property).isValueNode() ? y.path(property).asText() : null, desc));
        }
    }

    private ObjectNode page(Req r, List<ObjectNode> found) {
        int pageSize = r.requiredIntParam("pageSize");
        int page = r.requiredIntParam("page");
        String text = r.param("textSearch");
        if (text != null) {
            found.removeIf(e -> !EntityQueries.name(e).toLowerCase().contains(text.toLowerCase()));
        }
        sort(r, found);
        List<ObjectNode> data = new ArrayList<>();
        for (int i = page * pageSize; i < found.size() && i < (page + 1) * pageSize; i++) {
            data.add(found.get(i));
        }
        return pageData(data, found.size(), pageSize, (long) (page + 1) * pageSize < found.size());
    }

    /** The older page form: ordered by id, after idOffset, names starting with textSearch. */
    private ObjectNode textPage(Req r, List<ObjectNode> found) {
        int limit = r.requiredIntParam("limit");
        String text = r.param("textSearch") == null ? "" : r.param("textSearch").toLowerCase();
        String idOffset = r.param("idOffset");
        found.sort((x, y) -> idOf(x).compareTo(idOf(y)));
        found.removeIf(e -> !EntityQueries.name(e).toLowerCase().startsWith(text) || (idOffset != null && idOf(e).compareTo(idOffset) <= 0));
        List<ObjectNode> data = found.subList(0, Math.min(limit, found.size()));
        ObjectNode out = MAPPER.createObjectNode();
        out.putArray("data").addAll(data);
        boolean hasNext = found.size() > limit;
        if (hasNext) {
            ObjectNode next = out.putObject("nextPageLink");
            next.put("limit", limit);
            next.put("textSearch", r.param("textSearch"));
            next.put("idOffset", idOf(data.get(data.size() - 1)));
            next.put("textOffset", EntityQueries.name(data.get(data.size() - 1)).toLowerCase());
        } else {
            out.putNull("nextPageLink");
        }
        out.put("hasNext", hasNext);
        return out;
    }

    static ObjectNode pageData(List<? extends JsonNode> data, long total, int pageSize, boolean hasNext) {
        ObjectNode out = MAPPER.createObjectNode();
        out.putArray("data").addAll(data);
        out.put("totalPages", pageSize > 0 ? (int) ((total + pageSize - 1) / pageSize) : 1);
        out.put("totalElements", total);
        out.put("hasNext", hasNext);
        return out;
    }

    // ---- tokens ----

    /** {token, refreshToken}: HS512 JWTs with the claims the platform puts in its tokens. */
    private ObjectNode tokens(ObjectNode user) {
        long now = System.currentTimeMillis();
        String email = user.path("email").asText();
        Claims c = Jwts.claims().setSubject(email);
        c.put("scopes", List.of(user.path("authority").asText()));
        c.put("userId", idOf(user));
        c.put("firstName", user.path("firstName").asText(null));
        c.put("lastName", user.path("lastName").asText(null));
        c.put("enabled", true);
        c.put("isPublic", false);
        c.put("tenantId", store.tenantId);
        c.put("customerId", user.path("customerId").path("id").asText(NULL_UUID));
        Claims rc = Jwts.claims().setSubject(email);
        rc.put("scopes", List.of("REFRESH_TOKEN"));
        rc.put("userId", idOf(user));
        rc.put("isPublic", false);
        ObjectNode out = MAPPER.createObjectNode();
        out.put("token", sign(c, now + TOKEN_TTL_MS));
        out.put("refreshToken", sign(rc, now + REFRESH_TTL_MS));
        return out;
    }

    private String sign(Claims claims, long expiration) {
        return Jwts.builder().setClaims(claims).setIssuer("platform-stand-in").setIssuedAt(new Date())
                .setExpiration(new Date(expiration)).signWith(SignatureAlgorithm.HS512, signingKey).compact();
    }

    private Claims claims(String token) {
        try {
            return Jwts.parser().setSigningKey(signingKey).parseClaimsJws(token).getBody();
        } catch (ExpiredJwtException e) {
            throw new Err(401, "Token has expired", 11);
        } catch (RuntimeException e) {
            throw new Err(401, "Authentication failed");
        }
    }

    /** The caller of an "X-Authorization: Bearer <token>" header, signed with the shared key. */
    private Auth authenticate(String header) {
        if (header == null || !header.startsWith("Bearer ")) {
            throw new Err(401, "Authentication failed");
        }
        Claims c = claims(header.substring("Bearer ".length()));
        List<?> scopes = c.get("scopes", List.class);
        String authority = scopes == null || scopes.isEmpty() ? "" : String.valueOf(scopes.get(0));
        String customerId = c.get("customerId", String.class);
        boolean customer = authority.equals("CUSTOMER_USER");
        // Only tenant administrators and customer users of the one seeded tenant get through. A
        // token with the system administrator authority is refused here with 401, unlike the
        // platform, which accepts it.
        if (!store.tenantId.equals(c.get("tenantId", String.class)) || !(customer || authority.equals("TENANT_ADMIN"))
                || (customer && (customerId == null || NULL_UUID.equals(customerId)))) {
            throw new Err(401, "Authentication failed");
        }
        return new Auth(c.get("userId", String.class), store.tenantId, customer ? customerId : null, authority, c.getSubject());
    }

    // ---- HTTP plumbing ----

    private void get(String path, Handler handler) {
        route("GET", path, false, handler);
    }

    private void route(String method, String path, boolean open, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), open, handler));
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        try {
            out = dispatch(ex);
        } catch (Err e) {
            status = e.status;
            out = error(e.status, e.getMessage(), e.errorCode);
        } catch (Exception e) {
            status = 500;
            out = error(500, String.valueOf(e), 2);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out == null ? -1 : out.length);
        if (out != null) {
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private byte[] dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        byte[] in = ex.getRequestBody().readAllBytes();
        for (Route route : routes) {
            Matcher m = route.path().matcher(path);
            if (!route.method().equals(ex.getRequestMethod()) || !m.matches()) {
                continue;
            }
            Req r = new Req();
            r.matcher = m;
            r.queryParams = query(ex.getRequestURI().getRawQuery());
            try {
                r.body = in.length == 0 ? NullNode.getInstance() : MAPPER.readTree(in);
            } catch (IOException e) {
                throw new Err(400, "Invalid request body: " + e.getMessage());
            }
            if (!route.open()) {
                r.auth = authenticate(ex.getRequestHeaders().getFirst("X-Authorization"));
            }
            synchronized (store) {
                Object result = route.handler().handle(r);
                return result == null ? null : MAPPER.writeValueAsBytes(result);
            }
        }
        throw new Err(404, "Not found");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        try {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (!part.isEmpty()) {
                    q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new Err(400, "Invalid query: " + raw);
        }
        return q;
    }

    private static byte[] error(int status, String message, int errorCode) throws IOException {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("status", status);
        n.put("message", message);
        n.put("errorCode", errorCode);
        n.put("timestamp", System.currentTimeMillis());
        return MAPPER.writeValueAsBytes(n);
    }
}
