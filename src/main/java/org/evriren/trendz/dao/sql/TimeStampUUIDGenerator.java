package org.evriren.trendz.dao.sql;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.UUID;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * Hibernate id generator for the entities' UUID keys: an entity that already carries an id keeps
 * it, any other gets a new time-based (version 1) UUID.
 */
public class TimeStampUUIDGenerator implements IdentifierGenerator {

    /**
     * 100-ns intervals between the UUID epoch (1582-10-15) and the Unix epoch.
     */
    private static final long UUID_EPOCH_OFFSET = 0x01B21DD213814000L;

    private static final SecureRandom random = new SecureRandom();
    // Random clock sequence and node; the multicast bit marks the node as not a MAC address.
    private static final long clockSeqAndNode = 0x8000000000000000L
            | ((long) (random.nextInt() & 0x3FFF) << 48)
            | ((random.nextLong() & 0xFFFFFFFFFFFFL) | 0x010000000000L);

    /**
     * Shared by every generator instance in the JVM and changed only inside the synchronized
     * nextTimestamp.
     */
    private static long lastTimestamp;

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) {
        Serializable id = session.getEntityPersister(null, object).getIdentifier(object, session);
        return id != null ? id : generateId();
    }

    public static UUID generateId() {
        long timestamp = nextTimestamp();
        // Version-1 layout: the low 32 timestamp bits come first, then the middle 16, then version
        // nibble 1 over the top 12 bits.
        long mostSigBits = (timestamp << 32)
                | ((timestamp & 0xFFFF00000000L) >>> 16)
                | 0x1000L
                | ((timestamp >>> 48) & 0x0FFFL);
        return new UUID(mostSigBits, clockSeqAndNode);
    }

    /**
     * Timestamps never repeat: ids made within the same 100-ns tick take the next free tick.
     */
    private static synchronized long nextTimestamp() {
        // Milliseconds times 10000 gives 100-ns ticks, so only the first id of a millisecond lands
        // on it. For example, three ids made in one millisecond get T, T+1 and T+2.
        long timestamp = System.currentTimeMillis() * 10000 + UUID_EPOCH_OFFSET;
        // This also keeps ids rising if the wall clock steps back.
        if (timestamp <= lastTimestamp) {
            timestamp = lastTimestamp + 1;
        }
        lastTimestamp = timestamp;
        return timestamp;
    }
}
