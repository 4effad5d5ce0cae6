/*
 * Starts world 0's arcade level on a fresh phone and tests its pause menu. The level stands still
 * while paused, the volume slider and the controls row set the game's fields, and both Restart and
 * Quit ask first. A second test types a key code in the pause menu to unlock cheats, then uses
 * number keys in play to change energy, the highest open level and the score. Pause comes from
 * command 9 or from hideNotify, as when the phone hides the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest
{
	/** A fresh phone driving in world 0's arcade level, with no pickups nor bump points in the way. */
	private static Phone driving() throws Exception
	{
		Phone phone = Phone.mainMenu().key(56).key(53).command(1).command(0).command(0).untilLevel(9, 20000)
			.run(1000).key(53).untilLevel(3, 5000);
		int[][] pickups = (int[][]) Phone.field(phone.level(), "entities");
		for(int i = 0; i < pickups.length; i++)
			pickups[i][3] = -120000;
		phone.level().cooldown = 1000000;
		return phone;
	}

	private static int page(Phone phone) throws Exception
	{
		return ((Integer) Phone.field(phone.game, "pageIndex")).intValue();
	}

	private static String text(Phone phone, int page) throws Exception
	{
		return ((String[]) Phone.field(((Menu[]) Phone.field(phone.game, "pages"))[page], "texts"))[0];
	}

	@Test
	public void pauseHoldsTheLevelSetsSoundAndControlsResumesRestartsAndQuitsAskingFirst() throws Exception
	{
		Phone phone = driving();
		GameScreen level = phone.level();

		phone.command(9);
		assertEquals(12, DCWedding.state);
		assertEquals(0, page(phone));
		int energy = level.energy;
		phone.run(1000);
		assertEquals(energy, level.energy); // the level waits

		// Two presses of 8 reach the slider. Sound goes off at volume 0, and one step up with 6
		// turns it on again.
		phone.key(56).key(56).key(52).key(52).key(52); // the volume slider, down to 0
		assertFalse(phone.game.soundOn);
		phone.key(54);
		assertTrue(phone.game.soundOn);
		phone.key(56).key(54); // controls: point the way -> turn left/right
		assertEquals(0, phone.game.controls);

		phone.key(50).key(50).key(50).command(0); // Resume
		assertEquals(2, DCWedding.state);
		phone.run(500);
		assertEquals(3, level.state);
		// Energy lower than at the pause shows that the level runs again after Resume.
		assertTrue(level.energy < energy);
		// The cooldown that driving() raised is cleared so that this bump can score.
		level.cooldown = 0;
		phone.bump((Actor) Phone.field(level, "player"), ((ActorList) Phone.field(level, "actorList")).actors[1]);
		int score = level.score;
		assertTrue(score > 0); // points for the bump

		phone.game.hideNotify(); // the phone hides the game: paused
		phone.run(300);
		assertEquals(12, DCWedding.state);
		phone.command(13);
		assertEquals(Platform.getString(19), text(phone, 1)); // quit?
		phone.command(7);
		assertEquals(0, page(phone));

		phone.key(56).command(0);
		assertEquals(Platform.getString(18), text(phone, page(phone))); // restart?
		phone.command(7);
		assertEquals(0, page(phone));
		assertEquals(score, level.score); // No: the same level goes on
		// Command 0 on Restart asks again. Command 2, Yes, reloads the level with a score of 0 and
		// energy at the world's maximum.
		phone.command(0).command(2).untilLevel(9, 20000); // the level starts again, at its goal panel
		assertEquals(2, DCWedding.state);
		assertEquals(9, phone.level().state);
		assertEquals(0, phone.level().score);
		assertEquals(LevelData.maxEnergy[0], phone.level().energy);

		phone.game.hideNotify();
		phone.run(300).command(13).command(2).until(3, 5000);
		assertEquals(0, phone.screen()); // the main menu
	}

	@Test
	public void typingTheCodeInThePauseMenuTurnsCheatsOnForPlay() throws Exception
	{
		Phone phone = driving();
		GameScreen level = phone.level();
		phone.key(51);
		assertEquals(0, level.score); // no cheats yet

		phone.command(9);
		// These are the digit keys 2, 2, 8, 8, 3, 7 and 9. Once all seven are in, the cheat flag
		// is set and the pause menu turns to page 2.
		int[] code = { 50, 50, 56, 56, 51, 55, 57 };
		for(int i = 0; i < code.length; i++)
			phone.key(code[i]);
		assertTrue(phone.game.cheatUnlocked);
		assertEquals(2, page(phone));
		assertEquals(Platform.getString(24), text(phone, 2));
		phone.command(1);
		assertEquals(0, page(phone));
		phone.key(50).key(50).command(0); // Resume

		// With cheats on, 7 and 9 set energy near 3000 and 8000, 1 raises maxLevel to 5, and 3
		// gives 1000 points where before the unlock it gave none.
		phone.key(55);
		assertEquals(3000, level.energy, 500);
		phone.key(57);
		assertEquals(8000, level.energy, 1000);
		phone.key(49);
		assertEquals(5, phone.game.maxLevel);
		phone.key(51);
		assertEquals(1000, level.score);

		phone.game.hideNotify();
		// Once maxLevel is raised, quitting and choosing Play shows every world open.
		phone.run(300).command(13).command(2).until(3, 5000).key(53); // quit, then Play: every world open
		assertEquals(2, phone.screen());
		boolean[] locked = (boolean[]) Phone.field(((Menu[]) Phone.field(phone.game, "screens"))[2], "disabled");
		for(int w = 0; w < 5; w++)
			assertFalse(locked[w]);
	}
}
