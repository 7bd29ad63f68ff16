/*
 * Serves tenant-scoped CRUD for business entities. Tenant admins and customer users can read,
 * while saving, deleting and dependency checks need TENANT_ADMIN. Delete and both dependency
 * checks first load the current entity through findById, so an unknown or malformed id fails there
 * before the service is asked to change or compare anything.
 */
package org.evriren.trendz.controller;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.service.definition.BusinessEntityService;
import org.evriren.trendz.service.definition.DeleteEntityValidationInfo;

@RestController
@RequestMapping("/apiTrendz/businessEntity")
public class BusinessEntityController extends BaseController {

    @Autowired
    private BusinessEntityService businessEntityService;

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/all", method = RequestMethod.GET)
    @ResponseBody
    public List<BusinessEntity> getBusinessEntities() {
        return businessEntityService.getAllEntities(getSecurityUser().getTenant());
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    @ResponseBody
    public BusinessEntity findById(@PathVariable("id") String strEntityId) {
        // A malformed id makes UUID.fromString throw IllegalArgumentException, not the UUIDUtils
        // exception that ExceptionHandlerController maps to 400.
        UUID entityId = UUID.fromString(strEntityId);
        BusinessEntity entity = businessEntityService.findEntityById(getSecurityUser().getTenant(), entityId);
        if (entity != null) {
            return entity;
        } else {
            // The message carries the id string exactly as the client sent it.
            throw new IllegalStateException("Business Entity not found by ID " + strEntityId);
        }
    }

    @PreAuthorize("hasAuthority('TENANT_ADMIN')")
    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public BusinessEntity save(@RequestBody BusinessEntity businessEntity) {
        return businessEntityService.save(getSecurityUser().getTenant(), businessEntity);
    }

    @PreAuthorize("hasAuthority('TENANT_ADMIN')")
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public boolean delete(@PathVariable("id") String strEntityId) {
        BusinessEntity entity = findById(strEntityId);
        // The id passed on is the one from the loaded entity, so deletion proceeds only after the
        // tenant-scoped lookup has found it.
        return businessEntityService.deleteEntity(getSecurityUser().getTenant(), entity.getId());
    }


    @PreAuthorize("hasAuthority('TENANT_ADMIN')")
    @RequestMapping(value = "/checkDependedEntities", method = RequestMethod.POST)
    @ResponseBody
    public DeleteEntityValidationInfo checkDependedEntitiesBeforeSave(@RequestBody BusinessEntity businessEntity) {
        // The body must carry an id. The stored version found by that id goes to
        // checkDependedEntities together with the edited body.
        BusinessEntity oldEntity = findById(businessEntity.getId().toString());
        return businessEntityService.checkDependedEntities(oldEntity, businessEntity);

    }

    @PreAuthorize("hasAuthority('TENANT_ADMIN')")
    @RequestMapping(value = "/checkDependedEntities/{id}", method = RequestMethod.POST)
    @ResponseBody
    public DeleteEntityValidationInfo checkDependedEntitiesBeforeDelete(@PathVariable("id") UUID businessEntityId) {
        BusinessEntity oldEntity = findById(businessEntityId.toString());
        // The same service call receives null in place of an edited entity, which is the form this
        // endpoint uses ahead of a delete.
        return businessEntityService.checkDependedEntities(oldEntity, null);

    }

}
