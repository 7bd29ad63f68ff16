/*
 * Exposes REST endpoints under /apiTrendz/view/collection for listing, reading, renaming, saving,
 * moving and deleting view collections. Every endpoint is limited to TENANT_ADMIN or
 * CUSTOMER_USER. Handlers convert string identifiers with UUIDUtils.parse, then call one
 * ViewCollectionService method with the values from getJwtToken() and getSecurityUser() plus those
 * ids. The result is returned in a 200 response. No handler here catches exceptions, so a failure
 * in parsing or in the service leaves the method instead of becoming a response built here.
 */
package org.evriren.trendz.controller;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.evriren.trendz.domain.definition.view.config.ViewCollection;
import org.evriren.trendz.exception.view.ViewCollectionNotFoundException;
import org.evriren.trendz.service.ViewCollectionService;
import org.evriren.trendz.tools.UUIDUtils;

@RestController
@RequestMapping("/apiTrendz/view/collection")
public class ViewCollectionController extends BaseController {

    /**
     * Injected through the only constructor and final, so it is set once and never null after
     * construction by Spring.
     */
    private final ViewCollectionService viewCollectionService;

    public ViewCollectionController(ViewCollectionService viewCollectionService) {
        this.viewCollectionService = viewCollectionService;
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/filter/{prefix}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getAllConfigsByPrefix(
            @PathVariable("prefix") String prefix
    ) {
        // The prefix comes from a single path segment, so it cannot contain a slash. The set is
        // copied into an ArrayList so it serializes as a JSON array, in the set's iteration order;
        // nothing sorts it here.
        Set<ViewCollection> set = viewCollectionService.getAllCollectionsByPrefix(getJwtToken(), getSecurityUser(), prefix);
        return ResponseEntity.ok(new ArrayList<>(set));
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/all", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getAllCollections() {
        Set<ViewCollection> set = viewCollectionService.getAllCollections(getJwtToken(), getSecurityUser());
        return ResponseEntity.ok(new ArrayList<>(set));
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/all/{id}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getAllCollectionsByParent(
            @PathVariable("id") String collectionIdStr
    ) {
        // Ids arrive as plain strings and are parsed here rather than by Spring binding. Any parse
        // failure therefore comes from UUIDUtils.parse inside the method.
        UUID collectionId = UUIDUtils.parse(collectionIdStr);
        Set<ViewCollection> set = viewCollectionService.getAllCollectionsByParent(getJwtToken(), getSecurityUser(), collectionId);
        return ResponseEntity.ok(new ArrayList<>(set));
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getById(
            @PathVariable("id") String collectionIdStr
    ) {
        UUID collectionId = UUIDUtils.parse(collectionIdStr);
        // An empty Optional from the service is turned into ViewCollectionNotFoundException
        // carrying the requested id, so this handler never returns an empty body.
        ViewCollection collection = viewCollectionService.findById(getJwtToken(), getSecurityUser(), collectionId)
                .orElseThrow(() -> new ViewCollectionNotFoundException(collectionId));
        return ResponseEntity.ok(collection);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/rename/{id}/{name}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<?> rename(
            @PathVariable("id") String collectionIdStr,
            @PathVariable("name") String name
    ) {
        UUID collectionId = UUIDUtils.parse(collectionIdStr);
        // The new name is a path segment, so it cannot contain a slash. The boolean from the
        // service is returned as the body.
        boolean renamed = viewCollectionService.renameCollection(getJwtToken(), getSecurityUser(), collectionId, name);
        return ResponseEntity.ok(renamed);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> save(@RequestBody ViewCollection viewCollection) {
        // The whole body is bound to a ViewCollection. The instance returned by the service, not
        // the request object, is sent back.
        ViewCollection savedCollection = viewCollectionService.saveCollection(getJwtToken(), getSecurityUser(), viewCollection);
        return ResponseEntity.ok(savedCollection);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/{parentCollectionId}/{currentCollectionId}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<?> move(
            @PathVariable("currentCollectionId") String strCurrentCollectionId,
            @PathVariable("parentCollectionId") String strParentCollectionId
    ) {
        // Path variables bind by name, not by position. For example, PUT /A/B moves collection B
        // under parent A, even though the parameters are declared current-first.
        UUID currentCollectionId = UUIDUtils.parse(strCurrentCollectionId);
        UUID parentCollectionId = UUIDUtils.parse(strParentCollectionId);
        boolean moved = viewCollectionService.moveCollection(getJwtToken(), getSecurityUser(), currentCollectionId, parentCollectionId);
        return ResponseEntity.ok(moved);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/{parentCollectionId}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<?> moveSet(
            @RequestBody Set<String> strCollectionIdSet,
            @PathVariable("parentCollectionId") String strParentCollectionId
    ) {
        // Binding the JSON array to a Set already drops duplicate strings. Collecting the parsed
        // values into a set again keeps the ids unique.
        Set<UUID> collectionIdSet = strCollectionIdSet.stream().map(UUIDUtils::parse).collect(Collectors.toSet());
        UUID parentCollectionId = UUIDUtils.parse(strParentCollectionId);
        boolean moved = viewCollectionService.moveCollectionSet(getJwtToken(), getSecurityUser(), collectionIdSet, parentCollectionId);
        return ResponseEntity.ok(moved);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/delete/{collectionId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<?> delete(@PathVariable("collectionId") String collectionIdStr) {
        // Uses the DELETE method with the id in the path. It returns the service's boolean rather
        // than an empty response.
        UUID collectionId = UUIDUtils.parse(collectionIdStr);
        boolean deleted = viewCollectionService.deleteCollection(getJwtToken(), getSecurityUser(), collectionId);
        return ResponseEntity.ok(deleted);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/deleteSet", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> deleteAll(@RequestBody Set<String> strCollectionIdSet) {
        // Deleting many ids uses POST, because the ids travel in the request body as a JSON array.
        // Duplicates collapse into one id, as in moveSet.
        Set<UUID> collectionIdSet = strCollectionIdSet.stream().map(UUIDUtils::parse).collect(Collectors.toSet());
        boolean deleted = viewCollectionService.deleteCollectionSet(getJwtToken(), getSecurityUser(), collectionIdSet);
        return ResponseEntity.ok(deleted);
    }

}
