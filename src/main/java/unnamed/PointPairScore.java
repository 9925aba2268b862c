package unnamed;

import com.google.zxing.ResultPoint;

/**
 * <p>Two result points and the number of black/white transitions between them,
 * as counted by {@link Detector}.</p>
 */
final class PointPairScore {
    /**
     * The fields are final, so a score never changes once transitionsBetween creates it.
     */
    private final ResultPoint pointA;
    private final ResultPoint pointB;
    private final int transitions;

    /**
     * @param pointA ResultPoint
     * @param pointB ResultPoint
     * @param transitions number of transitions between point A and B
     */
    PointPairScore(ResultPoint pointA, ResultPoint pointB, int transitions) {
        this.pointA = pointA;
        this.pointB = pointB;
        this.transitions = transitions;
    }

    /**
     * @return First result point
     */
    final ResultPoint getPointA() {
        return this.pointA;
    }

    /**
     * @return Second result point
     */
    final ResultPoint getPointB() {
        return this.pointB;
    }

    /**
     * @return Number of transitions between point A and point B
     */
    public final int getTransitions() {
        return this.transitions;
    }

    @Override
    public final String toString() {
        // Joins first point, second point and count with slashes, for example
        // (1.0,2.0)/(3.0,4.0)/5.
        return this.pointA + "/" + this.pointB + '/' + this.transitions;
    }
}
