import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavingTest
{
	/** From a started phone to the main menu: the trial's offer (if any), sound on, the title. */
	private static Phone toMainMenu(Phone phone) throws Exception
	{
		// The trial's offer, state 9, shows only while the game is not bought; Back (5) passes it.
		if(!Store.isBought())
			phone.until(9, 5000).command(5);
		return phone.until(11, 5000).command(2).until(10, 3000).key(53).key(53).until(3, 12000);
	}

	private static Menu settings(Phone phone) throws Exception
	{
		return ((Menu[]) Phone.field(phone.game, "subMenus"))[0];
	}

	@Test
	public void volumeAndControlsAreKeptButTheTrialsProgressIsNot() throws Exception
	{
		Phone phone = Phone.mainMenu().choose(1).command(1).command(13); // Play, the intro's Continue, the menu
		phone.choose(4).key(54).key(54); // Settings, volume 5
		phone.key(56).key(56).key(56).key(54); // the other controls
		assertEquals(5, settings(phone).getValue(0));
		assertEquals(0, phone.game.controls);
		phone.command(5);

		// restart keeps the stores; with a language saved the game opens on the offer, not the
		// language list (16).
		phone = Phone.restart().until(9, 5000);
		assertEquals(9, DCWedding.state); // the language was kept: no list, the trial's offer
		toMainMenu(phone);
		assertEquals(0, phone.game.controls);
		// The trial kept the volume and controls but none of its progress.
		assertEquals(0, phone.game.unlocked);
		phone.choose(4);
		assertEquals(5, settings(phone).getValue(0));
	}

	@Test
	public void starsWorldsAndBestScoresAreKeptOnceBought() throws Exception
	{
		Phone phone = Phone.start();
		Store.setBought(true);
		toMainMenu(phone.until(16, 5000).key(53));
		phone.choose(0).command(1).command(0); // Play (no "Buy the full game" row), the intro's Continue, the first world
		phone.game.scores[0][0] = 3; // three stars in the first world, as won levels leave them
		phone.command(0).untilLevel(9, 20000).run(1000).key(53).untilLevel(3, 5000); // the arcade's fourth level
		// One above the highest goal with energy left wins the level; untilLevel(4) waits for the
		// result.
		int score = LevelData.scoreGoals[0][3] + 1;
		phone.level().score = score;
		phone.level().energy = 100;
		phone.untilLevel(4, 2000); // won: the game saves at the result

		phone = Phone.restart();
		Store.setBought(true);
		toMainMenu(phone);
		// The 3 stars set by hand became 4 with the win, and the count was saved and loaded again.
		assertEquals(4, phone.game.scores[0][0]);
		assertEquals(score, phone.game.bestTimes[0]);
		// A maxLevel of 1 opens the second world, whose row now shows its name.
		assertEquals(1, phone.game.maxLevel);
		phone.choose(0); // straight to the worlds: the intro was seen
		assertEquals(2, phone.screen());
		assertEquals("2) " + Platform.getString(38), ((String[]) Phone.field(((Menu[]) Phone.field(phone.game, "screens"))[2], "texts"))[1]);
	}
}
