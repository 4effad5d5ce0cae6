/*
 * Drives the main menu into its help and about screens and compares each row shown against the
 * game's strings by index. Help is checked as a list of topics, each opening a page whose Back
 * returns to the topic it came from. About is checked twice: once on a fresh trial phone, and once
 * with the purchase flag set before the first run.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest
{
	/** The rows of the help and about menus, as shown. */
	private static String[] rows(Phone phone) throws Exception
	{
		// The rows are read from whichever menu the game holds open, so one helper serves the
		// topics, the pages and About.
		return (String[]) Phone.field(Phone.field(phone.game, "menu"), "texts");
	}

	@Test
	public void helpShowsAPageForEachTopicAndBackLeadsToTheTopicsThenTheMainMenu() throws Exception
	{
		Phone phone = Phone.mainMenu().choose(3);
		assertEquals(4, DCWedding.state);
		assertEquals(Platform.getString(33), rows(phone)[0]);
		assertEquals(Platform.getString(32), rows(phone)[1]);

		phone.key(53);
		assertEquals(Platform.getString(34), rows(phone)[0]);
		phone.command(5);
		assertEquals(Platform.getString(33), rows(phone)[0]);

		// Key 56 moves one topic down, so command 0 opens the second topic's page, and Back must
		// leave the selection on row 1.
		phone.key(56).command(0);
		assertEquals(Platform.getString(35), rows(phone)[0]);
		phone.command(5);
		assertEquals(1, ((Menu) Phone.field(phone.game, "menu")).selected); // back on the topic it came from

		phone.command(5);
		assertEquals(3, DCWedding.state);
		assertEquals(0, phone.screen());
	}

	@Test
	public void aboutShowsTheTrialsTextInTheTrial() throws Exception
	{
		Phone phone = Phone.mainMenu().choose(6);
		assertEquals(5, DCWedding.state);
		assertEquals(Platform.getString(29), rows(phone)[0]);
		assertEquals(Platform.getString(28), rows(phone)[2]);

		phone.command(5);
		assertEquals(3, DCWedding.state);
	}

	@Test
	public void aboutShowsTheGamesTextOnceBought() throws Exception
	{
		Phone phone = Phone.start();
		Store.setBought(true);
		phone.until(16, 5000).key(53).until(11, 3000).command(2).until(10, 3000).key(53).key(53).until(3, 12000);

		phone.choose(5); // no "Buy the full game" row: About is the sixth
		assertEquals(5, DCWedding.state);
		assertEquals(Platform.getString(26), rows(phone)[0]);
	}
}
