/*
 * Drives the view collection endpoints. Each test builds its own tree under the root collection
 * with names sharing a unique prefix, so filtering by that prefix sees only that test's
 * collections. The tests cover create, read, list, rename, move and delete, and check that the
 * parentPath of configs follows renames and moves. They also check the exact error answers for bad
 * ids, non-empty deletes and cyclic moves, and that customer collections are kept apart from the
 * tenant's.
 */
package org.evriren.trendz.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.evriren.trendz.domain.definition.view.config.ViewCollection;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class ViewCollectionControllerTest extends ViewApiTestBase {

    @Test
    void savesReadsRenamesMovesAndDeletesCollections() {
        String token = tenantToken();
        String prefix = unique("test-col");
        // Tree built here: a and c under the root, b under a.
        String a = saveCollection(token, prefix + "-a", ROOT).get("id").asText();
        String b = saveCollection(token, prefix + "-b", a).get("id").asText();
        String c = saveCollection(token, prefix + "-c", ROOT).get("id").asText();

        assertThat(ok(HttpMethod.GET, API + "/" + b, token, null).get("parentId").asText()).isEqualTo(a);
        assertThat(names(ok(HttpMethod.GET, API + "/all", token, null))).contains(prefix + "-a", prefix + "-b", prefix + "-c");
        // /all/{id} returns only direct children: b under a, and at the root a and c without b.
        assertThat(names(ok(HttpMethod.GET, API + "/all/" + a, token, null))).containsExactly(prefix + "-b");
        assertThat(names(ok(HttpMethod.GET, API + "/all/" + ROOT, token, null))).contains(prefix + "-a", prefix + "-c").doesNotContain(prefix + "-b");
        // filter matches the prefix at any depth, so it finds b as well.
        assertThat(names(ok(HttpMethod.GET, API + "/filter/" + prefix, token, null))).containsExactlyInAnyOrder(prefix + "-a", prefix + "-b", prefix + "-c");

        assertThat(ok(HttpMethod.PUT, API + "/rename/" + a + "/" + prefix + "-a2", token, null).asBoolean()).isTrue();
        assertThat(ok(HttpMethod.GET, API + "/" + a, token, null).get("name").asText()).isEqualTo(prefix + "-a2");

        // PUT /{target}/{id} moves the collection with the second id under the first; moving it to
        // ROOT puts it back at the top level.
        assertThat(ok(HttpMethod.PUT, API + "/" + c + "/" + b, token, null).asBoolean()).isTrue();
        assertThat(ok(HttpMethod.GET, API + "/" + b, token, null).get("parentId").asText()).isEqualTo(c);
        assertThat(ok(HttpMethod.PUT, API + "/" + ROOT + "/" + b, token, null).asBoolean()).isTrue();
        assertThat(ok(HttpMethod.GET, API + "/" + b, token, null).get("parentId").asText()).isEqualTo(ROOT);
        // The set form moves several collections into a in one call.
        assertThat(ok(HttpMethod.PUT, API + "/" + a, token, Set.of(b, c)).asBoolean()).isTrue();
        assertThat(names(ok(HttpMethod.GET, API + "/all/" + a, token, null))).containsExactlyInAnyOrder(prefix + "-b", prefix + "-c");

        // b and c are deleted before a, because a collection that still holds collections cannot
        // be deleted.
        assertThat(ok(HttpMethod.POST, API + "/deleteSet", token, Set.of(b, c)).asBoolean()).isTrue();
        assertThat(ok(HttpMethod.DELETE, API + "/delete/" + a, token, null).asBoolean()).isTrue();
        assertThat(names(ok(HttpMethod.GET, API + "/filter/" + prefix, token, null))).isEmpty();
    }

    @Test
    void keepsConfigPathsInStepWithRenamesAndMoves() {
        String token = tenantToken();
        String prefix = unique("test-path");
        String a = saveCollection(token, prefix + "-a", ROOT).get("id").asText();
        String b = saveCollection(token, prefix + "-b", a).get("id").asText();
        // parentPath joins collection names from the root down, giving /a/b for a config stored in
        // b.
        String config = saveConfig(token, prefix + "-view", b).get("id").asText();
        assertThat(ok(HttpMethod.GET, "/apiTrendz/view/config/" + config, token, null).get("parentPath").asText())
                .isEqualTo("/" + prefix + "-a/" + prefix + "-b");

        // Renaming an ancestor must update the stored path of every config below it.
        ok(HttpMethod.PUT, API + "/rename/" + a + "/" + prefix + "-x", token, null);
        assertThat(ok(HttpMethod.GET, "/apiTrendz/view/config/" + config, token, null).get("parentPath").asText())
                .isEqualTo("/" + prefix + "-x/" + prefix + "-b");

        String c = saveCollection(token, prefix + "-c", ROOT).get("id").asText();
        // Moving b under c must give /c/b, so the path follows the new parent chain.
        ok(HttpMethod.PUT, API + "/" + c + "/" + b, token, null);
        assertThat(ok(HttpMethod.GET, "/apiTrendz/view/config/" + config, token, null).get("parentPath").asText())
                .isEqualTo("/" + prefix + "-c/" + prefix + "-b");
    }

    @Test
    void refusesBadIdsAndUnsafeChanges() {
        String token = tenantToken();
        String prefix = unique("test-err");
        String a = saveCollection(token, prefix + "-a", ROOT).get("id").asText();
        String b = saveCollection(token, prefix + "-b", a).get("id").asText();
        saveConfig(token, prefix + "-view", b);

        ResponseEntity<String> badId = fails(HttpMethod.GET, API + "/not-a-uuid", token, null);
        // The body is exactly the UUIDException message, so this text must match the one built in
        // UUIDUtils.
        assertThat(badId.getStatusCodeValue()).isEqualTo(400);
        assertThat(badId.getBody()).isEqualTo("Invalid UUID: not-a-uuid");
        String unknown = UUID.randomUUID().toString();
        assertThat(fails(HttpMethod.GET, API + "/" + unknown, token, null).getStatusCodeValue()).isEqualTo(404);
        // Moving an unknown collection answers 404, the same as reading one.
        assertThat(fails(HttpMethod.PUT, API + "/" + unknown + "/" + b, token, null).getStatusCodeValue()).isEqualTo(404);

        assertThat(fails(HttpMethod.DELETE, API + "/delete/" + a, token, null).getBody()).isEqualTo("You can not delete collection if it stores any collection.");
        assertThat(fails(HttpMethod.DELETE, API + "/delete/" + b, token, null).getBody()).isEqualTo("You can not delete collection if it stores any configs.");
        // b already sits in a, so moving it there again is refused.
        assertThat(fails(HttpMethod.PUT, API + "/" + a + "/" + b, token, null).getBody()).isEqualTo("User trying to move element to the same collection.");
        assertThat(fails(HttpMethod.PUT, API + "/" + a + "/" + a, token, null).getBody()).isEqualTo("User can not move collection to itself.");
        // a is b's parent, so moving a under b would create a cycle; the save form with parentId
        // set to b is refused with the same message.
        assertThat(fails(HttpMethod.PUT, API + "/" + b + "/" + a, token, null).getBody()).isEqualTo("User can not move collection into its own descendant.");
        ViewCollection underOwnChild = new ViewCollection();
        underOwnChild.setId(UUID.fromString(a));
        underOwnChild.setName(prefix + "-a");
        underOwnChild.setParentId(UUID.fromString(b));
        assertThat(fails(HttpMethod.POST, API, token, underOwnChild).getBody()).isEqualTo("User can not move collection into its own descendant.");
        assertThat(fails(HttpMethod.PUT, API + "/rename/" + ROOT + "/x", token, null).getBody()).isEqualTo("User can not rename root collection");
        // Deleting the root through the set form is checked by status only: 400.
        assertThat(fails(HttpMethod.POST, API + "/deleteSet", token, Set.of(ROOT)).getStatusCodeValue()).isEqualTo(400);
    }

    @Test
    void customerSeesOwnCollectionsAndTenantCannotChangeThem() {
        String tenant = tenantToken();
        String customer = customerToken();
        String prefix = unique("test-cust");
        String tenantCol = saveCollection(tenant, prefix + "-tenant", ROOT).get("id").asText();
        JsonNode customerCol = saveCollection(customer, prefix + "-customer", ROOT);
        // Collections saved with the customer token carry the customer's id.
        assertThat(customerCol.get("customerId").asText()).isEqualTo("20000000-0000-4000-8000-000000000001");

        assertThat(names(ok(HttpMethod.GET, API + "/filter/" + prefix, customer, null))).containsExactly(prefix + "-customer");
        // To the customer, the tenant's collection does not exist: reading it and nesting under it
        // both answer 404.
        assertThat(fails(HttpMethod.GET, API + "/" + tenantCol, customer, null).getStatusCodeValue()).isEqualTo(404);
        ViewCollection underTenant = new ViewCollection();
        underTenant.setName(prefix + "-nested");
        underTenant.setParentId(UUID.fromString(tenantCol));
        assertThat(fails(HttpMethod.POST, API, customer, underTenant).getStatusCodeValue()).isEqualTo(404);

        // The tenant's filter sees both collections, yet renaming the customer's one is refused.
        assertThat(names(ok(HttpMethod.GET, API + "/filter/" + prefix, tenant, null))).containsExactlyInAnyOrder(prefix + "-tenant", prefix + "-customer");
        assertThat(fails(HttpMethod.PUT, API + "/rename/" + customerCol.get("id").asText() + "/x", tenant, null).getBody())
                .isEqualTo("User can rename only own collection.");
    }
}
