package unnamed;

/**
 * The user interface the flow runs on (the activity): it shows screens, dialogs and choices,
 * reads the inputs by id, keeps the current screen id, dismisses the progress dialog and exits.
 */
public interface FlowUi {

	void reset();

	int count();

	String lookupLabel(int index);

	void addListener(Descriptor listener);

	void addRecord(ChoiceGroup record);

	void addItem(Failure item);

	void select(int index);

	void flush();

	default void show(Descriptor screen) { addListener(screen); }

	default void show(Failure item) { addItem(item); }

	default void showScreen(Descriptor screen) { addListener(screen); }

	default void showScreen(Failure item) { addItem(item); }

	default void addItem(Descriptor screen) { addListener(screen); }

	default void addListener(ChoiceGroup record) { addRecord(record); }
	
}
