/*
 * Manages a tree of view collections visible to a user and to the sub-customers resolved from the
 * JWT. Every DAO call gets the user plus that sub-customer set. The root is represented by
 * ViewCollection.ROOT_ID: findById returns a built root object for it without a DAO lookup, and
 * rename, save, move and delete refuse it. Rename and move change the names along collection
 * paths, so afterwards updateParentPathForAllSubConfigs recomputes the slash-separated path stored
 * on configs in every affected subtree. The class is @Transactional, so each public call from
 * outside runs in a transaction.
 */
package org.evriren.trendz.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.evriren.trendz.dao.view.ViewCollectionDao;
import org.evriren.trendz.dao.view.ViewConfigDao;
import org.evriren.trendz.domain.definition.view.config.ViewCollection;
import org.evriren.trendz.domain.definition.view.config.ViewConfigLite;
import org.evriren.trendz.exception.view.TrendzViewException;
import org.evriren.trendz.exception.view.ViewCollectionNotFoundException;
import org.evriren.trendz.exception.view.ViewCollectionNullIdException;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.provider.TbCustomerRelationService;

@Service
@Transactional
public class ViewCollectionService {
    private static final Logger log = LoggerFactory.getLogger(ViewCollectionService.class);

    private final TbCustomerRelationService relationService;
    private final ViewCollectionDao viewCollectionDao;
    private final ViewConfigDao viewConfigDao;

    public ViewCollectionService(TbCustomerRelationService relationService, ViewCollectionDao viewCollectionDao, ViewConfigDao viewConfigDao) {
        this.relationService = relationService;
        this.viewCollectionDao = viewCollectionDao;
        this.viewConfigDao = viewConfigDao;
    }

    /**
     * Each read first resolves the sub-customer ids from the token, so results cover the user's
     * own collections and those of sub-customers the DAO matches.
     */
    public Set<ViewCollection> getAllCollectionsByPrefix(String jwtToken, JwtSecurityUser user, String prefix) {
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        return viewCollectionDao.findAllByPrefix(user, subCustomers, prefix);
    }

    public Set<ViewCollection> getAllCollections(String jwtToken, JwtSecurityUser user) {
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        return viewCollectionDao.findAll(user, subCustomers);
    }

    public Set<ViewCollection> getAllCollectionsByParent(String jwtToken, JwtSecurityUser user, UUID parentId) {
        if (parentId == null) {
            throw new ViewCollectionNullIdException();
        }
        return getAllCollectionsByParentSet(jwtToken, user, Set.of(parentId));
    }

    /**
     * ROOT_ID is dropped from validation because the root is not looked up in the DAO, but it is
     * still kept in the final child query. Every other requested parent must be visible; otherwise
     * the first missing id is reported. For example, with parents {ROOT, A, B} and only A found,
     * the expected set is {A, B}, the actual set is {A}, and the method throws for B.
     */
    public Set<ViewCollection> getAllCollectionsByParentSet(String jwtToken, JwtSecurityUser user, Set<UUID> parentIdSet) {
        if (parentIdSet.isEmpty()) {
            return Collections.emptySet();
        }
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);

        Set<UUID> expectedIdSet = Sets.difference(parentIdSet, Set.of(ViewCollection.ROOT_ID));
        if (!expectedIdSet.isEmpty()) {
            Set<ViewCollection> allCollections = viewCollectionDao.findAllByIdSet(user, subCustomers, expectedIdSet);
            Set<UUID> actualIdSet = allCollections.stream()
                    .map(ViewCollection::getId)
                    .collect(Collectors.toSet());
            if (!expectedIdSet.equals(actualIdSet)) {
                Sets.SetView<UUID> difference = Sets.difference(expectedIdSet, actualIdSet);
                throw new ViewCollectionNotFoundException(difference.iterator().next());
            }
        }
        return viewCollectionDao.findAllByParentCollectionSet(user, subCustomers, parentIdSet);
    }

    /**
     * A null id is rejected before the root check. ROOT_ID short-circuits without resolving
     * sub-customers.
     */
    public Optional<ViewCollection> findById(String jwtToken, JwtSecurityUser user, UUID id) {
        if (id == null) {
            throw new ViewCollectionNullIdException();
        }
        if (id.equals(ViewCollection.ROOT_ID)) {
            return Optional.of(ViewCollection.getRootCollection(user));
        }
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        return viewCollectionDao.findByIdAndUserSet(user, subCustomers, id);
    }

    /**
     * Root is refused before any lookup. The collection must exist, be visible and be owned.
     * Config paths embed collection names, so every config under the renamed subtree gets a new
     * path.
     */
    public boolean renameCollection(String jwtToken, JwtSecurityUser user, UUID id, String newName) {
        if (ViewCollection.ROOT_ID.equals(id)) {
            throw new TrendzViewException("User can not rename root collection");
        }
        ViewCollection collection = findById(jwtToken, user, id).orElseThrow(() -> new ViewCollectionNotFoundException(id));
        if (!ViewCollection.checkUserOwnership(collection, user)) {
            throw new TrendzViewException("User can rename only own collection.");
        }
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        viewCollectionDao.renameById(newName, user, subCustomers, id);

        updateParentPathForAllSubConfigs(jwtToken, user, Set.of(id));
        return true;
    }

    /**
     * The parent is looked up through findById, so saving directly under the root is accepted. For
     * a collection that already has an id, the ancestor chain is walked upward from the new
     * parent, stopping at the first id with no entry in the map, to refuse cycles. With A→B→C (C
     * under B, B under A), saving A with parent C visits C, B, A and throws.
     */
    public ViewCollection saveCollection(String jwtToken, JwtSecurityUser user, ViewCollection collection) {
        if (ViewCollection.ROOT_ID.equals(collection.getId())) {
            throw new TrendzViewException("Saving root collection is not allowed!");
        }
        ViewCollection parent = findById(jwtToken, user, collection.getParentId()).orElseThrow(() -> new ViewCollectionNotFoundException(collection.getParentId()));
        if (!ViewCollection.checkUserOwnership(parent, user)) {
            throw new TrendzViewException("User can save collections only under own collection");
        }
        if (collection.getId() != null) {
            // Collectors.toMap throws on a null parentId or on a duplicate id among the visible
            // collections.
            Map<UUID, UUID> idToParentIdMap = viewCollectionDao.findAll(user, relationService.getAllSubCustomerIds(user, jwtToken)).stream()
                    .collect(Collectors.toMap(ViewCollection::getId, ViewCollection::getParentId));
            for (UUID ancestorId = collection.getParentId(); ancestorId != null; ancestorId = idToParentIdMap.get(ancestorId)) {
                if (ancestorId.equals(collection.getId())) {
                    throw new TrendzViewException("User can not move collection into its own descendant.");
                }
            }
        }
        return viewCollectionDao.save(user, collection);
    }

    /**
     * Set.of throws NullPointerException for a null collectionId.
     */
    public boolean moveCollection(String jwtToken, JwtSecurityUser user, UUID collectionId, UUID parentId) {
        return moveCollectionSet(jwtToken, user, Set.of(collectionId), parentId);
    }

    /**
     * Checks run in a fixed order. An empty set returns true with no lookups. Root in the set is
     * refused. Ownership is checked on the collections that were found before missing ids are
     * reported, so an unowned collection raises the ownership error even when another id is
     * missing.
     */
    public boolean moveCollectionSet(String jwtToken, JwtSecurityUser user, Set<UUID> collectionIdSet, UUID parentId) {
        if (collectionIdSet.isEmpty()) {
            return true;
        }
        if (collectionIdSet.contains(ViewCollection.ROOT_ID)) {
            throw new TrendzViewException("Moving root collection is not allowed!");
        }
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        Set<ViewCollection> foundViewCollections = viewCollectionDao.findAllByIdSet(user, subCustomers, collectionIdSet);
        foundViewCollections.forEach(viewCollection -> {
            if (!ViewCollection.checkUserOwnership(viewCollection, user)) {
                throw new TrendzViewException("User can move only own collection.");
            }
        });
        Set<UUID> foundIdSet = foundViewCollections.stream().map(ViewCollection::getId).collect(Collectors.toSet());
        if (!collectionIdSet.equals(foundIdSet)) {
            Sets.SetView<UUID> difference = Sets.difference(collectionIdSet, foundIdSet);
            throw new ViewCollectionNotFoundException(difference.iterator().next());
        }

        // Looked up through findById, so the root is accepted as the new parent.
        ViewCollection newParent = findById(jwtToken, user, parentId).orElseThrow(() -> new ViewCollectionNotFoundException(parentId));
        if (!ViewCollection.checkUserOwnership(newParent, user)) {
            throw new TrendzViewException("User can move elements only to own collection.");
        }
        // Catches moving a collection into itself. The ancestor walk below therefore starts one
        // level above the new parent.
        if (collectionIdSet.contains(parentId)) {
            throw new TrendzViewException("User can not move collection to itself.");
        }
        Map<UUID, UUID> idToParentIdMap = viewCollectionDao.findAll(user, subCustomers).stream()
                .collect(Collectors.toMap(ViewCollection::getId, ViewCollection::getParentId));
        // Moving {A} into C, where C is under B and B is under A, visits B and then A; A is in the
        // set, so the move is refused.
        for (UUID ancestorId = idToParentIdMap.get(parentId); ancestorId != null; ancestorId = idToParentIdMap.get(ancestorId)) {
            if (collectionIdSet.contains(ancestorId)) {
                throw new TrendzViewException("User can not move collection into its own descendant.");
            }
        }
        // Refuses only when every collection already sits under parentId. Moving {X, Y} when only
        // X is under P proceeds, and X is rewritten to the same parent.
        boolean atLeastOneToAnotherDirectory = foundViewCollections.stream().anyMatch(collection -> !collection.getParentId().equals(parentId));
        if (!atLeastOneToAnotherDirectory) {
            throw new TrendzViewException("User trying to move element to the same collection.");
        }

        viewCollectionDao.moveByIdSetAndParent(user, subCustomers, collectionIdSet, parentId);
        // Paths are recomputed after the move so they reflect the new parent names.
        updateParentPathForAllSubConfigs(jwtToken, user, collectionIdSet);
        return true;
    }

    public boolean deleteCollection(String jwtToken, JwtSecurityUser user, UUID id) {
        if (id == null) {
            throw new ViewCollectionNullIdException();
        }
        return deleteCollectionSet(jwtToken, user, Set.of(id));
    }

    /**
     * Deletes only empty collections: none of them may directly hold configs or child collections.
     * Deleting {P, C} with C under P is therefore refused, because C shows up as a child of P.
     */
    public boolean deleteCollectionSet(String jwtToken, JwtSecurityUser user, Set<UUID> idSet) {
        if (idSet.isEmpty()) {
            return true;
        }
        if (idSet.contains(ViewCollection.ROOT_ID)) {
            throw new TrendzViewException("Deletion root collection is not allowed!");
        }
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        Set<ViewCollection> foundViewCollections = viewCollectionDao.findAllByIdSet(user, subCustomers, idSet);
        foundViewCollections.forEach(viewCollection -> {
            if (!ViewCollection.checkUserOwnership(viewCollection, user)) {
                throw new TrendzViewException("User can delete only own collection");
            }
        });
        Set<UUID> foundIdSet = foundViewCollections.stream().map(ViewCollection::getId).collect(Collectors.toSet());
        if (!idSet.equals(foundIdSet)) {
            Sets.SetView<UUID> difference = Sets.difference(idSet, foundIdSet);
            throw new ViewCollectionNotFoundException(difference.iterator().next());
        }
        Set<ViewConfigLite> allLiteByCollectionSet = viewConfigDao.getAllLiteByCollectionSet(user, subCustomers, idSet);
        if (!allLiteByCollectionSet.isEmpty()) {
            throw new TrendzViewException("You can not delete collection if it stores any configs.");
        }
        Set<ViewCollection> allCollectionsByParentSet = getAllCollectionsByParentSet(jwtToken, user, idSet);
        if (!allCollectionsByParentSet.isEmpty()) {
            throw new TrendzViewException("You can not delete collection if it stores any collection.");
        }
        viewCollectionDao.deleteByIdSet(user, subCustomers, idSet);
        return true;
    }

    /**
     * ROOT_ID yields an empty list. For any other id, findById rejects ids that are not visible
     * before the DAO builds the name list.
     */
    public List<String> getParentPathListById(String jwtToken, JwtSecurityUser user, UUID id) {
        if (ViewCollection.ROOT_ID.equals(id)) {
            return new ArrayList<>();
        }
        ViewCollection collection = findById(jwtToken, user, id).orElseThrow(() -> new ViewCollectionNotFoundException(id));
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        return viewCollectionDao.getParentPathById(user, subCustomers, id);
    }

    public String getParentPathById(String jwtToken, JwtSecurityUser user, UUID id) {
        List<String> pathList = getParentPathListById(jwtToken, user, id);
        // Joins the names with slashes and adds a leading slash: ["Reports", "Q1"] becomes
        // "/Reports/Q1", and an empty list gives "/".
        return pathList.stream().reduce((o1, o2) -> o1 + "/" + o2).map(p -> "/" + p).orElse("/");
    }

    /**
     * Builds id→name, id→parent and parent→children maps from all visible collections. toMap
     * rejects null names and parent ids, and groupingBy rejects a null parent id as a key.
     */
    private void updateParentPathForAllSubConfigs(String jwtToken, JwtSecurityUser user, Set<UUID> collectionIdSet) {
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        Set<ViewCollection> allCollectionSet = viewCollectionDao.findAll(user, subCustomers);
        Map<UUID, String> idToNameMap = allCollectionSet.stream()
                .collect(Collectors.toMap(ViewCollection::getId, ViewCollection::getName));
        Map<UUID, UUID> idToParentIdMap = allCollectionSet.stream()
                .collect(Collectors.toMap(ViewCollection::getId, ViewCollection::getParentId));
        Map<UUID, Set<UUID>> idToChildrenListMap = allCollectionSet.stream()
                .collect(Collectors.groupingBy(ViewCollection::getParentId, Collectors.mapping(ViewCollection::getId, Collectors.toSet())));

        // collect all ids that are affected
        List<UUID> neededCollectionIdList = new LinkedList<>();

        try {
            // Breadth-first walk down from the given ids. neededCollectionIdList ends up in level
            // order; for example, moving A, whose children are B and C and where D is under B,
            // gives [A, B, C, D].
            List<UUID> currentLevelIds = new LinkedList<>(collectionIdSet);
            List<UUID> nextLevelIds = new LinkedList<>();
            do {
                for (UUID id : currentLevelIds) {
                    Set<UUID> childrenIdSet = idToChildrenListMap.get(id);
                    if (childrenIdSet != null) {
                        nextLevelIds.addAll(childrenIdSet);
                    }
                }
                neededCollectionIdList.addAll(currentLevelIds);
                currentLevelIds = nextLevelIds;
                nextLevelIds = new LinkedList<>();
            } while (!currentLevelIds.isEmpty());
        } catch (Exception e) {
            throw new RuntimeException("Error during collecting affected collections!", e);
        }

        Map<UUID, String> idToPath = new HashMap<>();
        try {
            // calculate new paths
            Stack<UUID> iterationStack = new Stack<>();
            // Pushed in level order, so the deepest ids are on top. When a parent's path is not
            // yet known, the parent is pushed and the child is revisited after the parent
            // resolves. Ancestors outside the affected set are computed on demand too. An ancestor
            // missing from the maps makes parentId null and surfaces as the wrapped
            // RuntimeException.
            neededCollectionIdList.forEach(iterationStack::push);
            while (!iterationStack.empty()) {
                UUID id = iterationStack.peek();
                UUID parentId = idToParentIdMap.get(id);
                String name = idToNameMap.get(id);

                // we have reached end of iteration
                if (parentId.equals(ViewCollection.ROOT_ID)) {
                    // A collection directly under the root named Reports gets "/Reports". Its
                    // child Q1 then gets "/Reports/Q1" in the other branch.
                    String result = "/" + name;
                    idToPath.put(id, result);
                    iterationStack.pop();
                } else {
                    String parentResult = idToPath.get(parentId);
                    if (parentResult == null) {
                        iterationStack.push(parentId);
                    } else {
                        String result = parentResult + "/" + name;
                        idToPath.put(id, result);
                        iterationStack.pop();
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Error during generating new parent paths!", e);
        }

        // set new parent paths
        for (UUID collectionId : neededCollectionIdList) {
            // Each affected collection's own full path, including its name, is passed for the
            // configs whose parent id is that collection.
            String newPath = idToPath.get(collectionId);
            viewConfigDao.setParentPathByParentId(user, subCustomers, collectionId, newPath);
        }
    }
}
