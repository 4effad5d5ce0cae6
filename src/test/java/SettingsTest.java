/*
 * Drives the settings list through Phone. Key 54 raises the volume and 52 lowers it. One row opens
 * the language list (state 16), and command 5 returns to it (state 13). Another row asks before
 * wiping progress. The fifth row stays empty until a game has been played.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SettingsTest
{
	/** The settings' list. */
	private static Menu list(Phone phone) throws Exception
	{
		return ((Menu[]) Phone.field(phone.game, "subMenus"))[0];
	}

	private static String[] rows(Menu menu) throws Exception
	{
		return (String[]) Phone.field(menu, "texts");
	}

	@Test
	public void settingsSetTheVolumeOpenTheLanguagesResetProgressAndShowControlsOncePlayed() throws Exception
	{
		Phone phone = Phone.mainMenu().choose(4);
		assertEquals(13, DCWedding.state);
		assertNull(rows(list(phone))[4]); // no controls before the first game

		phone.key(54);
		assertEquals(4, list(phone).getValue(0));
		assertEquals(new Integer(4), Phone.field(phone.game, "volume"));
		// Four presses of 52 step the volume from 4 to 0, and a volume of 0 also turns soundOn
		// off.
		phone.key(52).key(52).key(52).key(52);
		assertEquals(0, list(phone).getValue(0));
		assertFalse(phone.game.soundOn);

		phone.key(56).key(53);
		assertEquals(16, DCWedding.state);
		phone.command(5);
		assertEquals(13, DCWedding.state);

		phone.game.scores[0][0] = 3;
		phone.game.bestTimes[0] = 900;
		phone.key(56).key(56).key(53); // the list opens again on its first row
		assertEquals(new Integer(1), Phone.field(phone.game, "subIndex")); // "Delete all stars, worlds and scores?"
		// Command 7 declines: the prompt closes back to subIndex 0 and the stars set above stay.
		phone.command(7);
		assertEquals(new Integer(0), Phone.field(phone.game, "subIndex"));
		assertEquals(3, phone.game.scores[0][0]);
		// Reopening the prompt and answering with command 2 clears both stars and best times.
		phone.key(53).command(2);
		assertEquals(0, phone.game.scores[0][0]);
		assertEquals(0, phone.game.bestTimes[0]);
		assertEquals(new Integer(0), Phone.field(phone.game, "subIndex"));

		phone.command(5);
		phone.choose(1).command(1).command(13); // Play, the intro's Continue, back to the menu
		phone.choose(4);
		// Once a game has been played, the fifth row holds string 33.
		assertEquals(Platform.getString(33), rows(list(phone))[4]);
	}
}
