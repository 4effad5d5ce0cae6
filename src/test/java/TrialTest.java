/*
 * Follows the buy offer, shown at state 9 while Store reports the game as not bought. Buying is
 * refused, and the offer can be opened again from the main menu's top row. Progress made in play
 * is not written to storage.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrialTest
{
	/** The offer's menu shown. */
	private static Object offer(Phone phone) throws Exception
	{
		return Phone.field(Phone.field(phone.game, "slots"), "menu");
	}

	private static String text(Phone phone) throws Exception
	{
		return ((String[]) Phone.field(offer(phone), "texts"))[0];
	}

	@Test
	public void buyingIsRefusedByTheStoreAndTheTrialSavesNoProgress() throws Exception
	{
		Phone phone = Phone.start().until(16, 5000).key(53).until(9, 3000);
		assertEquals(9, DCWedding.state);
		assertEquals(Platform.getString(29), text(phone));
		assertArrayEquals(new int[] { 12, 5 }, (int[]) Phone.field(offer(phone), "softKeys"));

		// Command 12 asks to buy. The refusal swaps the text for string 107 and drops the buy soft
		// key to -1, leaving only 5.
		phone.command(12);
		assertEquals(9, DCWedding.state);
		assertEquals(Platform.getString(107), text(phone));
		assertArrayEquals(new int[] { -1, 5 }, (int[]) Phone.field(offer(phone), "softKeys"));

		phone.command(5).until(11, 3000).command(2).until(10, 3000).key(53).key(53).until(3, 12000);
		for(int i = 0; i < 8; i++)
			phone.key(50);
		phone.key(53); // "Buy the full game", the top row
		assertEquals(9, DCWedding.state);
		assertEquals(Platform.getString(29), text(phone));
		phone.command(5);
		assertEquals(3, DCWedding.state);

		phone.key(56).key(53).command(1); // Play, the intro's Continue: progress made
		assertEquals(2, phone.screen());
		assertEquals(1, phone.game.unlocked);
		phone.game.saveScores();
		// saveScores writes no "cartdata" record while the game is not bought, even with unlocked
		// at 1.
		assertNull(Platform.loadRecord("cartdata"));
	}
}
