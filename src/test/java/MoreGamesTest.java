import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;

public class MoreGamesTest
{
	/** A static field of DialogBox, which shows the pages. */
	private static Object shown(String name) throws Exception
	{
		// The fields are static, so get takes null in place of an instance.
		Field field = DialogBox.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** The title of the page shown. */
	private static String title() throws Exception
	{
		return ((String[]) shown("titles"))[((Integer) shown("page")).intValue()];
	}

	@Test
	public void pagesOfAPictureTitleAndTextAreBrowsedWith4And6ThenBackLeads() throws Exception
	{
		Phone phone = Phone.mainMenu();
		// The sixth row of the main menu, five down from the top.
		for(int i = 0; i < 5; i++)
			phone.key(56);
		phone.key(53);
		assertEquals(8, DCWedding.state);
		assertEquals(Platform.getString(92), title());
		assertEquals(Platform.getString(93), ((String[]) shown("texts"))[0]);
		assertNotNull(((Object[]) shown("pictures"))[0]);

		phone.key(54);
		assertEquals(Platform.getString(96), title());
		phone.key(52).key(52);
		assertEquals(Platform.getString(88), title()); // from the first page round to the last

		phone.command(5);
		// Back leaves the pages for state 3 with the main menu's first screen.
		assertEquals(3, DCWedding.state);
		assertEquals(0, phone.screen());
	}
}
