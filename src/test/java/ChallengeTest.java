import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest
{
	/** From the main menu to a world's challenge, past its goal panel, driving. */
	private static GameScreen challenge(Phone phone, int world, int text, int arg0, int arg1) throws Exception
	{
		phone.key(53);
		for(int i = 0; i < 4; i++)
			phone.key(56); // on the world board 8 steps back toward world 0
		for(int i = 0; i < world; i++)
			phone.key(50);
		phone.command(0).key(54).command(0).untilLevel(9, 20000);
		GameScreen level = phone.level();
		String[] lines = ((String[][]) Phone.field(level, "dialog"))[1];
		StringBuffer goal = new StringBuffer(lines[0]);
		for(int i = 1; i < lines.length; i++)
			goal.append(' ').append(lines[i]);
		assertEquals(Platform.format(Platform.getString(text), new String[] { "" + arg0, "" + arg1 }), goal.toString());
		phone.run(1000).key(53).untilLevel(3, 5000);
		// The clock runs down one unit a ms while driving.
		int time = level.timeLeft;
		phone.run(500);
		assertEquals(time - 500, level.timeLeft);
		return level;
	}

	/** The result's text; then, as the player goes on: from a won challenge Continue and the ranking board, then Menu. */
	private static String result(Phone phone, boolean won) throws Exception
	{
		phone.untilLevel(4, 120000);
		String text = ((String[]) Phone.field(Phone.field(phone.level(), "menu"), "texts"))[0];
		if(won)
		{
			phone.run(1000).command(1).untilLevel(8, 3000);
			assertEquals(Platform.getString(70), Phone.field(phone.game, "headerLine"));
		}
		phone.run(1000).command(13).until(3, 20000);
		return text;
	}

	@Test
	public void everyWorldHasItsChallengeWonOrLostWithItsTextAndStar() throws Exception
	{
		// With maxLevel 4 all five worlds are open. buildScreen(2) rebuilds the world board so it
		// shows them.
		Phone phone = Phone.mainMenu().key(56).key(53).command(1).command(13);
		phone.game.maxLevel = 4;
		phone.game.buildScreen(2);
		String won = Platform.getString(64);

		// 0 dodge: the time dodged counts up
		GameScreen level = challenge(phone, 0, 59, LevelData.dodgeGoals[0] / 1000, 0);
		// Up to 2 s of driving for the first dodge to count.
		for(int t = 0; t < 2000 && level.progress == 0; t += 50)
			phone.run(50);
		assertTrue(level.progress > 0);
		// Reaching the target ends the challenge as won.
		level.progress = level.targetCount;
		assertEquals(won, result(phone, true));

		// 1 checkpoints: driving through each counts, all of them win
		level = challenge(phone, 1, 58, LevelData.collectTimes[0] / 1000, LevelData.collectGoals[0]);
		Actor player = (Actor) Phone.field(level, "player");
		for(int i = 0; i < 20 && level.state == 3; i++)
		{
			int tile = level.pathOrder[player.checkpoint];
			// The centre of a 512-unit tile. With mapCols = 10, tile 23 is column 3, row 2: (1792,
			// 1280).
			player.setPosition(tile % level.mapCols * 512 + 256, tile / level.mapCols * 512 + 256);
			phone.run(50);
			// Progress counts each checkpoint and stops at targetCount.
			assertEquals(Math.min(i + 1, level.targetCount), level.progress);
		}
		assertEquals(won, result(phone, true));

		// 2 tag: bumping the tagged car takes the tag, and the time held counts up
		level = challenge(phone, 2, 60, LevelData.holdGoals[0] / 1000, 0);
		player = (Actor) Phone.field(level, "player");
		Actor[] cars = ((ActorList) Phone.field(level, "actorList")).actors;
		for(int i = 0; cars[i] != null; i++)
			if(cars[i] != player && cars[i] != level.focusActor)
				cars[i].setPosition(768, 768); // the other cars out of the way, in a far corner
		phone.bump(player, level.focusActor);
		assertSame(player, level.focusActor);
		assertTrue(level.progress > 0);
		level.progress = level.targetCount;
		assertEquals(won, result(phone, true));

		// 3 race: the rivals finish first, then the player drives the laps
		level = challenge(phone, 3, 61, LevelData.raceOpponents[0], 0);
		player = (Actor) Phone.field(level, "player");
		cars = ((ActorList) Phone.field(level, "actorList")).actors;
		for(int i = 0; cars[i] != null; i++)
			if(cars[i] != player)
				cars[i].checkpoint = level.maxTargets;
		for(int i = 0; i < level.maxTargets && level.state == 3; i++)
		{
			int[] node = level.spawnPoints[level.pathOrder[player.checkpoint]];
			player.setPosition(node[0] * 512 + 256, node[1] * 512 + 256);
			phone.run(50);
		}
		assertEquals(Platform.getString(66), result(phone, false));

		// 4 target: a bump on the target counts, then the time runs out
		level = challenge(phone, 4, 62, LevelData.hitGoals[0], 0);
		player = (Actor) Phone.field(level, "player");
		int hits = level.progress;
		phone.bump(player, level.focusActor);
		assertEquals(hits + 1, level.progress);
		// 100 ms runs out during result()'s wait, with one hit short of the goal.
		level.timeLeft = 100;
		assertEquals(Platform.getString(65), result(phone, false));

		// Only the three won challenges give their world a star.
		int[] stars = { 1, 1, 1, 0, 0 };
		for(int w = 0; w < 5; w++)
			assertEquals(stars[w], phone.game.scores[w][1]);
	}
}
