/*
 * Switches the language from English to Spanish in Settings and checks that texts already built
 * are rebuilt: the settings menu, its soft keys, the main menu and the ranking's player row. A
 * restart that keeps the record stores then shows the main menu in Spanish, so the choice is
 * saved.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class LanguageTest
{
	private static String[] rows(Object menu) throws Exception
	{
		return (String[]) Phone.field(menu, "texts");
	}

	/** The labels of the soft keys shown. */
	private static String softKeys() throws Exception
	{
		// The soft keys are read from Platform's static list by reflection. Each label is followed
		// by a semicolon, so two keys give "A;B;".
		Field field = Platform.class.getDeclaredField("shown");
		field.setAccessible(true);
		Vector shown = (Vector) field.get(null);
		String labels = "";
		for(int i = 0; i < shown.size(); i++)
			labels += ((Command) shown.elementAt(i)).getLabel() + ";";
		return labels;
	}

	@Test
	public void choosingSpanishRedrawsEveryTextAndIsKeptAfterARestart() throws Exception
	{
		Phone phone = Phone.mainMenu().choose(1).command(1).key(53); // Play, the intro, the first world: its ranking
		assertEquals(4, phone.screen());
		// The player's ranking row is read in English first, so the Spanish check later shows that
		// this row was rebuilt.
		assertEquals("5. You", ((String[]) Phone.field(phone.game, "rowLabels"))[4]);
		phone.command(5).command(13);
		phone.choose(4).key(56).key(53);
		assertEquals(16, DCWedding.state);
		Object list = Phone.field(phone.game, "listMenu");
		assertEquals("English", rows(list)[0]);
		assertEquals("Español", rows(list)[1]);

		// Key 56 then 53 picks the list's second row, Español.
		phone.key(56).key(53);
		assertEquals(13, DCWedding.state); // back in the settings, now in Spanish
		assertEquals("Jugar", Platform.getString(3));
		assertEquals("Opciones", Phone.field(((Menu[]) Phone.field(phone.game, "subMenus"))[0], "title"));
		assertEquals("Idioma", rows(((Menu[]) Phone.field(phone.game, "subMenus"))[0])[2]);
		assertEquals("Elegir;Atrás;", softKeys());

		phone.command(5);
		assertEquals(3, DCWedding.state);
		assertEquals("Jugar", rows(((Menu[]) Phone.field(phone.game, "screens"))[0])[1]);
		phone.choose(1).key(53);
		assertEquals(4, phone.screen());
		assertEquals("5. Tú", ((String[]) Phone.field(phone.game, "rowLabels"))[4]);

		phone = Phone.restart().until(9, 5000).command(5).until(11, 3000).command(2).until(10, 3000).key(53).key(53)
			.until(3, 12000);
		assertEquals(3, DCWedding.state);
		assertEquals("Jugar", rows(((Menu[]) Phone.field(phone.game, "screens"))[0])[1]);
		assertEquals("Récords", rows(((Menu[]) Phone.field(phone.game, "screens"))[0])[2]);
	}
}
