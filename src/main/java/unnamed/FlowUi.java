package unnamed;

/**
 * The user interface the flow runs on (the activity): it shows screens, dialogs and choices,
 * reads the inputs by id, keeps the current screen id, dismisses the progress dialog and exits.
 */
public interface FlowUi {

	void reset();

	/**
	 * The ui stores the screen id; the flow sets and reads it.
	 */
	int getScreenId();

	String lookupLabel(int index);

	/**
	 * The overload is chosen by the argument type.
	 */
	void show(Descriptor screen);

	void show(ChoiceGroup choices);

	void show(Failure message);

	void setScreenId(int screenId);

	void flush();

}
