/*
 * JPA entity for the view_collection table, holding the stored form of a ViewCollection. toData
 * and from copy the same seven fields between the two types one to one, and ViewCollectionDao uses
 * them on every read and save. Lombok generates accessors, equals, hashCode, the builder and both
 * constructors.
 */
package org.evriren.trendz.dao.view;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.hibernate.annotations.GenericGenerator;
import org.evriren.trendz.domain.definition.view.config.ViewCollection;

@Entity
@Table(name ="view_collection")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ViewCollectionDto {

    /**
     * When the entity is saved with a null id, Hibernate fills it from the generic generator
     * backed by TimeStampUUIDGenerator. A non-null id makes the repository's save update the
     * existing row instead.
     */
    @Id
    @GenericGenerator(name = "timestampUuidGenerator",
            strategy = "org.evriren.trendz.dao.sql.TimeStampUUIDGenerator")
    @GeneratedValue(generator = "timestampUuidGenerator")
    @Column(name = "id")
    private UUID id;

    @Column(name = "tenant_id")
    private UUID tenantId;

    @Column(name = "customer_id")
    private UUID customerId;

    @Column(name = "parent_id")
    private UUID parentId;

    @Column(name = "collection_name")
    private String name;

    /**
     * Millisecond timestamps; ViewCollectionDao.save fills them from System.currentTimeMillis.
     */
    @Column(name = "creation_ts")
    private long creationTs;

    @Column(name = "update_ts")
    private long updateTs;

    public ViewCollection toData() {
        return ViewCollection.builder()
                .id(id)
                .tenantId(tenantId)
                .customerId(customerId)
                .parentId(parentId)
                .name(name)
                .creationTs(creationTs)
                .updateTs(updateTs)
                .build();
    }

    /**
     * Copies the id as given, so a null id stays null and the generator supplies one on save.
     */
    public static ViewCollectionDto from(final ViewCollection entity) {
        return ViewCollectionDto.builder()
                .id(entity.getId())
                .tenantId(entity.getTenantId())
                .customerId(entity.getCustomerId())
                .parentId(entity.getParentId())
                .name(entity.getName())
                .creationTs(entity.getCreationTs())
                .updateTs(entity.getUpdateTs())
                .build();
    }
}
