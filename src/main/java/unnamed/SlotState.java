package unnamed;

/**
 * Policy of one app slot: the value written to tag 41 and the ready flag written to tag 43.
 */
public final class SlotState
{
	private byte value;
	private boolean ready;

	/**
	 * The argument is ignored. A new slot has value 0 and is not ready.
	 */
	public SlotState(byte unused)
	{
	}

	/**
	 * The accessors take the slot explicitly, so a null slot throws NullPointerException.
	 */
	public static byte getValue(SlotState slot)
	{
		return slot.value;
	}

	public static void setValue(SlotState slot, byte value)
	{
		slot.value = value;
	}

	public static boolean isReady(SlotState slot)
	{
		return slot.ready;
	}

	public static void setReady(SlotState slot, boolean ready)
	{
		slot.ready = ready;
	}
}
