package unnamed;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.detector.WhiteRectangleDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * zxing's Data Matrix detector, in the older form of com.google.zxing.datamatrix.detector.Detector.
 * Turns four corner candidates into a sampled grid. The two edges crossing the fewest black/white
 * transitions meet at one corner, and the remaining candidate is the far corner. Grid dimensions
 * come from transition counts rounded to even numbers.
 */
public final class Detector {
    private final com.google.zxing.common.BitMatrix image;
    private final WhiteRectangleDetector finder;

    /**
     * Throws NotFoundException if the rectangle detector cannot be set up for this image, so
     * construction itself can fail.
     */
    public Detector(com.google.zxing.common.BitMatrix image) throws NotFoundException {
        this.image = image;
        this.finder = new WhiteRectangleDetector(image);
    }

    /**
     * <p>Detects a code in an image. Delegates to {@link WhiteRectangleDetector} for the four corner
     * candidates, then calculates and samples the module grid.</p>
     *
     * @return encapsulation of the sampled grid and its corner points
     * @throws NotFoundException if no code is found
     */
    public final com.google.zxing.common.DetectorResult detect() throws NotFoundException {
        // Only the first four points are read; a shorter array throws
        // ArrayIndexOutOfBoundsException rather than NotFoundException.
        ResultPoint[] points = this.finder.detect();
        // Candidates arrive in the finder's order; which one is which corner is worked out below.
        ResultPoint pointA = points[0];
        ResultPoint pointB = points[1];
        ResultPoint pointC = points[2];
        ResultPoint pointD = points[3];

        // Only the edges A-B, A-C, B-D and C-D are scored, so A-D and B-C are treated as the
        // diagonals.
        List transitions = new ArrayList(4);
        // Each score keeps both endpoints, so the points of the cheapest edges can be recovered
        // after sorting.
        transitions.add(transitionsBetween(pointA, pointB));
        transitions.add(transitionsBetween(pointA, pointC));
        transitions.add(transitionsBetween(pointB, pointD));
        transitions.add(transitionsBetween(pointC, pointD));
        // Sorts in ascending order. Collections.sort is stable, so equal counts keep the order in
        // which the edges were added.
        Collections.sort(transitions, new TransitionComparator());

        // The two pairs with the fewest transitions share one corner
        PointPairScore pair1 = (PointPairScore) transitions.get(0);
        PointPairScore pair2 = (PointPairScore) transitions.get(1);

        // Count how often each point occurs in these two pairs
        Map pointCount = new HashMap();
        incrementCount(pointCount, pair1.getPointA());
        incrementCount(pointCount, pair1.getPointB());
        incrementCount(pointCount, pair2.getPointA());
        incrementCount(pointCount, pair2.getPointB());

        // Figure out which point is their middle point
        ResultPoint outerPoint1 = null;
        ResultPoint outerPoint2 = null;
        ResultPoint commonPoint = null;
        // Keys rely on ResultPoint equality by coordinates. Two edges sharing a point leave three
        // keys with counts 2, 1 and 1. Disjoint edges leave four counts of 1, so no common point
        // is set.
        Iterator iterator = pointCount.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            ResultPoint pointCount_key = (ResultPoint) entry.getKey();
            if(((Integer)entry.getValue()).intValue() == 2) {
                commonPoint = pointCount_key;
            } else if(outerPoint1 == null) {
                outerPoint1 = pointCount_key;
            } else {
                // With four single-count keys this overwrites outerPoint2, but commonPoint then
                // stays null and detection fails below.
                outerPoint2 = pointCount_key;
            }
        }

        // Fails when the two cheapest edges do not share exactly one corner.
        if (outerPoint1 == null || commonPoint == null || outerPoint2 == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        // Order the three corners
        ResultPoint[] points2 = new ResultPoint[]{outerPoint1, commonPoint, outerPoint2};
        // The library ordering puts the point opposite the longest side at index 1. So
        // pointTopRight is normally the corner shared by both cheapest edges, and the other two
        // are its neighbours.
        ResultPoint.orderBestPatterns(points2);
        ResultPoint pointTopLeft = points2[0];
        ResultPoint pointTopRight = points2[1];
        ResultPoint pointBottomLeft = points2[2];

        // The fourth corner is the point that occurs in neither pair
        ResultPoint pointBottomRight;
        // pointCount has exactly three keys here, so exactly one of the four candidates is missing
        // from it.
        if(pointCount.containsKey(pointA)) {
            if(!pointCount.containsKey(pointB)) {
                pointBottomRight = pointB;
            } else if(!pointCount.containsKey(pointC)) {
                pointBottomRight = pointC;
            } else {
                pointBottomRight = pointD;
            }
        } else {
            pointBottomRight = pointA;
        }

        // Count transitions towards the fourth corner, round each up to an even number and add two
        int topRightCount = transitionsBetween(pointBottomLeft, pointBottomRight).getTransitions();
        // topRightCount starts at pointBottomLeft and topLeftCount at pointTopLeft; both end at
        // the fourth corner.
        int topLeftCount = transitionsBetween(pointTopLeft, pointBottomRight).getTransitions();

        // Odd counts are rounded up, then 2 is added: 13 gives 16 and 12 gives 14.
        int dimensionTop = ((topRightCount & 1) == 1 ? topRightCount + 1 : topRightCount) + 2;
        int dimensionSide = ((topLeftCount & 1) == 1 ? topLeftCount + 1 : topLeftCount) + 2;

        // Always non-null by the time it is used, because both branches fall back to
        // pointBottomRight.
        ResultPoint mappedDominantPoint;
        com.google.zxing.common.BitMatrix bits;
        // In the square branch, dimension first holds the smaller even estimate and is then
        // replaced by a count through the chosen point.
        int dimension;
        // Takes the square branch when neither count reaches 7/4 of the other. 16 and 27 pass; 16
        // and 28 do not, since 28 * 4 equals 16 * 7.
        if (dimensionTop * 4 < dimensionSide * 7 && dimensionSide * 4 < dimensionTop * 7) {
            // Roughly square: both sides use the smaller dimension
            dimension = Math.min(dimensionSide, dimensionTop);
            // Module size along the edge between the top left and top right points
            float topEdgeLength = (float) calculateModuleSize(pointTopRight, pointTopLeft) / dimension;

            // Unit direction from the bottom left point towards the fourth corner
            int dimensionEdgeClose = calculateModuleSize(pointBottomLeft, pointBottomRight);
            // The distance is rounded to an int. Points within half a pixel give 0, making the
            // direction infinite or NaN, so isInside rejects the candidate and the unshifted
            // corner is kept.
            float xParameterEdgeClose = (pointBottomRight.getX() - pointBottomLeft.getX()) / dimensionEdgeClose;
            float yParameterEdgeClose = (pointBottomRight.getY() - pointBottomLeft.getY()) / dimensionEdgeClose;

            // First candidate: the fourth corner moved one module further along that direction
            ResultPoint edge1 = new ResultPoint(pointBottomRight.getX() +  xParameterEdgeClose * topEdgeLength, pointBottomRight.getY() + yParameterEdgeClose * topEdgeLength);

            // Module size along the edge between the top right and bottom left points
            float sideEdgeLength = (float) calculateModuleSize(pointTopRight, pointBottomLeft) / dimension;

            // Unit direction from the top left point towards the fourth corner
            int dimensionEdgeFar = calculateModuleSize(pointTopLeft, pointBottomRight);
            // The distance is rounded to an int, so a zero value leaves edge2 with infinite or NaN
            // coordinates, and isInside rejects it.
            float xParameterEdgeFar = (pointBottomRight.getX() - pointTopLeft.getX()) / dimensionEdgeFar;
            float yParameterEdgeFar = (pointBottomRight.getY() - pointTopLeft.getY()) / dimensionEdgeFar;

            // Second candidate: the fourth corner moved one module further along that direction
            ResultPoint edge2 = new ResultPoint(pointBottomRight.getX() + xParameterEdgeFar * sideEdgeLength, pointBottomRight.getY() + yParameterEdgeFar * sideEdgeLength);

            // Pick the candidate inside the image whose transition counts to both corners differ least
            if (isInside(edge1)) {
                // Of two inside candidates, the one whose counts to both neighbouring corners
                // differ less wins; equal differences keep edge1.
                if (isInside(edge2)) {
                    if (Math.abs(transitionsBetween(pointBottomLeft, edge1).getTransitions() - transitionsBetween(pointTopLeft, edge1).getTransitions()) > Math.abs(transitionsBetween(pointBottomLeft, edge2).getTransitions() - transitionsBetween(pointTopLeft, edge2).getTransitions())) {
                        mappedDominantPoint = edge2;
                    } else {
                        mappedDominantPoint = edge1;
                    }
                } else {
                    // Only edge1 is inside, so it is taken without comparing counts.
                    mappedDominantPoint = edge1;
                }
            } else if (isInside(edge2)) {
                mappedDominantPoint = edge2;
            } else {
                mappedDominantPoint = null;
            }

            // Detect if we are unable to find a fourth point
            if (mappedDominantPoint == null) {
                // Neither shifted candidate lies inside the image, so the original fourth corner
                // is used.
                mappedDominantPoint = pointBottomRight;
            }

            // Recalculate our dimension with a better point and make it even
            dimension = Math.max(transitionsBetween(pointBottomLeft, mappedDominantPoint).getTransitions(), transitionsBetween(pointTopLeft, mappedDominantPoint).getTransitions()) + 1;
            // Adds 1 to the larger count, then rounds up to even: 15 gives 16, 16 gives 18.
            if ((dimension & 1) == 1) {
                dimension++;
            }
            // Arguments go positionally into sampleGrid's topLeft, bottomLeft, topRight and
            // bottomRight parameters; the returned corners use the same order.
            bits = sampleGrid(this.image, pointBottomLeft, pointTopRight, pointTopLeft, mappedDominantPoint, dimension, dimension);
        } else {
            // Module size along the edge between the top left and top right points
            float topEdgeLength = (float) calculateModuleSize(pointTopRight, pointTopLeft) / dimensionTop;

            // Unit direction from the bottom left point towards the fourth corner
            int dimensionEdgeClose = calculateModuleSize(pointBottomLeft, pointBottomRight);
            // Same zero-distance rule as in the square branch.
            float xParameterEdgeClose = (pointBottomRight.getX() - pointBottomLeft.getX()) / dimensionEdgeClose;
            float yParameterEdgeClose = (pointBottomRight.getY() - pointBottomLeft.getY()) / dimensionEdgeClose;

            // First candidate: the fourth corner moved one module further along that direction
            ResultPoint edge1 = new ResultPoint(pointBottomRight.getX() + xParameterEdgeClose * topEdgeLength, pointBottomRight.getY() + yParameterEdgeClose * topEdgeLength);

            // Module size along the edge between the top right and bottom left points
            float sideEdgeLength = (float) calculateModuleSize(pointTopRight, pointBottomLeft) / dimensionSide;

            // Unit direction from the top left point towards the fourth corner
            int dimensionEdgeFar = calculateModuleSize(pointTopLeft, pointBottomRight);
            // A zero distance here likewise leaves edge2 outside the image.
            float xParameterEdgeFar = (pointBottomRight.getX() - pointTopLeft.getX()) / dimensionEdgeFar;
            float yParameterEdgeFar = (pointBottomRight.getY() - pointTopLeft.getY()) / dimensionEdgeFar;

            // Second candidate: the fourth corner moved one module further along that direction
            ResultPoint edge2 = new ResultPoint(pointBottomRight.getX() + xParameterEdgeFar * sideEdgeLength, pointBottomRight.getY() + yParameterEdgeFar * sideEdgeLength);

            // Pick the candidate inside the image whose transition counts best match both dimensions
            if (isInside(edge1)) {
                if (isInside(edge2)) {
                    // Scored by the total distance of both counts from dimensionTop and
                    // dimensionSide; a tie keeps edge1.
                    if (Math.abs(dimensionTop - transitionsBetween(pointBottomLeft, edge1).getTransitions()) + Math.abs(dimensionSide - transitionsBetween(pointTopLeft, edge1).getTransitions()) > Math.abs(dimensionTop - transitionsBetween(pointBottomLeft, edge2).getTransitions()) + Math.abs(dimensionSide - transitionsBetween(pointTopLeft, edge2).getTransitions())) {
                        mappedDominantPoint = edge2;
                    } else {
                        mappedDominantPoint = edge1;
                    }
                } else {
                    mappedDominantPoint = edge1;
                }
            } else if (isInside(edge2)) {
                mappedDominantPoint = edge2;
            } else {
                mappedDominantPoint = null;
            }

            // Detect if we are unable to find a fourth point
            if (mappedDominantPoint == null) {
                // As in the square branch, the unshifted corner is the fallback.
                mappedDominantPoint = pointBottomRight;
            }

            // Recalculate both dimensions with the chosen point
            dimension = transitionsBetween(pointBottomLeft, mappedDominantPoint).getTransitions();
            // Unlike the square branch, no 1 is added before evening: 13 becomes 14 and 14 stays
            // 14.
            int dimension2 = transitionsBetween(pointTopLeft, mappedDominantPoint).getTransitions();

            // If a dimension is odd, make it even
            if ((dimension & 1) == 1) {
                dimension++;
            }
            if ((dimension2 & 1) == 1) {
                dimension2++;
            }

            // dimension spans the side from pointBottomLeft and dimension2 the side from
            // pointTopLeft; they become the x and y module counts.
            bits = sampleGrid(this.image, pointBottomLeft, pointTopRight, pointTopLeft, mappedDominantPoint, dimension, dimension2);
        }

        // Same corner order as passed to sampleGrid.
        return new com.google.zxing.common.DetectorResult(bits, new ResultPoint[]{pointBottomLeft, pointTopRight, pointTopLeft, mappedDominantPoint});
    }

    /**
     * Distance between two points in pixels, rounded to the nearest integer.
     *
     * @param pattern1 The first point of the line as a ResultPoint
     * @param pattern2 The second point of the line as a ResultPoint
     * @return The rounded distance in pixels
     */
    private static int calculateModuleSize(ResultPoint pattern1, ResultPoint pattern2) {
        // Adding 0.5 before truncation rounds halves up: 7.5 gives 8, 7.49 gives 7.
        return (int) (ResultPoint.distance(pattern1, pattern2) + 0.5f);
    }

    /**
     * <p>Increments the count stored for a point, starting at one.</p>
     *
     * @param patternPointCount map of points to their counts
     * @param pattern Key that will be used for the point
     */
    private static void incrementCount(Map patternPointCount, ResultPoint pattern) {
        Integer count = (Integer) patternPointCount.get(pattern);
        // Unseen points start at 1, so a count of 0 is never stored.
        patternPointCount.put(pattern, count == null ? Integer.valueOf(1) : Integer.valueOf(count.intValue() + 1));
    }

    /**
     * Samples the module grid spanned by the four given corners.
     *
     * @param image image containing the code
     * @param topLeft top left coordinate
     * @param bottomLeft bottom left coordinate
     * @param topRight top right coordinate
     * @param bottomRight bottom right coordinate
     * @param dimensionX number of modules along the x axis
     * @param dimensionY number of modules along the y axis
     * @return the sampled grid
     * @throws NotFoundException if the image can't be sampled
     */
    private static com.google.zxing.common.BitMatrix sampleGrid(com.google.zxing.common.BitMatrix image, ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint topRight, ResultPoint bottomRight, int dimensionX, int dimensionY) throws NotFoundException {
        // The 0.5 offsets map module centres. Grid point (0.5, 0.5) maps to topLeft, (dimensionX -
        // 0.5, 0.5) to bottomRight, (dimensionX - 0.5, dimensionY - 0.5) to topRight and (0.5,
        // dimensionY - 0.5) to bottomLeft.
        return com.google.zxing.common.GridSampler.getInstance().sampleGrid(image,
                dimensionX,
                dimensionY,
                0.5F,
                0.5F,
                (float)dimensionX - 0.5F,
                0.5F,
                (float)dimensionX - 0.5F,
                (float)dimensionY - 0.5F,
                0.5F,
                (float)dimensionY - 0.5F,
                topLeft.getX(),
                topLeft.getY(),
                bottomRight.getX(),
                bottomRight.getY(),
                topRight.getX(),
                topRight.getY(),
                bottomLeft.getX(),
                bottomLeft.getY());
    }

    /**
     * Checks if a given point resides within image boundaries
     *
     * @param point point to verify
     * @return boolean if point is in image boundaries
     */
    private boolean isInside(ResultPoint point) {
        // Accepts x in [0, width) and y in (0, height). NaN coordinates fail every comparison and
        // are rejected.
        return point.getX() >= 0.0F && point.getX() < this.image.getWidth() && point.getY() > 0.0F && point.getY() < this.image.getHeight();
    }

    /**
     * Counts the number of black/white transitions between two points, using something like Bresenham's algorithm.
     *
     * @param from coordinate of first point to start
     * @param to coordinate of second point to start
     * @return PointPairScore denoting the number of black/white transitions between the two points
     */
    private PointPairScore transitionsBetween(ResultPoint from, ResultPoint to) {
        // Casts truncate toward zero, so 3.9 walks from pixel 3.
        int fromX = (int) from.getX();
        int fromY = (int) from.getY();
        int toX = (int) to.getX();
        int toY = (int) to.getY();
        // Equal spans count as flat.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        // The loop below always walks along the second coordinate, so swap the axes when the line is flat
        if (!steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;
            temp = toX;
            toX = toY;
            toY = temp;
        }

        // After the swap, dx is the span along the walked axis and dy the span across it, so dx is
        // never smaller than dy.
        int dx = Math.abs(toY - fromY);
        int dy = Math.abs(toX - fromX);
        // Parsed as (-dx) >> 1, which rounds toward negative infinity: a dx of 5 starts the error
        // at -3.
        int error = - dx >> 1;
        // A zero span gives a step of -1 that is never applied. The loop exits at once on the
        // walked axis, and the x == toX check stops it on the other.
        int ystep = fromY < toY ? 1 : -1;
        int xstep = fromX < toX ? 1 : -1;
        int transitions = 0;
        // Seeded with the start pixel's colour, so the first iteration, which reads that same
        // pixel, never counts a transition.
        boolean inBlack = image.get(steep ? fromX : fromY, steep ? fromY : fromX);
        // Stops on reaching toY, so the end pixel itself is never sampled. Equal start and end
        // coordinates on the walked axis give zero transitions.
        for (int x = fromX, y = fromY; y != toY; y += ystep) {
            // steep chooses the argument order so the lookup uses the true image axes, undoing the
            // swap made for flat lines.
            boolean isBlack = image.get(steep ? x : y, steep ? y : x);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }
            // With dx 10 and dy 4, the error starts at -5 and x steps on iterations 2, 4, 7 and 9,
            // four cross steps over ten.
            error += dy;
            if (error > 0) {
                // The cross-axis coordinate is never stepped past toX; reaching it ends the walk
                // early.
                if (x == toX) {
                    break;
                }
                x += xstep;
                error -= dx;
            }

        }
        // The score holds the original endpoints, not the truncated or swapped coordinates.
        return new PointPairScore(from, to, transitions);
    }
}
