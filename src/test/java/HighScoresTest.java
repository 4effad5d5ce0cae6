/*
 * Submits six arcade scores straight to the board, then opens High Scores from the main menu. It
 * checks that only the best five are shown, highest first, and that resetting progress from
 * Settings leaves a single "-" row.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest
{
	/** The rows of the high scores board shown. */
	private static String[] board(Phone phone) throws Exception
	{
		return (String[]) Phone.field(Phone.field(phone.game.listPanel, "menu"), "texts");
	}

	@Test
	public void theBoardShowsTheBestFiveHighestFirstAndResetProgressEmptiesIt() throws Exception
	{
		Phone phone = Phone.mainMenu();
		// Six scores for five rows: 100, the lowest, must drop. Sorted, the rest read 900, 700,
		// 500, 300, 200.
		int[] won = { 300, 700, 100, 500, 900, 200 };
		for(int i = 0; i < won.length; i++)
			phone.game.listPanel.submit(0, new int[] { won[i] }, null); // as a won arcade level does

		phone.choose(2);
		assertEquals(6, DCWedding.state);
		assertEquals(Platform.getString(4), Phone.field(Phone.field(phone.game.listPanel, "menu"), "title"));
		String[] rows = board(phone);
		assertEquals("1. 900", rows[0]);
		assertEquals("4. 300", rows[3]);
		assertEquals("5. 200", rows[4]);
		assertEquals(5, rows.length);

		phone.command(5);
		assertEquals(3, DCWedding.state);

		phone.choose(4).key(56).key(56).key(53).command(2).command(5); // Settings, reset progress, Yes, Back
		phone.choose(2);
		assertEquals("-", board(phone)[0]);
	}
}
