/*
 * Stand-in for the IoT platform (not the platform itself): the in-memory store of the platform
 * stand-in server, loaded from the seed file and changed only by the calls the stand-in serves.
 */
package org.evriren.stub.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/** Tenant, customers, users, assets, devices, relations, attributes, telemetry, alarms, dashboards, widgets. */
final class Store {

    static final String NULL_UUID = "13814000-1dd2-11b2-8080-808080808080";
    static final ObjectMapper MAPPER = new ObjectMapper();

    /** One attribute value with the time it was last updated. */
    record Kv(long ts, Object value) {
    }

    /** The caller of a request, taken from the claims of its token; customerId is null for a tenant admin. */
    record Auth(String userId, String tenantId, String customerId, String authority, String email) {
        boolean isCustomer() {
            return customerId != null;
        }
    }

    final String tenantId;
    /** Tenant, customers, users, assets and devices by id, each in the platform's JSON form. */
    final Map<String, ObjectNode> entities = new LinkedHashMap<>();
    final Map<String, String> passwords = new HashMap<>();
    final List<ObjectNode> relations = new ArrayList<>();
    /** entity id -> scope -> key -> value */
    final Map<String, Map<String, Map<String, Kv>>> attributes = new HashMap<>();
    /** entity id -> key -> ts -> value */
    final Map<String, Map<String, TreeMap<Long, Object>>> telemetry = new HashMap<>();
    final Map<String, ObjectNode> alarms = new LinkedHashMap<>();
    final Map<String, ObjectNode> dashboards = new LinkedHashMap<>();
    final Map<String, ObjectNode> bundles = new LinkedHashMap<>();
    final Map<String, ObjectNode> widgetTypes = new LinkedHashMap<>();
    final JsonNode systemInfo;
    final JsonNode whiteLabel;

    /**
     * All data is read from the seed file into memory and is lost when the process ends, unlike
     * the platform, which keeps its entities, attributes, telemetry and alarms in a database.
     */
    Store(Path seedFile) throws IOException {
        JsonNode s = MAPPER.readTree(seedFile.toFile());
        long created = time(s.path("createdTime"));
        JsonNode t = s.get("tenant");
        tenantId = t.get("id").asText();
        ObjectNode tenant = node("TENANT", tenantId, created);
        tenant.put("title", t.path("title").asText());
        tenant.put("name", t.path("title").asText());
        entities.put(tenantId, tenant);
        for (JsonNode c : s.path("customers")) {
            ObjectNode n = node("CUSTOMER", c.get("id").asText(), created += 60000);
            n.set("tenantId", id("TENANT", tenantId));
            n.put("title", c.path("title").asText());
            n.put("name", c.path("title").asText());
            n.put("email", c.path("email").asText(null));
            entities.put(c.get("id").asText(), n);
        }
        for (JsonNode u : s.path("users")) {
            ObjectNode n = node("USER", u.get("id").asText(), created += 60000);
            n.set("tenantId", id("TENANT", tenantId));
            n.set("customerId", id("CUSTOMER", u.path("customerId").asText(NULL_UUID)));
            n.put("email", u.get("email").asText());
            n.put("name", u.get("email").asText());
            n.put("authority", u.get("authority").asText());
            n.put("firstName", u.path("firstName").asText(null));
            n.put("lastName", u.path("lastName").asText(null));
            entities.put(u.get("id").asText(), n);
            passwords.put(u.get("email").asText(), u.get("password").asText());
        }
        for (String type : List.of("ASSET", "DEVICE")) {
            for (JsonNode e : s.path(type.equals("ASSET") ? "assets" : "devices")) {
                ObjectNode n = node(type, e.get("id").asText(), created += 60000);
                n.set("tenantId", id("TENANT", tenantId));
                n.set("customerId", id("CUSTOMER", e.path("customerId").asText(NULL_UUID)));
                n.put("name", e.get("name").asText());
                n.put("type", e.get("type").asText());
                n.put("label", e.path("label").asText(null));
                entities.put(e.get("id").asText(), n);
            }
        }
        for (JsonNode r : s.path("relations")) {
            ObjectNode n = MAPPER.createObjectNode();
            n.set("from", get(r.get("from").asText()).get("id").deepCopy());
            n.set("to", get(r.get("to").asText()).get("id").deepCopy());
            n.put("type", r.get("type").asText());
            n.put("typeGroup", "COMMON");
            n.putNull("additionalInfo");
            relations.add(n);
        }
        long attrTs = time(s.path("attributesTs"));
        for (JsonNode a : s.path("attributes")) {
            Map<String, Kv> scope = attributes.computeIfAbsent(a.get("entity").asText(), k -> new HashMap<>())
                    .computeIfAbsent(a.get("scope").asText(), k -> new LinkedHashMap<>());
            a.get("values").fields().forEachRemaining(f -> scope.put(f.getKey(), new Kv(attrTs, value(f.getValue()))));
        }
        JsonNode defaults = s.path("timeseriesDefaults");
        for (JsonNode rule : s.path("timeseries")) {
            ObjectNode r = defaults.isObject() ? ((ObjectNode) defaults).deepCopy().setAll((ObjectNode) rule) : (ObjectNode) rule;
            // Each seed rule fills its series with computed points rather than with values sent by
            // devices, so the telemetry the platform would hold for these entities exists here
            // only as this generated data.
            generate(r);
        }
        for (JsonNode a : s.path("alarms")) {
            ObjectNode originator = get(a.get("originator").asText());
            ObjectNode n = node("ALARM", a.get("id").asText(), time(a.get("startTs")));
            n.set("tenantId", id("TENANT", tenantId));
            n.set("customerId", originator.has("customerId") ? originator.get("customerId").deepCopy() : id("CUSTOMER", NULL_UUID));
            n.put("type", a.get("type").asText());
            n.put("name", a.get("type").asText());
            n.set("originator", originator.get("id").deepCopy());
            n.put("originatorName", originator.path("name").asText());
            n.put("severity", a.get("severity").asText());
            n.put("status", a.get("status").asText());
            n.put("startTs", time(a.get("startTs")));
            n.put("endTs", a.has("endTs") ? time(a.get("endTs")) : time(a.get("startTs")));
            n.put("ackTs", a.has("ackTs") ? time(a.get("ackTs")) : 0);
            n.put("clearTs", a.has("clearTs") ? time(a.get("clearTs")) : 0);
            n.set("details", a.path("details").isMissingNode() ? null : a.get("details"));
            n.put("propagate", false);
            alarms.put(a.get("id").asText(), n);
        }
        for (JsonNode d : s.path("dashboards")) {
            ObjectNode n = node("DASHBOARD", d.get("id").asText(), created += 60000);
            n.set("tenantId", id("TENANT", tenantId));
            n.put("title", d.get("title").asText());
            n.put("name", d.get("title").asText());
            ArrayNode assigned = n.putArray("assignedCustomers");
            for (JsonNode c : d.path("assignedCustomers")) {
                ObjectNode ac = assigned.addObject();
                ac.set("customerId", id("CUSTOMER", c.asText()));
                ac.put("title", get(c.asText()).path("title").asText());
                ac.put("public", false);
            }
            n.set("configuration", d.path("configuration").deepCopy());
            dashboards.put(d.get("id").asText(), n);
        }
        for (JsonNode b : s.path("widgetBundles")) {
            ObjectNode n = node("WIDGETS_BUNDLE", b.get("id").asText(), created += 60000);
            n.set("tenantId", id("TENANT", b.path("system").asBoolean() ? NULL_UUID : tenantId));
            n.put("alias", b.get("alias").asText());
            n.put("title", b.get("title").asText());
            n.put("description", b.path("description").asText(null));
            n.putNull("image");
            bundles.put(b.get("id").asText(), n);
            for (JsonNode w : b.path("widgetTypes")) {
                ObjectNode wn = node("WIDGET_TYPE", w.get("id").asText(), created += 60000);
                wn.set("tenantId", n.get("tenantId").deepCopy());
                wn.put("bundleAlias", b.get("alias").asText());
                wn.put("alias", w.get("alias").asText());
                wn.put("name", w.get("name").asText());
                wn.set("descriptor", w.path("descriptor").deepCopy());
                widgetTypes.put(w.get("id").asText(), wn);
            }
        }
        systemInfo = s.path("systemInfo");
        whiteLabel = s.get("whiteLabel");
    }

    /**
     * Values follow base + trend*step + amplitude*sin(2*pi*t/period) + noise*gauss(seed), rounded;
     * entity i of the rule adds i*baseStep to the base and i to the seed. The outlier replaces the
     * value of its entity at its ts.
     */
    private void generate(ObjectNode r) {
        long start = time(r.get("start"));
        long interval = r.path("intervalMinutes").asLong(60) * 60000L;
        long count = r.path("days").asLong(1) * 86400000L / interval;
        double period = r.path("periodHours").asDouble(24) * 3600000d;
        double scale = Math.pow(10, r.path("decimals").asInt(2));
        String key = r.get("key").asText();
        int i = 0;
        for (JsonNode e : r.path("entities")) {
            Random random = new Random(r.path("seed").asLong(1) + i);
            double base = r.path("base").asDouble() + i * r.path("baseStep").asDouble(0);
            TreeMap<Long, Object> series = series(e.asText(), key);
            for (long step = 0; step < count; step++) {
                long ts = start + step * interval;
                double v = base + r.path("trend").asDouble(0) * step
                        + r.path("amplitude").asDouble(0) * Math.sin(2 * Math.PI * (ts - start) / period)
                        + r.path("noise").asDouble(0) * random.nextGaussian();
                series.put(ts, Math.round(v * scale) / scale);
            }
            i++;
        }
        JsonNode outlier = r.get("outlier");
        if (outlier != null) {
            series(outlier.get("entity").asText(), key).put(time(outlier.get("ts")), value(outlier.get("value")));
        }
    }

    TreeMap<Long, Object> series(String entityId, String key) {
        return telemetry.computeIfAbsent(entityId, k -> new TreeMap<>()).computeIfAbsent(key, k -> new TreeMap<>());
    }

    /** Milliseconds, an ISO instant, or "-Nd" for N days before today's UTC midnight. */
    static long time(JsonNode n) {
        if (n == null || n.isMissingNode() || n.isNull()) {
            return 1704067200000L;
        }
        if (n.isNumber()) {
            return n.asLong();
        }
        String s = n.asText();
        if (s.startsWith("-") && s.endsWith("d")) {
            return LocalDate.now(ZoneOffset.UTC).minusDays(Long.parseLong(s.substring(1, s.length() - 1)))
                    .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        }
        return Instant.parse(s).toEpochMilli();
    }

    static ObjectNode id(String entityType, String id) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("entityType", entityType);
        n.put("id", id);
        return n;
    }

    static ObjectNode node(String entityType, String id, long createdTime) {
        ObjectNode n = MAPPER.createObjectNode();
        n.set("id", id(entityType, id));
        n.put("createdTime", createdTime);
        n.putNull("additionalInfo");
        return n;
    }

    static String idOf(JsonNode e) {
        return e.path("id").path("id").asText();
    }

    static String typeOf(JsonNode e) {
        return e.path("id").path("entityType").asText();
    }

    ObjectNode get(String id) {
        ObjectNode e = entities.get(id);
        if (e == null) {
            throw new PlatformStub.Err(404, "Requested item wasn't found!");
        }
        return e;
    }

    List<ObjectNode> ofType(String entityType) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode e : entities.values()) {
            if (typeOf(e).equals(entityType)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Tenant admins see their tenant's entities; customer users their customer and what it owns. */
    boolean visible(Auth a, JsonNode e) {
        String type = typeOf(e);
        String tenant = type.equals("TENANT") ? idOf(e) : e.path("tenantId").path("id").asText();
        if (!a.tenantId().equals(tenant) && !(NULL_UUID.equals(tenant) && type.startsWith("WIDGET"))) {
            return false;
        }
        if (!a.isCustomer() || type.startsWith("WIDGET")) {
            return true;
        }
        if (type.equals("CUSTOMER")) {
            return idOf(e).equals(a.customerId());
        }
        if (type.equals("DASHBOARD")) {
            for (JsonNode c : e.path("assignedCustomers")) {
                if (a.customerId().equals(c.path("customerId").path("id").asText())) {
                    return true;
                }
            }
            return false;
        }
        return a.customerId().equals(e.path("customerId").path("id").asText());
    }

    /** The entity of a path or request, checked for type and for the caller's right to see it. */
    ObjectNode entity(Auth a, String entityType, String id) {
        ObjectNode e = entities.get(id);
        if (e == null || !typeOf(e).equalsIgnoreCase(entityType)) {
            throw new PlatformStub.Err(404, "Requested item wasn't found!");
        }
        if (!visible(a, e)) {
            throw new PlatformStub.Err(403, "You don't have permission to perform this operation!");
        }
        return e;
    }

    static Object value(JsonNode n) {
        if (n == null || n.isNull()) {
            return null;
        } else if (n.isIntegralNumber()) {
            return n.asLong();
        } else if (n.isNumber()) {
            return n.asDouble();
        } else if (n.isBoolean()) {
            return n.asBoolean();
        } else if (n.isTextual()) {
            return n.asText();
        }
        return n.toString();
    }

    static String str(Object v) {
        return v == null ? null : v.toString();
    }

    // ---- attributes ----

    Collection<String> attributeKeys(String entityId, String scope) {
        TreeSet<String> keys = new TreeSet<>();
        attributes.getOrDefault(entityId, Map.of()).forEach((s, kv) -> {
            if (scope == null || scope.equals(s)) {
                keys.addAll(kv.keySet());
            }
        });
        return keys;
    }

    Kv attribute(String entityId, String scope, String key) {
        for (Map.Entry<String, Map<String, Kv>> s : attributes.getOrDefault(entityId, Map.of()).entrySet()) {
            if ((scope == null || scope.equals(s.getKey())) && s.getValue().containsKey(key)) {
                return s.getValue().get(key);
            }
        }
        return null;
    }

    /** [{lastUpdateTs, key, value}] with values in their own JSON type. */
    ArrayNode attributeValues(String entityId, String scope, List<String> keys) {
        ArrayNode out = MAPPER.createArrayNode();
        for (String key : keys == null ? attributeKeys(entityId, scope) : keys) {
            Kv kv = attribute(entityId, scope, key);
            if (kv != null) {
                ObjectNode n = out.addObject();
                n.put("lastUpdateTs", kv.ts());
                n.put("key", key);
                n.set("value", MAPPER.valueToTree(kv.value()));
            }
        }
        return out;
    }

    // ---- timeseries ----

    Collection<String> telemetryKeys(String entityId) {
        return new TreeSet<>(telemetry.getOrDefault(entityId, Map.of()).keySet());
    }

    Map.Entry<Long, Object> latest(String entityId, String key) {
        TreeMap<Long, Object> series = telemetry.getOrDefault(entityId, Map.of()).get(key);
        return series == null || series.isEmpty() ? null : series.lastEntry();
    }

    /** {key: [{ts, value}]} with values as strings; keys without data are left out. */
    ObjectNode latestValues(String entityId, List<String> keys) {
        ObjectNode out = MAPPER.createObjectNode();
        for (String key : keys == null ? telemetryKeys(entityId) : keys) {
            Map.Entry<Long, Object> e = latest(entityId, key);
            if (e != null) {
                ObjectNode p = out.putArray(key).addObject();
                p.put("ts", e.getKey());
                p.put("value", str(e.getValue()));
            }
        }
        return out;
    }

    /**
     * Raw points in [startTs, endTs) up to limit, or with an aggregation one value per interval
     * bucket that has data, stamped at the middle of the bucket.
     */
    ObjectNode timeseries(String entityId, List<String> keys, long startTs, long endTs, long interval, String agg,
                          int limit, boolean asc) {
        ObjectNode out = MAPPER.createObjectNode();
        for (String key : keys == null ? telemetryKeys(entityId) : keys) {
            TreeMap<Long, Object> series = telemetry.getOrDefault(entityId, Map.of()).get(key);
            if (series == null) {
                continue;
            }
            NavigableMap<Long, Object> range = series.subMap(startTs, true, endTs, false);
            List<ObjectNode> points = new ArrayList<>();
            if ("NONE".equals(agg)) {
                for (Map.Entry<Long, Object> e : (asc ? range : range.descendingMap()).entrySet()) {
                    if (points.size() >= limit) {
                        break;
                    }
                    points.add(point(e.getKey(), str(e.getValue())));
                }
            } else {
                long step = interval > 0 ? interval : Math.max(1, endTs - startTs);
                TreeMap<Long, List<Object>> buckets = new TreeMap<>();
                range.forEach((ts, v) -> buckets.computeIfAbsent((ts - startTs) / step, k -> new ArrayList<>()).add(v));
                for (Map.Entry<Long, List<Object>> b : buckets.entrySet()) {
                    long bucketStart = startTs + b.getKey() * step;
                    long bucketEnd = Math.min(bucketStart + step, endTs);
                    String v = aggregate(b.getValue(), agg);
                    if (v != null) {
                        points.add(point(bucketStart + (bucketEnd - bucketStart) / 2, v));
                    }
                }
                if (!asc) {
                    java.util.Collections.reverse(points);
                }
            }
            if (!points.isEmpty()) {
                out.putArray(key).addAll(points);
            }
        }
        return out;
    }

    private static ObjectNode point(long ts, String value) {
        ObjectNode p = MAPPER.createObjectNode();
        p.put("ts", ts);
        p.put("value", value);
        return p;
    }

    private static String aggregate(List<Object> values, String agg) {
        if (agg.equals("COUNT")) {
            return String.valueOf(values.size());
        }
        List<Number> numbers = new ArrayList<>();
        boolean allLong = true;
        for (Object v : values) {
            if (v instanceof Number n) {
                numbers.add(n);
                allLong &= n instanceof Long;
            }
        }
        if (numbers.isEmpty()) {
            return null;
        }
        double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        long longSum = 0;
        for (Number n : numbers) {
            sum += n.doubleValue();
            longSum += n.longValue();
            min = Math.min(min, n.doubleValue());
            max = Math.max(max, n.doubleValue());
        }
        return switch (agg) {
            case "AVG" -> Double.toString(sum / numbers.size());
            case "SUM" -> allLong ? Long.toString(longSum) : Double.toString(sum);
            case "MIN" -> allLong ? Long.toString((long) min) : Double.toString(min);
            case "MAX" -> allLong ? Long.toString((long) max) : Double.toString(max);
            default -> throw new PlatformStub.Err(400, "Unsupported aggregation: " + agg);
        };
    }

    /** Body: {ts, values:{...}}, a list of those, or plain {key: value} saved at the current time. */
    void saveTelemetry(String entityId, JsonNode body) {
        List<JsonNode> entries = new ArrayList<>();
        if (body.isArray()) {
            body.forEach(entries::add);
        } else {
            entries.add(body);
        }
        for (JsonNode entry : entries) {
            boolean withTs = entry.has("ts") && entry.has("values");
            long ts = withTs ? entry.get("ts").asLong() : System.currentTimeMillis();
            Iterator<Map.Entry<String, JsonNode>> it = (withTs ? entry.get("values") : entry).fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> kv = it.next();
                series(entityId, kv.getKey()).put(ts, value(kv.getValue()));
            }
        }
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }
}
