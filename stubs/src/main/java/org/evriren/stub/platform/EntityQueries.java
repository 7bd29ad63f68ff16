/*
 * Stand-in for the IoT platform (not the platform itself): evaluates entity data queries
 * (POST /api/entitiesQuery/find) and relation searches against the stand-in's store.
 */
package org.evriren.stub.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import org.evriren.stub.platform.Store.Auth;

final class EntityQueries {

    /** An entity found by a filter, with the entity it was reached from in a relation search. */
    record Found(ObjectNode entity, String parentId) {
    }

    private final Store store;

    EntityQueries(Store store) {
        this.store = store;
    }

    /** Page of {entityId, latest:{keyType:{key:{ts,value}}}, timeseries:{}} for the query. */
    ObjectNode find(Auth a, JsonNode q) {
        List<Found> found = new ArrayList<>();
        for (Found f : candidates(a, q.path("entityFilter"))) {
            if (store.visible(a, f.entity()) && keyFiltersMatch(f, q.path("keyFilters"))) {
                found.add(f);
            }
        }
        JsonNode pageLink = q.path("pageLink");
        String text = pageLink.path("textSearch").asText("");
        if (!text.isEmpty()) {
            found.removeIf(f -> !matchesText(f, q, text.toLowerCase()));
        }
        JsonNode sortKey = pageLink.path("sortOrder").path("key");
        if (!sortKey.isMissingNode() && !sortKey.isNull()) {
            boolean desc = "DESC".equals(pageLink.path("sortOrder").path("direction").asText());
            Comparator<Found> byValue = (x, y) -> compareValues(value(x, sortKey), value(y, sortKey), desc);
            found.sort(byValue.thenComparing(f -> Store.idOf(f.entity())));
        }
        int pageSize = pageLink.path("pageSize").asInt(10);
        int page = pageLink.path("page").asInt(0);
        List<ObjectNode> data = new ArrayList<>();
        for (int i = page * pageSize; i < found.size() && i < (page + 1) * pageSize; i++) {
            data.add(entityData(found.get(i), q));
        }
        return PlatformStub.pageData(data, found.size(), pageSize, (long) (page + 1) * pageSize < found.size());
    }

    private ObjectNode entityData(Found f, JsonNode q) {
        ObjectNode out = Store.MAPPER.createObjectNode();
        out.set("entityId", f.entity().get("id").deepCopy());
        ObjectNode latest = out.putObject("latest");
        for (String part : List.of("entityFields", "latestValues")) {
            for (JsonNode key : q.path(part)) {
                String[] tv = tsValue(f, key);
                ObjectNode v = latest.with(key.path("type").asText()).putObject(key.path("key").asText());
                v.put("ts", tv == null ? 0 : Long.parseLong(tv[0]));
                v.put("value", tv == null ? "" : tv[1]);
            }
        }
        out.putObject("timeseries");
        return out;
    }

    private List<Found> candidates(Auth a, JsonNode f) {
        String type = f.path("type").asText().replace("_", "").toLowerCase();
        List<Found> out = new ArrayList<>();
        switch (type) {
            case "singleentity" -> {
                ObjectNode e = store.entities.get(idText(f.path("singleEntity")));
                if (e != null) {
                    out.add(new Found(e, null));
                }
            }
            case "entitylist" -> f.path("entityList").forEach(id -> {
                ObjectNode e = store.entities.get(idText(id));
                if (e != null && Store.typeOf(e).equals(f.path("entityType").asText())) {
                    out.add(new Found(e, null));
                }
            });
            case "entitytype", "entityname" -> {
                String prefix = f.path("entityNameFilter").asText("").toLowerCase();
                for (ObjectNode e : store.ofType(f.path("entityType").asText())) {
                    if (name(e).toLowerCase().startsWith(prefix)) {
                        out.add(new Found(e, null));
                    }
                }
            }
            case "assettype", "devicetype" -> {
                String entityType = type.equals("assettype") ? "ASSET" : "DEVICE";
                String prefix = (entityType.equals("ASSET") ? "asset" : "device");
                Set<String> types = strings(f.path(prefix + "Types"));
                if (f.hasNonNull(prefix + "Type")) {
                    types.add(f.get(prefix + "Type").asText());
                }
                String nameFilter = f.path(prefix + "NameFilter").asText("").toLowerCase();
                for (ObjectNode e : store.ofType(entityType)) {
                    if (types.contains(e.path("type").asText()) && name(e).toLowerCase().startsWith(nameFilter)) {
                        out.add(new Found(e, null));
                    }
                }
            }
            case "relationsquery" -> {
                List<String> roots = new ArrayList<>();
                if (f.path("multiRoot").asBoolean()) {
                    f.path("multiRootEntityIds").forEach(id -> roots.add(id.asText()));
                } else {
                    roots.add(idText(f.path("rootEntity")));
                }
                JsonNode filters = f.path("filters");
                out.addAll(walk(roots, f.path("direction").asText("FROM"), f.path("maxLevel").asInt(0),
                        f.path("fetchLastLevelOnly").asBoolean(), (rel, target) -> {
                            if (filters.isEmpty()) {
                                return true;
                            }
                            for (JsonNode rf : filters) {
                                Set<String> entityTypes = strings(rf.path("entityTypes"));
                                String relationType = rf.path("relationType").asText("");
                                if ((relationType.isEmpty() || relationType.equals(rel.path("type").asText()))
                                        && (entityTypes.isEmpty() || entityTypes.contains(Store.typeOf(target)))) {
                                    return true;
                                }
                            }
                            return false;
                        }));
            }
            case "devicesearchquery", "assetsearchquery" -> {
                String entityType = type.startsWith("device") ? "DEVICE" : "ASSET";
                out.addAll(searchQuery(List.of(idText(f.path("rootEntity"))), f.path("direction").asText("FROM"),
                        f.path("maxLevel").asInt(0), f.path("fetchLastLevelOnly").asBoolean(),
                        f.path("relationType").asText(""), entityType,
                        strings(f.path(entityType.equals("DEVICE") ? "deviceTypes" : "assetTypes"))));
            }
            default -> throw new PlatformStub.Err(400, "Unsupported entity filter type: " + f.path("type").asText());
        }
        return out;
    }

    /** Entities of entityType and one of types reached over a relation of relationType (any if empty). */
    List<Found> searchQuery(List<String> roots, String direction, int maxLevel, boolean lastLevelOnly,
                            String relationType, String entityType, Set<String> types) {
        return walk(roots, direction, maxLevel, lastLevelOnly, (rel, target) ->
                (relationType.isEmpty() || relationType.equals(rel.path("type").asText()))
                        && Store.typeOf(target).equals(entityType)
                        && (types.isEmpty() || types.contains(target.path("type").asText())));
    }

    /**
     * Breadth-first over relations from (direction FROM) or to (TO) the roots, up to maxLevel levels
     * (no limit when 0); each entity is visited once and kept when the relation that reached it matches.
     */
    private List<Found> walk(List<String> roots, String direction, int maxLevel, boolean lastLevelOnly,
                             BiPredicate<JsonNode, ObjectNode> match) {
        boolean from = !"TO".equals(direction);
        int levels = maxLevel > 0 ? maxLevel : Integer.MAX_VALUE;
        Set<String> visited = new HashSet<>(roots);
        List<String> frontier = new ArrayList<>(roots);
        List<Found> out = new ArrayList<>();
        for (int level = 1; level <= levels && !frontier.isEmpty(); level++) {
            List<String> next = new ArrayList<>();
            for (String node : frontier) {
                for (ObjectNode rel : store.relations) {
                    if (!node.equals(rel.path(from ? "from" : "to").path("id").asText())) {
                        continue;
                    }
                    String targetId = rel.path(from ? "to" : "from").path("id").asText();
                    ObjectNode target = store.entities.get(targetId);
                    if (target == null || !visited.add(targetId)) {
                        continue;
                    }
                    next.add(targetId);
                    if (match.test(rel, target) && (!lastLevelOnly || level == maxLevel)) {
                        out.add(new Found(target, node));
                    }
                }
            }
            frontier = next;
        }
        return out;
    }

    // ---- key filters ----

    private boolean keyFiltersMatch(Found f, JsonNode keyFilters) {
        for (JsonNode kf : keyFilters) {
            String[] tv = tsValue(f, kf.path("key"));
            if (!test(kf.path("predicate"), tv == null ? null : tv[1])) {
                return false;
            }
        }
        return true;
    }

    /** STRING, NUMERIC, BOOLEAN and COMPLEX predicates; a missing value matches no simple predicate. */
    private boolean test(JsonNode p, String v) {
        String type = p.path("type").asText();
        String op = p.path("operation").asText();
        if (type.equals("COMPLEX")) {
            if (p.path("predicates").isEmpty()) {
                return true;
            }
            boolean and = op.equals("AND");
            for (JsonNode sub : p.path("predicates")) {
                if (test(sub, v) != and) {
                    return !and;
                }
            }
            return and;
        }
        JsonNode value = p.path("value");
        if (value.isObject()) {
            value = value.hasNonNull("userValue") ? value.get("userValue") : value.path("defaultValue");
        }
        if (v == null) {
            return false;
        }
        switch (type) {
            case "STRING" -> {
                boolean ignoreCase = p.path("ignoreCase").asBoolean();
                String a = ignoreCase ? v.toLowerCase() : v;
                String b = ignoreCase ? value.asText().toLowerCase() : value.asText();
                return switch (op) {
                    case "EQUAL" -> a.equals(b);
                    case "NOT_EQUAL" -> !a.equals(b);
                    case "STARTS_WITH" -> a.startsWith(b);
                    case "ENDS_WITH" -> a.endsWith(b);
                    case "CONTAINS" -> a.contains(b);
                    case "NOT_CONTAINS" -> !a.contains(b);
                    case "IN" -> List.of(b.split("\\s*,\\s*")).contains(a);
                    case "NOT_IN" -> !List.of(b.split("\\s*,\\s*")).contains(a);
                    default -> throw new PlatformStub.Err(400, "Unsupported string operation: " + op);
                };
            }
            case "NUMERIC" -> {
                double a;
                try {
                    a = Double.parseDouble(v);
                } catch (NumberFormatException e) {
                    return false;
                }
                double b = value.asDouble();
                return switch (op) {
                    case "EQUAL" -> a == b;
                    case "NOT_EQUAL" -> a != b;
                    case "GREATER" -> a > b;
                    case "LESS" -> a < b;
                    case "GREATER_OR_EQUAL" -> a >= b;
                    case "LESS_OR_EQUAL" -> a <= b;
                    default -> throw new PlatformStub.Err(400, "Unsupported numeric operation: " + op);
                };
            }
            case "BOOLEAN" -> {
                if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) {
                    return false;
                }
                boolean same = Boolean.parseBoolean(v) == value.asBoolean();
                return op.equals("NOT_EQUAL") != same;
            }
            default -> throw new PlatformStub.Err(400, "Unsupported predicate type: " + type);
        }
    }

    // ---- values of keys ----

    private String value(Found f, JsonNode key) {
        String[] tv = tsValue(f, key);
        return tv == null ? null : tv[1];
    }

    /** [ts, value] of an entity field, attribute or latest timeseries value; null when absent. */
    private String[] tsValue(Found f, JsonNode key) {
        ObjectNode e = f.entity();
        String id = Store.idOf(e);
        String name = key.path("key").asText();
        switch (key.path("type").asText()) {
            case "ENTITY_FIELD" -> {
                String v = switch (name) {
                    case "id" -> id;
                    case "createdTime" -> e.path("createdTime").asText();
                    case "name" -> name(e);
                    case "title" -> e.path(e.has("title") ? "title" : "name").asText();
                    case "parentId" -> f.parentId();
                    default -> e.hasNonNull(name) && e.get(name).isValueNode() ? e.get(name).asText() : null;
                };
                return v == null ? null : new String[]{"0", v};
            }
            case "ATTRIBUTE", "CLIENT_ATTRIBUTE", "SHARED_ATTRIBUTE", "SERVER_ATTRIBUTE" -> {
                String type = key.path("type").asText();
                Store.Kv kv = store.attribute(id, type.equals("ATTRIBUTE") ? null : type.replace("_ATTRIBUTE", "_SCOPE"), name);
                return kv == null || kv.value() == null ? null : new String[]{String.valueOf(kv.ts()), Store.str(kv.value())};
            }
            case "TIME_SERIES" -> {
                Map.Entry<Long, Object> latest = store.latest(id, name);
                return latest == null || latest.getValue() == null ? null
                        : new String[]{String.valueOf(latest.getKey()), Store.str(latest.getValue())};
            }
            default -> {
                return null;
            }
        }
    }

    private boolean matchesText(Found f, JsonNode q, String text) {
        for (String part : List.of("entityFields", "latestValues")) {
            for (JsonNode key : q.path(part)) {
                String v = value(f, key);
                if (v != null && v.toLowerCase().contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Numbers by value, other text ignoring case; absent values last ascending, first descending. */
    static int compareValues(String x, String y, boolean desc) {
        int c;
        if (x == null || y == null) {
            c = x == null ? (y == null ? 0 : 1) : -1;
        } else {
            try {
                c = Double.compare(Double.parseDouble(x), Double.parseDouble(y));
            } catch (NumberFormatException e) {
                c = x.compareToIgnoreCase(y);
            }
        }
        return desc ? -c : c;
    }

    /** An entity id given as {entityType, id} or as the plain id. */
    private static String idText(JsonNode id) {
        return id.isTextual() ? id.asText() : id.path("id").asText();
    }

    static String name(JsonNode e) {
        return e.path(e.has("name") ? "name" : "title").asText("");
    }

    static Set<String> strings(JsonNode array) {
        Set<String> out = new HashSet<>();
        array.forEach(n -> out.add(n.asText()));
        return out;
    }
}
