/*
 * Drives the business entity endpoints over HTTP as tenant and as customer. field and entity build
 * a device entity whose numeric fields each read one telemetry key. The first test saves, reads,
 * lists and deletes such an entity and checks that a customer can list but not create. The second
 * links a view axis to one field and checks which entity changes the dependency check reports.
 */
package org.evriren.trendz.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.BusinessEntityType;
import org.evriren.trendz.domain.definition.entity.TbBusinessEntityQuery;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.entity.field.TbBusinessEntityFieldQuery;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class BusinessEntityControllerTest extends ViewApiTestBase {

    static final String BE = "/apiTrendz/businessEntity";

    static BusinessEntityField field(String key) {
        BusinessEntityField field = new BusinessEntityField();
        field.setName(key);
        field.setType(FieldType.NUMERIC);
        // The telemetry key is also used as the field name, so each field can be told apart by the
        // key it reads.
        field.setQuery(new TbBusinessEntityFieldQuery(FieldQueryType.TELEMETRY, key, null));
        return field;
    }

    static BusinessEntity entity(String name, String... keys) {
        BusinessEntity entity = new BusinessEntity();
        entity.setName(name);
        entity.setQuery(new TbBusinessEntityQuery(BusinessEntityType.DEVICE, name));
        entity.setFields(new java.util.ArrayList<>());
        for (String key : keys) {
            entity.getFields().add(field(key));
        }
        return entity;
    }

    @Test
    void savesReadsListsAndDeletesEntities() {
        String token = tenantToken();
        ok(HttpMethod.GET, "/apiTrendz/init/status", token, null);
        String name = unique("test-e");
        JsonNode saved = ok(HttpMethod.POST, BE, token, entity(name, "temperature"));
        String id = saved.get("id").asText();
        // The save answer fills each field's businessEntityId with the id given to the new entity.
        assertThat(saved.get("fields").get(0).get("businessEntityId").asText()).isEqualTo(id);

        JsonNode read = ok(HttpMethod.GET, BE + "/" + id, token, null);
        assertThat(read.get("name").asText()).isEqualTo(name);
        assertThat(read.get("query").get("entityType").asText()).isEqualTo("DEVICE");
        assertThat(read.get("fields").get(0).get("query").get("key").asText()).isEqualTo("temperature");
        assertThat(names(ok(HttpMethod.GET, BE + "/all", token, null))).contains(name);
        // A customer sees the tenant's entities in the list, but the POST that follows is refused
        // with 403.
        assertThat(names(ok(HttpMethod.GET, BE + "/all", customerToken(), null))).contains(name);
        assertThat(call(HttpMethod.POST, BE, customerToken(), entity(unique("test-e")), String.class).getStatusCodeValue()).isEqualTo(403);

        assertThat(ok(HttpMethod.DELETE, BE + "/delete/" + id, token, null).asBoolean()).isTrue();
        assertThat(names(ok(HttpMethod.GET, BE + "/all", token, null))).doesNotContain(name);
        // After deletion, a read by id answers with a 5xx status rather than 404.
        assertThat(fails(HttpMethod.GET, BE + "/" + id, token, null).getStatusCode().is5xxServerError()).isTrue();
    }

    @Test
    void reportsViewsThatDependOnFieldsBeforeUpdateOrDelete() {
        String token = tenantToken();
        // Converts the save answer back into a BusinessEntity so the generated entity and field
        // ids can be reused in later requests.
        BusinessEntity entity = new com.fasterxml.jackson.databind.ObjectMapper()
                .convertValue(ok(HttpMethod.POST, BE, token, entity(unique("test-dep"), "power", "energy")), BusinessEntity.class);
        BusinessEntityField power = entity.getFields().get(0);
        BusinessEntityField energy = entity.getFields().get(1);

        ViewConfig view = ViewConfigControllerTest.config(unique("test-dep-view"), ROOT);
        ViewField used = view.getyAxis().get(0);
        used.setBusinessEntityId(entity.getId());
        used.setEntityFieldId(power.getId());
        String viewName = ok(HttpMethod.POST, ViewConfigControllerTest.CONFIG, token, view).get("name").asText();

        // With only an id in the path, the check answers for deleting the entity and names the
        // view built on its power field.
        JsonNode onDelete = ok(HttpMethod.POST, BE + "/checkDependedEntities/" + entity.getId(), token, null);
        assertThat(onDelete.get("depended").asBoolean()).isTrue();
        assertThat(onDelete.get("dependedViewConfigNames").get(0).asText()).isEqualTo(viewName);

        // The body form checks an update. Keeping only power leaves the view's field in place, so
        // nothing is reported. Keeping only energy drops power, so the view is reported.
        entity.setFields(List.of(power));
        assertThat(ok(HttpMethod.POST, BE + "/checkDependedEntities", token, entity).get("depended").asBoolean()).isFalse();
        entity.setFields(List.of(energy));
        JsonNode onUpdate = ok(HttpMethod.POST, BE + "/checkDependedEntities", token, entity);
        assertThat(onUpdate.get("depended").asBoolean()).isTrue();
        assertThat(onUpdate.get("dependedViewConfigNames").get(0).asText()).isEqualTo(viewName);

        // An unknown entity id makes the check fail with a 5xx status.
        assertThat(fails(HttpMethod.POST, BE + "/checkDependedEntities/" + UUID.randomUUID(), token, null).getStatusCode().is5xxServerError()).isTrue();
    }
}
