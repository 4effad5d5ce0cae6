/*
 * Walks Play from the main menu on a fresh phone. The intro shows only on the first Play, and the
 * worlds list has only the first world open. The modes ranking comes next, and then a level loads
 * in world 0's arcade mode. The ranking is checked for its rows, for the rivals' values taken from
 * the world's score goals, and for its scroll to the player's row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void playShowsTheIntroOnceThenTheWorldsThenTheModesThenLoadsTheLevel() throws Exception
	{
		Phone phone = Phone.mainMenu();
		Menu[] screens = (Menu[]) Phone.field(phone.game, "screens");

		phone.key(56).key(53);
		assertEquals(1, phone.screen()); // the intro, the first time
		assertEquals(Platform.getString(56), ((String[]) Phone.field(screens[1], "texts"))[0]);

		phone.command(1);
		assertEquals(2, phone.screen());
		String[] worlds = (String[]) Phone.field(screens[2], "texts");
		boolean[] locked = (boolean[]) Phone.field(screens[2], "disabled");
		assertEquals("1) " + Platform.getString(37), worlds[0]);
		assertFalse(locked[0]);
		for(int w = 1; w < 5; w++)
		{
			assertEquals(Platform.getString(42), worlds[w]);
			assertTrue(locked[w]);
		}
		phone.key(50);
		assertEquals(0, screens[2].selected); // up, to world 1: locked, it can't be chosen
		assertEquals(Platform.getString(36) + " : " + Platform.getString(37), Phone.field(phone.game, "rowTitle"));

		phone.command(13).key(53);
		assertEquals(2, phone.screen()); // no intro the second time

		phone.command(0);
		assertEquals(4, phone.screen());
		phone.run(5000); // the ranking scrolls to the player's row: two rows show whole, the player's among them
		int row = ((Integer) Phone.field(phone.game, "rowHeightPx")).intValue();
		// For example, with rows of 20 pixels and a scroll maximum of 40, window is 100 + 12 - 40
		// = 72, room for three whole rows.
		int window = 5 * row + 12 - ((Integer) Phone.field(phone.game, "listScrollMax")).intValue();
		// top is the fifth row's top after the scroll. The row must lie wholly between 0 and
		// window.
		int top = 4 * row - ((Integer) Phone.field(phone.game, "listScroll")).intValue();
		assertTrue(window >= 2 * row);
		assertTrue(top >= 0 && top + row <= window);
		assertEquals(Platform.getString(44), Phone.field(phone.game, "headerLine")); // I: arcade
		String[] rows = (String[]) Phone.field(phone.game, "rowLabels");
		for(int i = 0; i < 5; i++)
			assertEquals((i + 1) + ". " + Platform.getString(50 + i), rows[i]); // four rivals, then "You"
		int[] goals = LevelData.scoreGoals[0];
		// The rivals' values run from goals[3] down to goals[0], and the player's starts at 0.
		assertArrayEquals(new int[] { goals[3], goals[2], goals[1], goals[0], 0 }, (int[]) Phone.field(phone.game, "rowValues"));
		// Keys 54 and 52 switch the ranking between the two modes, and each switch changes its
		// header.
		phone.key(54);
		assertEquals(Platform.getString(46), Phone.field(phone.game, "headerLine")); // II: the world's challenge
		assertEquals("5. " + Platform.getString(54), ((String[]) Phone.field(phone.game, "rowLabels"))[4]);
		phone.key(52);
		assertEquals(Platform.getString(44), Phone.field(phone.game, "headerLine"));

		phone.command(0).untilLevel(9, 20000);
		assertEquals(2, DCWedding.state);
		assertEquals(9, phone.level().state);
		assertEquals(0, phone.level().worldIndex);
		assertEquals(0, phone.level().mode); // arcade
	}
}
