package unnamed;

import java.io.Serializable;
import java.util.Comparator;

/**
* <p>Orders point pairs by their number of transitions, fewest first.</p>
*/
final class TransitionComparator implements Serializable, Comparator {

    TransitionComparator() {
    }

    @Override
    public final int compare(Object obj1, Object obj2) {
    	PointPairScore pair1 = (PointPairScore)obj1;
    	PointPairScore pair2 = (PointPairScore)obj2;

    	// Counts start at zero and only increase, so the subtraction cannot overflow.
    	return pair1.getTransitions() - pair2.getTransitions();
    }
}
