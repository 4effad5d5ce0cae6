/*
 * Stand-in for the phone's app store / billing service, which is not part of
 * this build. It answers that the game is not bought; only a test's own call
 * to setBought may make it bought.
 */
public final class Store
{
	private static boolean bought = false;

	private Store()
	{
	}

	public static boolean isBought()
	{
		return bought;
	}

	// Asks to buy the game: the stand-in answers with the current state.
	public static boolean purchase()
	{
		return bought;
	}

	// For tests only; nothing in the game calls it.
	public static void setBought(boolean value)
	{
		bought = value;
	}
}
