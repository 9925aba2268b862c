package unnamed;

/**
 * The default slot (tag 61) and the numbered slots (tag 17) of a policy patch.
 */
public final class SlotTable
{
	/**
	 * The default slot is never null. The numbered slots stay null until setSlots is called.
	 */
	private SlotState defaultSlot = new SlotState((byte) 0);
	private SlotState[] slots;

	public SlotTable(byte unused)
	{
	}

	public static SlotState getDefaultSlot(SlotTable table)
	{
		return table.defaultSlot;
	}

	public static SlotState[] getSlots(SlotTable table)
	{
		// Returns the stored array itself, so changes through it change the table.
		return table.slots;
	}

	public static void setSlots(SlotTable table, SlotState[] slots)
	{
		table.slots = slots;
	}
}
