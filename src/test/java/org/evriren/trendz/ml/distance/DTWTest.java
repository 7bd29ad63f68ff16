package org.evriren.trendz.ml.distance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DTWTest {

    @Test
    void distanceFollowsTheCheapestWarpingPath() {
        DtwDistance dtw = new DtwDistance();
        // a series stretched in time matches its original
        assertEquals(0.0, dtw.compute(new double[]{1, 2, 3}, new double[]{1, 1, 2, 3, 3}));
        // a peak shifted in time is matched to itself
        assertEquals(0.0, dtw.compute(new double[]{0, 5, 0, 0}, new double[]{0, 0, 5, 0}));
        // Warping cannot help between two flat series, so the cost is |0 - 2| + |0 - 2| = 4.
        assertEquals(4.0, dtw.compute(new double[]{0, 0}, new double[]{2, 2}));
        // Only the last pair differs, by |3 - 6| = 3.
        assertEquals(3.0, dtw.compute(new double[]{1, 2, 3}, new double[]{1, 2, 6}));
    }
}
