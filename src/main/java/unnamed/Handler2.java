package unnamed;

/**
 * Contract for a list-like handler that holds labelled entries and a selection.
 */
public interface Handler2 {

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
