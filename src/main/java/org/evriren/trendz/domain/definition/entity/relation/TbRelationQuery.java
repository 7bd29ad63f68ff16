package org.evriren.trendz.domain.definition.entity.relation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A platform relation of the given type, followed in the given direction over the given number of
 * hops.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TbRelationQuery implements RelationQuery {
    private Direction direction;
    private String relationType;
    /**
     * Number of hops; revert leaves it unchanged.
     */
    private int distance;

    /**
     * The same relation seen from the other end.
     */
    @Override
    public RelationQuery revert() {
        // FROM becomes TO; any other direction, null included, becomes FROM.
        return new TbRelationQuery(direction == Direction.FROM ? Direction.TO : Direction.FROM, relationType, distance);
    }
}
