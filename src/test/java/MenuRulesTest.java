/*
 * Tests Menu on its own: text wrapping with the game's big font, and hand-built menus of plain,
 * disabled, kind-1 and slider rows. Keys go in through keyEvent, and update reports the result.
 * update returns null while nothing is chosen. It returns 1 with the row's code when a row is
 * chosen or a slider changes, and 0 with 5 for Back. Each menu is sized to the screen and
 * activated before any key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuRulesTest
{
	/** A phone with the game's fonts and frame loaded, and a menu of rows opened on it. */
	private static Menu menu(int rows) throws Exception
	{
		Phone.start().until(16, 5000);
		Menu menu = new Menu();
		menu.init(0, rows, 0, -1);
		menu.setSoftKey(0, 0);
		menu.setSoftKey(5, 1);
		return menu;
	}

	private static Menu open(Menu menu)
	{
		menu.setSize(Platform.getWidth(), Platform.getHeight());
		menu.activate();
		menu.update(200);
		return menu;
	}

	@Test
	public void wrapTextBreaksAtSpacesAndBackslashNAndKeepsLinesWithinTheWidth() throws Exception
	{
		Phone.start().until(16, 5000);
		TextFont font = DCWedding.fontBig;
		int width = font.stringWidth("one two");

		// The width of "one two" leaves no room for "three". The first two-character \n ends
		// "three", and the second \n leaves an empty line before "four".
		assertArrayEquals(new String[] { "one two", "three", "", "four" },
			Menu.wrapText("one two three\\n\\nfour", font, width));

		// A word wider than the line is cut into pieces, each within the width, that join back
		// into the word.
		String[] broken = Menu.wrapText("abcdefghijklmnop", font, font.stringWidth("abcd"));
		String joined = "";
		for(int i = 0; i < broken.length; i++)
		{
			assertTrue(font.stringWidth(broken[i]) <= font.stringWidth("abcd"));
			joined += broken[i];
		}
		assertEquals("abcdefghijklmnop", joined);

		String help = Platform.getString(35); // a help page, at about the menu's width
		String[] lines = Menu.wrapText(help, font, 150);
		String rejoined = "";
		for(int i = 0; i < lines.length; i++)
		{
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 150);
			rejoined += " " + lines[i];
		}
		// Only spaces and line breaks may be lost: the rejoined lines must hold the page's words,
		// split on runs of spaces.
		assertArrayEquals(help.replace("\\n", " ").trim().split(" +"), rejoined.trim().split(" +"));
	}

	@Test
	public void aLockedMenuIgnoresBackButTakesSelect() throws Exception
	{
		Menu menu = menu(1);
		menu.addItem(0, 0, "English", null, 109);
		menu.locked = true;
		open(menu).keyEvent(5, 3);
		assertNull(menu.update(50));
		menu.keyEvent(0, 3);
		assertArrayEquals(new int[] { 1, 109 }, menu.update(50));

		menu.locked = false;
		menu.keyEvent(5, 3);
		assertArrayEquals(new int[] { 0, 5 }, menu.update(50));
	}

	@Test
	public void disabledAndTextRowsAreSkippedBy2And8AndCannotBeChosen() throws Exception
	{
		Menu menu = menu(5);
		for(int i = 0; i < 5; i++)
			menu.addItem(i, i == 2 ? 1 : 0, "row " + i, null, 100 + i);
		menu.setItemState(1, 1);
		menu.setItemState(3, 1);
		open(menu);
		assertEquals(0, menu.selected);

		menu.keyEvent(56, 0);
		assertEquals(4, menu.selected);
		// On the last row, 8 does not wrap. From row 4, key 50 passes rows 3, 2 and 1 back to row
		// 0.
		menu.keyEvent(56, 0);
		assertEquals(4, menu.selected);
		menu.keyEvent(50, 0);
		assertEquals(0, menu.selected);

		menu.setItemState(0, 1); // the selected row locked: the selection moves on
		assertEquals(4, menu.selected);
		menu.keyEvent(53, 0);
		assertArrayEquals(new int[] { 1, 104 }, menu.update(50));
	}

	@Test
	public void aSliderClampsAtZeroAndItsMaximum() throws Exception
	{
		Menu menu = menu(2);
		// The slider starts at 4 of a maximum of 5. One press of 6 reaches 5 and reports the
		// change; the next press changes nothing, and update returns null.
		menu.addSlider(0, "Sound", null, 4, 5, 118);
		open(menu).keyEvent(54, 0);
		assertArrayEquals(new int[] { 1, 118 }, menu.update(50));
		menu.keyEvent(54, 0);
		assertNull(menu.update(50));
		assertEquals(5, menu.getValue(0));

		// Six presses of 4 from 5 would reach -1, but the value stops at 0. A further press after
		// an update reports nothing.
		for(int i = 0; i < 6; i++)
			menu.keyEvent(52, 0);
		assertEquals(0, menu.getValue(0));
		menu.update(50);
		menu.keyEvent(52, 0);
		assertNull(menu.update(50));
	}
}
