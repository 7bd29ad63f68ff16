/*
 * Maps a tenant's licence key between the licence_data table and the domain TrendzLicenceKey,
 * copying the stored string unchanged both ways.
 */
package org.evriren.trendz.dao.system;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.trendz.subscription.TrendzLicenceKey;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
@Entity
@Table(name = "licence_data")
public class TrendzLicenceKeyDto {

    /**
     * The id is not generated, so a tenant id must be set before saving.
     */
    @Id
    @Column(name = "tenant_id")
    private UUID tenantId;

    /**
     * Held in the content column and passed through as is; nothing in this class encrypts or
     * decrypts it.
     */
    @Column(name = "content")
    private String encryptedLicenceKey;

    public TrendzLicenceKey toData() {
        return TrendzLicenceKey.builder()
                .tenantId(tenantId)
                .licenceKey(encryptedLicenceKey)
                .build();
    }

    public static TrendzLicenceKeyDto from(TrendzLicenceKey entity) {
        return TrendzLicenceKeyDto.builder()
                .tenantId(entity.getTenantId())
                .encryptedLicenceKey(entity.getLicenceKey())
                .build();
    }

}
