package unnamed;

/**
 * Stateless helpers of the flow: utilities, state queries, crypto and protocol wrappers, error results,
 * and the builders of every screen the flow shows.
 */
public final class ActivationHelper {

	private ActivationHelper() {
	}

	/* ---- Utilities, state queries, crypto and protocol wrappers, error results ---- */

	/* ---- end of utilities ---- */

	/* ---- Screen builders ---- */

	/* ---- end of screen builders ---- */
}
