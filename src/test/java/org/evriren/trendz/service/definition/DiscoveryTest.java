/*
 * Drives topology discovery through the REST API and checks what it saved. discover posts a
 * refresh and polls the status endpoint, and entities reads the saved business entities keyed by
 * name. The tests check detected counts, field types, queries and options, and relations between
 * entities. They also check that a second discovery keeps ids and fields added by the user. The
 * last test swaps the service's businessEntityService field for a mock that refuses one save, and
 * restores the real bean in finally so that later tests sharing the context see it again.
 */
package org.evriren.trendz.service.definition;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.evriren.trendz.ApiTestBase;
import org.evriren.trendz.domain.InitStatus;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.entity.field.TbBusinessEntityFieldQuery;
import org.evriren.trendz.domain.definition.entity.relation.Direction;
import org.evriren.trendz.domain.definition.entity.relation.TbRelationQuery;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.ReflectionTestUtils;

class DiscoveryTest extends ApiTestBase {

    @Autowired
    private InitializationService initializationService;
    @Autowired
    private BusinessEntityService businessEntityService;

    /**
     * Polls every 100 ms, at most 300 times (about 30 s), until the run is no longer in progress
     * and its state is "Finished", or until it fails. The failure assertion shows the server's
     * error message. If the polls run out, the last status is returned unfinished, so callers that
     * need it assert "Finished" themselves.
     */
    private InitStatus discover(String token) throws InterruptedException {
        InitStatus status = call(HttpMethod.POST, "/apiTrendz/init/refresh", token, new DiscoverConfig(500, 5), InitStatus.class).getBody();
        // A positive start time shows the refresh was accepted and started before polling begins.
        assertThat(status.getStartTs()).isPositive();
        for (int i = 0; i < 300 && (status.isInProgress() || !"Finished".equals(status.getCurrentState())) && !status.isFailed(); i++) {
            Thread.sleep(100);
            status = call(HttpMethod.GET, "/apiTrendz/init/status", token, null, InitStatus.class).getBody();
        }
        assertThat(status.isFailed()).as(status.getErrMessage()).isFalse();
        return status;
    }

    /**
     * The merge function keeps the first entity when two share a name, so duplicates do not throw
     * here. The rediscovery test counts duplicates on the raw array for that reason.
     */
    private Map<String, BusinessEntity> entities(String token) {
        return Arrays.stream(call(HttpMethod.GET, "/apiTrendz/businessEntity/all", token, null, BusinessEntity[].class).getBody())
                .collect(Collectors.toMap(BusinessEntity::getName, Function.identity(), (a, b) -> a));
    }

    @Test
    void discoversSeedTypesKeysAndRelations() throws Exception {
        String token = tenantToken();
        InitStatus status = discover(token);
        assertThat(status.getCurrentState()).isEqualTo("Finished");
        assertThat(status.isInited()).isTrue();
        // The counts must match the platform's seed data: 2 asset types with 5 assets, and 2
        // device types with 6 devices.
        assertThat(status.getAssetTypes()).isEqualTo(2);
        assertThat(status.getAssetsDetected()).isEqualTo(5);
        assertThat(status.getDeviceTypes()).isEqualTo(2);
        assertThat(status.getDevicesDetected()).isEqualTo(6);
        // A customer may read the status of the tenant's discovery but may not start one.
        assertThat(call(HttpMethod.GET, "/apiTrendz/init/status", customerToken(), null, InitStatus.class).getBody().isInited()).isTrue();
        assertThat(call(HttpMethod.POST, "/apiTrendz/init/refresh", customerToken(), new DiscoverConfig(), String.class).getStatusCodeValue()).isEqualTo(403);

        Map<String, BusinessEntity> entities = entities(token);
        assertThat(entities).containsKeys("building", "apartment", "thermometer", "energy meter");

        Map<String, BusinessEntityField> thermometer = entities.get("thermometer").getFields().stream()
                .collect(Collectors.toMap(BusinessEntityField::getName, Function.identity()));
        assertThat(thermometer.get("temperature").getType()).isEqualTo(FieldType.NUMERIC);
        // Telemetry queries carry no scope, while the attribute query names SHARED_SCOPE, so the
        // test compares the whole query object, scope included.
        assertThat(thermometer.get("temperature").getQuery()).isEqualTo(new TbBusinessEntityFieldQuery(FieldQueryType.TELEMETRY, "temperature", null));
        assertThat(thermometer.get("targetTemperature").getQuery()).isEqualTo(new TbBusinessEntityFieldQuery(FieldQueryType.ATTRIBUTE, "targetTemperature", "SHARED_SCOPE"));
        assertThat(thermometer.get("firmware").getType()).isEqualTo(FieldType.STRING);
        assertThat(thermometer.get("active").getType()).isEqualTo(FieldType.BOOLEAN);
        // The field named after the entity lists the device names as options, and Owner lists the
        // owners.
        assertThat(thermometer.get("thermometer").getOptions()).containsExactlyInAnyOrder("Thermometer A-1", "Thermometer A-2", "Thermometer B-1");
        assertThat(thermometer.get("Owner").getOptions()).containsExactlyInAnyOrder("Customer A", "Admin");

        BusinessEntity apartment = entities.get("apartment");
        // Each relation becomes "DIRECTION name related-entity-name", with nameOf turning the
        // related id into a name. An apartment contains thermometers and energy meters (FROM) and
        // is contained by a building (TO).
        List<String> apartmentRelations = apartment.getRelations().stream()
                .map(r -> ((TbRelationQuery) r.getQuery()).getDirection() + " " + r.getName() + " " + nameOf(entities, r.getRelatedEntityId()))
                .collect(Collectors.toList());
        assertThat(apartmentRelations).containsExactlyInAnyOrder(
                Direction.FROM + " Contains thermometer", Direction.FROM + " Contains energy meter", Direction.TO + " Contains building");
    }

    @Test
    void rediscoveryKeepsIdsAndFieldsAddedByTheUser() throws Exception {
        String token = tenantToken();
        discover(token);
        BusinessEntity thermometer = entities(token).get("thermometer");
        BusinessEntityField temperature = thermometer.getFields().stream().filter(f -> f.getName().equals("temperature")).findFirst().get();
        // A CALCULATED field that discovery cannot find on the platform, added and saved so the
        // second run must keep it.
        BusinessEntityField comfort = new BusinessEntityField();
        comfort.setName("test-comfort");
        comfort.setType(FieldType.NUMERIC);
        comfort.setQuery(new TbBusinessEntityFieldQuery(FieldQueryType.CALCULATED, "test-comfort", null));
        thermometer.getFields().add(comfort);
        assertThat(call(HttpMethod.POST, "/apiTrendz/businessEntity", token, thermometer, BusinessEntity.class).getStatusCodeValue()).isEqualTo(200);

        assertThat(discover(token).getCurrentState()).isEqualTo("Finished");
        Map<String, BusinessEntity> entities = entities(token);
        BusinessEntity again = entities.get("thermometer");
        // Rediscovery must update the existing entity rather than create a new one with a new id.
        assertThat(again.getId()).isEqualTo(thermometer.getId());
        // Counted on the raw array, because entities() would hide a second "thermometer" through
        // its merge function.
        assertThat(Arrays.stream(call(HttpMethod.GET, "/apiTrendz/businessEntity/all", token, null, BusinessEntity[].class).getBody())
                .filter(e -> e.getName().equals("thermometer"))).hasSize(1);
        assertThat(again.getFields()).extracting(BusinessEntityField::getName).contains("test-comfort").containsOnlyOnce("temperature");
        // The discovered field keeps its id, so anything that refers to it by id survives the
        // rerun.
        assertThat(again.getFields()).filteredOn(f -> f.getName().equals("temperature")).extracting(BusinessEntityField::getId).containsExactly(temperature.getId());
        // Apartment relations still point at the kept thermometer id.
        assertThat(entities.get("apartment").getRelations()).extracting(r -> r.getRelatedEntityId()).contains(thermometer.getId());
    }

    @Test
    void aFailedSaveLeavesTheOldTopology() throws Exception {
        String token = tenantToken();
        discover(token);
        Map<String, BusinessEntity> before = entities(token);
        // The mock forwards every call to the real service; only save for the entity named
        // "thermometer" throws.
        BusinessEntityService refusing = mock(BusinessEntityService.class, delegatesTo(businessEntityService));
        doThrow(new IllegalStateException("test: save refused")).when(refusing).save(any(), argThat(e -> "thermometer".equals(e.getName())));
        ReflectionTestUtils.setField(initializationService, "businessEntityService", refusing);
        try {
            InitStatus status = call(HttpMethod.POST, "/apiTrendz/init/refresh", token, new DiscoverConfig(500, 5), InitStatus.class).getBody();
            // This loop only stops early on failure. If discovery succeeds, it runs all 300 polls
            // and the assertion below then fails.
            for (int i = 0; i < 300 && !status.isFailed(); i++) {
                Thread.sleep(100);
                status = call(HttpMethod.GET, "/apiTrendz/init/status", token, null, InitStatus.class).getBody();
            }
            assertThat(status.isFailed()).isTrue();
        } finally {
            ReflectionTestUtils.setField(initializationService, "businessEntityService", businessEntityService);
        }
        // Only entity names are compared: the failed run must neither add nor remove any entity.
        assertThat(entities(token).keySet()).isEqualTo(before.keySet());
    }

    /**
     * Returns null when no entity has the id, which then shows up as "null" in the relation
     * strings.
     */
    private static String nameOf(Map<String, BusinessEntity> entities, java.util.UUID id) {
        return entities.values().stream().filter(e -> e.getId().equals(id)).map(BusinessEntity::getName).findFirst().orElse(null);
    }
}
