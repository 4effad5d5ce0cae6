import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest
{
	@Test(timeout = 60000)
	public void exitAsksFirstNoGoesBackAndYesEndsTheLoop() throws Exception
	{
		Phone phone = Phone.mainMenu();

		phone.command(6);
		assertEquals(3, phone.screen());
		Menu question = ((Menu[]) Phone.field(phone.game, "screens"))[3];
		assertEquals(Platform.getString(6), ((String[]) Phone.field(question, "texts"))[0]);

		phone.command(7);
		assertEquals(0, phone.screen());
		assertFalse(phone.game.quitRequested);

		phone.command(6).command(2);
		assertTrue(phone.game.quitRequested);
		phone.game.run(); // the MIDlet's loop returns, and the MIDlet ends
	}
}
