import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	/**
	 * The live MIDlet runs its own thread, so a wait that never ends is cut off at 60 s.
	 */
	@Test(timeout = 60000)
	public void thePhoneStartsTheMIDletWhichAsksLanguageTrialAndSoundThenAKeySkipsTheTitleToTheMainMenu() throws Exception
	{
		// Here until only sleeps, while keys still go straight to the game.
		Phone phone = Phone.startMIDlet().until(16, 5000);
		assertEquals(16, DCWedding.state); // the language list
		assertEquals("OK", ((String[]) Phone.field(phone.game, "labels"))[0]);

		phone.key(53).until(9, 3000);
		assertEquals(9, DCWedding.state); // the trial's buy offer
		phone.command(5).until(11, 3000);
		assertEquals(11, DCWedding.state); // "Enable sound?"
		phone.command(2).until(10, 3000);
		assertEquals(10, DCWedding.state); // splash, then the title
		assertTrue(phone.game.soundOn);

		phone.key(53).key(53).until(3, 3000);
		assertEquals(3, DCWedding.state); // well before the title's 8 s could bring it
		assertEquals(0, phone.screen());
	}
}
