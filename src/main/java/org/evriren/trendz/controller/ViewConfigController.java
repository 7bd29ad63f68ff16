/*
 * Serves REST endpoints under /apiTrendz/view/config for managing saved view configurations:
 * favorites, listing and prefix filtering, lookup, rename, save, duplicate, moving between
 * collections, deletion and the history of scheduled tasks. Every handler is limited to the
 * TENANT_ADMIN or CUSTOMER_USER authority. Path and body ids arrive as strings and are turned into
 * UUIDs with UUIDUtils.parse before any service call. Most handlers then pass the caller's JWT
 * token and security user, both inherited from BaseController, to ViewConfigService and return its
 * result as 200 OK. The scheduled-task endpoint uses the task and record services instead and does
 * not pass the caller's identity.
 */
package org.evriren.trendz.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewConfigLite;
import org.evriren.trendz.exception.view.ViewConfigNotFoundException;
import org.evriren.trendz.service.ViewConfigService;
import org.evriren.trendz.service.scheduledtask.ScheduledTask;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskHistoryRecord;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskHistoryRecordService;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskService;
import org.evriren.trendz.service.tbdashboard.DashboardService;
import org.evriren.trendz.tools.UUIDUtils;

/**
 * The only state is the injected services, so handlers share nothing between requests.
 */
@RestController
@RequestMapping("/apiTrendz/view/config")
public class ViewConfigController extends BaseController {

    @Autowired
    private ViewConfigService viewConfigService;

    @Autowired
    private ScheduledTaskService scheduledTaskService;
    /**
     * Reads the history records that getScheduledTaskRecords returns once its task is known to
     * exist.
     */
    @Autowired
    private ScheduledTaskHistoryRecordService recordService;

    /**
     * Injected here but not referenced by any handler in this class.
     */
    @Autowired
    private DashboardService dashboardService;

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/favorite", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getAllFavoriteConfigs() {
        // The service returns a Set, which is placed directly in the response body, unlike the
        // listing endpoints below that copy their sets into a list first.
        Set<ViewConfigLite> favoriteConfigs = viewConfigService.getFavoriteConfigs(getJwtToken(), getSecurityUser());
        return ResponseEntity.ok(favoriteConfigs);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/favorite/{id}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<?> addFavoriteConfig(@PathVariable("id") String configIdStr) {
        UUID configId = UUIDUtils.parse(configIdStr);
        // The boolean from the service is returned as the body; a false result still gets status
        // 200.
        boolean added = viewConfigService.addFavoriteConfig(getJwtToken(), getSecurityUser(), configId);
        return ResponseEntity.ok(added);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/favorite/{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<?> removeFavoriteConfig(@PathVariable("id") String configIdStr) {
        UUID configId = UUIDUtils.parse(configIdStr);
        // As with adding, the outcome is reported only in the boolean body, never through the
        // status code.
        boolean deleted = viewConfigService.removeFavoriteConfig(getJwtToken(), getSecurityUser(), configId);
        return ResponseEntity.ok(deleted);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/filter/{prefix}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getAllConfigsByWord(@PathVariable("prefix") String prefix) {
        // The prefix comes from a single path segment, so it is matched as given by the service
        // and cannot itself contain a slash.
        Set<ViewConfigLite> set = viewConfigService.getAllConfigsByWord(getJwtToken(), getSecurityUser(), prefix);
        // Copying into an ArrayList keeps the set's iteration order and does no sorting.
        return ResponseEntity.ok(new ArrayList<>(set));
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/all", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getAllConfigs() {
        // Lists configurations as ViewConfigLite objects, not full ViewConfig objects.
        Set<ViewConfigLite> set = viewConfigService.getAllLite(getJwtToken(), getSecurityUser());
        return ResponseEntity.ok(new ArrayList<>(set));
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/all/{id}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getAllConfigsByParent(@PathVariable("id") String collectionIdStr) {
        UUID collectionId = UUIDUtils.parse(collectionIdStr);
        // Narrows the listing to one collection, whose id comes from the path.
        Set<ViewConfigLite> set = viewConfigService.getAllLiteByCollection(getJwtToken(), getSecurityUser(), collectionId);
        return ResponseEntity.ok(new ArrayList<>(set));
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/{configId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> findById(@PathVariable("configId") String strConfigId) {
        UUID configId = UUIDUtils.parse(strConfigId);
        // Spring resolves the literal paths /all, /favorite and /filter ahead of this /{configId}
        // pattern, so those words never reach this handler as ids.
        Optional<ViewConfig> config = viewConfigService.findConfigByIdWithoutSecurity(getJwtToken(), getSecurityUser(), configId);
        // An empty Optional becomes ViewConfigNotFoundException carrying the parsed id, so no body
        // is returned for unknown ids.
        if (config.isEmpty()) {
            throw new ViewConfigNotFoundException(configId);
        }
        return ResponseEntity.ok(config.get());
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/rename/{configId}/{name}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<?> rename(@PathVariable("configId") String strConfigId,
                                    @PathVariable("name") String name) {
        UUID configId = UUIDUtils.parse(strConfigId);
        // The new name comes from a path segment, so it cannot contain a slash.
        boolean renamed = viewConfigService.renameConfig(getJwtToken(), getSecurityUser(), configId, name);
        return ResponseEntity.ok(renamed);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> save(@RequestBody ViewConfig viewConfig) {
        // The response holds the ViewConfig the service returns, not the request body, so it
        // includes any values the service sets while saving.
        ViewConfig savedConfig = viewConfigService.saveConfig(getJwtToken(), getSecurityUser(), viewConfig);
        return ResponseEntity.ok(savedConfig);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/duplicate/{configId}/{name}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> duplicate(@PathVariable("configId") String strConfigId,
                                       @PathVariable("name") String name) {
        UUID configId = UUIDUtils.parse(strConfigId);
        // The copy comes back as a ViewConfigLite, and its name comes from the path.
        ViewConfigLite config = viewConfigService.duplicateConfig(getJwtToken(), getSecurityUser(), configId, name);
        return ResponseEntity.ok(config);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/{configId}/{collectionId}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<?> move(@PathVariable("configId") String strConfigId,
                                  @PathVariable("collectionId") String strCollectionId) {
        // Shares the PUT method and segment count with /rename/{configId}/{name}; Spring prefers
        // the pattern with the literal segment, so a config id of "rename" followed by one more
        // segment goes to rename, not here.
        UUID configId = UUIDUtils.parse(strConfigId);
        UUID collectionId = UUIDUtils.parse(strCollectionId);
        boolean moved = viewConfigService.moveConfig(getJwtToken(), getSecurityUser(), configId, collectionId);
        return ResponseEntity.ok(moved);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/{collectionId}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<?> moveSet(@PathVariable("collectionId") String strCollectionId,
                                     @RequestBody Set<String> strConfigIdSet) {
        UUID collectionId = UUIDUtils.parse(strCollectionId);
        // The body is already a Set of strings, so repeated strings collapse during binding; equal
        // parsed UUIDs collapse again in this set.
        Set<UUID> configIdSet = strConfigIdSet.stream()
                .map(UUIDUtils::parse)
                .collect(Collectors.toSet());

        // One boolean is returned for the whole set, so callers cannot tell which ids were moved.
        boolean moved = viewConfigService.moveConfigSet(getJwtToken(), getSecurityUser(), configIdSet, collectionId);
        return ResponseEntity.ok(moved);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/delete/{configId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<?> delete(@PathVariable("configId") String strConfigId) {
        UUID configId = UUIDUtils.parse(strConfigId);
        boolean deleted = viewConfigService.deleteConfig(getJwtToken(), getSecurityUser(), configId);
        return ResponseEntity.ok(deleted);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/deleteSet", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> deleteAll(@RequestBody Set<String> strConfigIdSet) {
        // Uses POST with a JSON body of ids because the single-id delete takes its id from the
        // path.
        Set<UUID> configIdSet = strConfigIdSet.stream()
                .map(UUIDUtils::parse)
                .collect(Collectors.toSet());
        // As with moveSet, one boolean covers every id in the set.
        boolean deleted = viewConfigService.deleteConfigSet(getJwtToken(), getSecurityUser(), configIdSet);
        return ResponseEntity.ok(deleted);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/schedulingRecords/{taskId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getScheduledTaskRecords(@PathVariable("taskId") String taskIdStr) {
        UUID taskId = UUIDUtils.parse(taskIdStr);
        // The task is looked up before its records so that an unknown id returns 404 instead of an
        // empty list.
        ScheduledTask task = scheduledTaskService.getTaskById(taskId);
        if (task == null) {
            // The 404 has no body.
            return ResponseEntity.notFound().build();
        }
        List<ScheduledTaskHistoryRecord> records = recordService.getHistoryRecordsForScheduledTask(taskId);
        return ResponseEntity.ok().body(records);
    }
}
