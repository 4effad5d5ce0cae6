/*
 * Boots the game through its own MIDlet on the emulated phone, walks the first run to the main
 * menu, then checks the exit question on both answers. No returns to the main menu with no quit
 * requested. Yes leads the MIDlet to be destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest
{
	@Test(timeout = 60000)
	public void exitAsksFirstNoGoesBackAndYesEndsTheMIDlet() throws Exception
	{
		Phone phone = Phone.startMIDlet().firstRun();

		phone.command(6);
		assertEquals(3, phone.screen());
		Menu question = ((Menu[]) Phone.field(phone.game, "screens"))[3];
		assertEquals(Platform.getString(6), ((String[]) Phone.field(question, "texts"))[0]);

		phone.command(7);
		assertEquals(0, phone.screen());
		assertFalse(phone.game.quitRequested);

		phone.command(6).command(2);
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		// On this phone the loop runs on the MIDlet's own thread, so the test polls up to 40 times
		// of 50 ms, 2 seconds in all, for the end.
		for(int i = 0; i < 40 && !destroyed.getBoolean(Platform.midlet); i++)
			phone.run(50);
		assertTrue(destroyed.getBoolean(Platform.midlet)); // the loop is over and the MIDlet told the phone it ended
	}
}
