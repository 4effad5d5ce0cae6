import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeTest
{
	/** A fresh phone in world 0's arcade level, at its goal panel. */
	private static Phone arcade() throws Exception
	{
		return Phone.mainMenu().key(56).key(53).command(1).command(0).command(0).untilLevel(9, 20000);
	}

	private static String goal(GameScreen level) throws Exception
	{
		String[] lines = ((String[][]) Phone.field(level, "dialog"))[1];
		StringBuffer text = new StringBuffer(lines[0]);
		for(int i = 1; i < lines.length; i++)
			text.append(' ').append(lines[i]);
		return text.toString();
	}

	private static String goalText(int world, int stage)
	{
		return Platform.format(Platform.getString(57), new String[] { "" + LevelData.scoreGoals[world][stage] });
	}

	/** The text of the result or world panel. */
	private static String panel(GameScreen level) throws Exception
	{
		return ((String[]) Phone.field(Phone.field(level, "menu"), "texts"))[0];
	}

	/** The turn from one angle to another, -128..127 (256ths of a turn, clockwise on the screen). */
	private static int turned(int from, int to)
	{
		// For example, turned(250, 10) = ((10 - 250 + 128) & 255) - 128 = 144 - 128 = 16.
		return ((to - from + 128) & 255) - 128;
	}

	/** Puts the player on the first pickup of a kind still there, drives a frame; the points it gave. */
	private static int take(Phone phone, Actor player, int kind) throws Exception
	{
		GameScreen level = phone.level();
		int before = level.score;
		int[][] pickups = (int[][]) Phone.field(level, "entities");
		for(int i = 0; i < pickups.length; i++)
		{
			// Column 3 is negative once a pickup is taken, so only pickups still there match.
			if(pickups[i][2] == kind && pickups[i][3] >= 0)
			{
				player.setPosition(pickups[i][0], pickups[i][1]);
				phone.run(50);
				assertTrue(pickups[i][3] < 0); // taken
				return level.score - before;
			}
		}
		throw new AssertionError("no pickup of kind " + kind);
	}

	@Test
	public void energyRunsOutToALossThenRetryDrivesPicksUpBumpsAndRefills() throws Exception
	{
		Phone phone = arcade();
		GameScreen level = phone.level();
		assertEquals(goalText(0, 0), goal(level));
		phone.run(1000).key(53);
		assertEquals(10, level.state); // the countdown
		phone.untilLevel(3, 5000);

		int energy = level.energy;
		phone.run(200);
		// Energy drains one unit a ms while driving.
		assertEquals(energy - 200, level.energy);
		level.energy = 100;
		phone.untilLevel(4, 2000);
		assertEquals(Platform.getString(65), panel(level));
		// A lost level earns no star in this world.
		assertEquals(0, phone.game.scores[0][0]);

		phone.run(1000).command(23).untilLevel(9, 20000); // Retry: the same goal
		assertEquals(goalText(0, 0), goal(level));
		phone.run(1000).key(53).untilLevel(3, 5000);
		Actor player = (Actor) Phone.field(level, "player");

		// bumping a car scores and stuns it
		Actor car = ((ActorList) Phone.field(level, "actorList")).actors[1];
		int score = level.score;
		phone.bump(player, car);
		assertTrue(level.score > score);
		assertTrue(car.stunTime > 0);

		// pickups: a heart gives 100, a star 50 and a combo that doubles the next
		level.cooldown = 1000000; // no bump points meanwhile
		assertEquals(100, take(phone, player, 2));
		assertEquals(50, take(phone, player, 0));
		// The star's combo doubles this second heart: 2 x 100.
		assertEquals(200, take(phone, player, 2));

		// a diamond fills the energy up (the level deals up to 3 at random: make sure of one)
		int[][] pickups = (int[][]) Phone.field(level, "entities");
		int diamond = -1;
		for(int i = 0; i < pickups.length; i++)
			if(pickups[i][3] >= 0 && (pickups[i][2] == 1 || pickups[i][2] == 0 && diamond == -1))
				diamond = i;
		pickups[diamond][2] = 1;
		level.energy = 1000;
		take(phone, player, 1);
		assertTrue(level.energy > 5000);
	}

	@Test
	public void bothControlsSteerAndBeatingTheGoalEarnsAStarTheBestAHighScoreAndWithFourStarsTheNextWorld() throws Exception
	{
		Phone phone = arcade();
		phone.game.scores[0][1] = 3; // three challenge stars already won in this world
		GameScreen level = phone.level();
		phone.run(1000).key(53).untilLevel(3, 5000);
		Actor player = (Actor) Phone.field(level, "player");

		int[][] pickups = (int[][]) Phone.field(level, "entities");
		for(int i = 0; i < pickups.length; i++)
			pickups[i][3] = -120000; // no pickups nor bump points in the way: they could end the level
		level.cooldown = 1000000;

		// point the way: 8 turns toward down (64), then 2 toward up (192) the short way, through 0
		phone.hold(56, 300);
		int angle = player.getAngle();
		assertTrue(angle > 10 && angle < 64);
		phone.hold(50, 600);
		// Above 192 means the car went from below 64 back through 0, the short way.
		assertTrue(player.getAngle() > 192);

		// turn left/right: 6 turns clockwise, 4 back, and the car goes straight once let go
		phone.game.controls = 0;
		angle = player.getAngle();
		phone.hold(54, 300);
		assertTrue(turned(angle, player.getAngle()) > 10);
		angle = player.getAngle();
		phone.hold(52, 300);
		assertTrue(turned(angle, player.getAngle()) < -10);
		angle = player.getAngle();
		phone.run(300);
		assertEquals(angle, player.getAngle());

		// A score equal to the goal does not end the level, so the state stays 3 (driving).
		level.score = LevelData.scoreGoals[0][0]; // the goal itself is not enough
		phone.run(500);
		assertEquals(3, level.state);
		int score = LevelData.scoreGoals[0][0] + 1;
		level.score = score;
		phone.untilLevel(4, 2000); // beaten: the energy ends soon
		assertEquals(Platform.getString(64), panel(level));
		assertEquals(1, phone.game.scores[0][0]);
		// bestTimes holds this level's best score.
		assertEquals(score, phone.game.bestTimes[0]);
		assertEquals(score, ((int[][]) Phone.field(phone.game.listPanel, "scores"))[0][0]);

		phone.run(1000).command(1).untilLevel(8, 3000); // the ranking board, with the new best
		assertEquals(Platform.getString(70), Phone.field(phone.game, "headerLine"));
		assertEquals("4. " + Platform.getString(54), ((String[]) Phone.field(phone.game, "rowLabels"))[3]);
		assertEquals(score, ((int[]) Phone.field(phone.game, "rowValues"))[4]);

		// Three challenge stars and this one make four, which opens world 1.
		phone.run(1000).command(15).untilLevel(7, 3000); // four stars: the next world
		assertEquals(1, phone.game.maxLevel);
		assertEquals(Platform.format(Platform.getString(67), new String[] { Platform.getString(38) }), panel(level));

		phone.run(1000).command(15).untilLevel(9, 20000); // Next: the next goal
		assertEquals(goalText(0, 1), goal(level));

		phone.run(1000).key(53).untilLevel(3, 5000);
		level.energy = 0;
		phone.untilLevel(4, 2000).run(1000).command(13).until(3, 20000); // Menu, from a lost result
		assertEquals(0, phone.screen());
		phone.key(53);
		assertEquals(2, phone.screen());
		// The next world's row on the world board is no longer disabled.
		assertFalse(((boolean[]) Phone.field(((Menu[]) Phone.field(phone.game, "screens"))[2], "disabled"))[1]);
	}
}
