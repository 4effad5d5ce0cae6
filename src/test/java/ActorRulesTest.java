import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class ActorRulesTest
{
	/** A car 370 x 256 world units (26 x 18 px) in every direction: top, right, bottom, left. */
	private static final int[][][] SHAPES = new int[16][][];

	static
	{
		for(int i = 0; i < 16; i++)
			SHAPES[i] = new int[][] { { 0, -128 }, { 185, 0 }, { 0, 128 }, { -185, 0 } };
	}

	/** The sines the cars steer by, as a level's start sets them up. */
	@BeforeClass
	public static void sines() throws Exception
	{
		Method init = GameScreen.class.getDeclaredMethod("initSineTable");
		init.setAccessible(true);
		// A static method, so the receiver is null. The table must be filled before any car moves.
		init.invoke(null);
	}

	private static Actor car(int kind, int x, int angle, int speed)
	{
		Actor car = Actor.create(kind, 0, kind == 0 ? 550 : 600, SHAPES);
		car.setPosition(x, 5000);
		car.setAngle(angle);
		car.speed = speed;
		car.syncHeading();
		return car;
	}

	private static void set(Object of, String name, Object value) throws Exception
	{
		Field field = of.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(of, value);
	}

	/** An arcade level that hears the bumps: 200 points a full bump of the player, any time. */
	private static GameScreen level(Actor player) throws Exception
	{
		GameScreen level = new GameScreen(null);
		set(level, "player", player);
		set(level, "effects", new int[32][6]);
		set(level, "comboCount", Integer.valueOf(1));
		return level;
	}

	@Test
	public void aHeadOnBumpIsReportedWithThePlayerAsHitterAtMostHundredAndTheCarsBounceApart() throws Exception
	{
		Actor player = car(0, 0, 0, 4 * 1677721);
		Actor other = car(1, 1000, 128, 8 * 1677721); // the faster: still the player is the hitter
		GameScreen level = level(player);
		ActorList cars = new ActorList(level);
		cars.add(other);
		cars.add(player);

		// Stops at the first report, within 10 frames, so the 200 points come from one bump.
		for(int frame = 0; frame < 10 && level.score == 0; frame++)
			cars.update(20);
		assertEquals(200, level.score); // reported, the player the hitter, the impact capped at 100
		assertTrue(player.velX < 0 && other.velX > 0);
		// The cars' half-lengths are 185 each, so after the bounce the two boxes no longer
		// overlap.
		assertTrue(player.getX() + 185 <= other.getX() - 185);
	}

	@Test
	public void twoCarsHeldTogetherAreReportedAtEachUpdate() throws Exception
	{
		Actor player = car(0, 0, 0, 167772);
		Actor other = car(1, 300, 0, 0);
		ActorList cars = new ActorList(level(player));
		cars.add(player);
		cars.add(other);

		int reports = 0;
		for(int frame = 0; frame < 100; frame++)
		{
			// Put back every frame so the pair never separates and each update meets the overlap
			// again.
			other.setPosition(player.getX() + 300, 5000); // held against the front of the player pushing it
			cars.update(20);
			// A report sets hitTime to 1000 on one of the two, so 100 means every update reported.
			if(other.hitTime == 1000 || player.hitTime == 1000)
				reports++;
		}
		assertEquals(100, reports);
	}

	@Test
	public void removeKeepsTheOrderOfTheOthers()
	{
		ActorList cars = new ActorList(null);
		Actor[] four = { car(0, 0, 0, 0), car(1, 0, 0, 0), car(1, 0, 0, 0), car(1, 0, 0, 0) };
		for(int i = 0; i < 4; i++)
			cars.add(four[i]);
		cars.remove(four[1]);
		// Removing an actor that is already gone changes nothing.
		cars.remove(four[1]);
		// All three lists close the gap and leave a null at the end.
		Actor[] left = { four[0], four[2], four[3], null };
		for(int i = 0; i < 4; i++)
		{
			assertSame(left[i], cars.actors[i]);
			assertSame(left[i], cars.activeActors[i]);
			assertSame(left[i], cars.drawActors[i]);
		}
	}

	@Test
	public void deflectTurnsBackOnlyTheSpeedIntoTheWall()
	{
		Actor car = car(1, 0, 0, 1677721); // driving right, 1.6 units a ms
		car.velY = 20000;
		car.deflect(128); // a wall on its right, its face to the left
		assertTrue(car.velX < 0 && car.velX > -104858 / 2);
		assertTrue(car.velY > 15000 && car.velY <= 20000);

		car.deflect(128); // now driving away from it: nothing changes
		// Taken after one deflect: a second deflect away from the wall must leave it untouched.
		int[] away = { car.velX, car.velY };
		car.deflect(128);
		assertArrayEquals(away, new int[] { car.velX, car.velY });
	}

	@Test
	public void theFrameFollowsTheAngle()
	{
		int[][][] shapes = new int[16][][];
		for(int i = 0; i < 16; i++)
			shapes[i] = SHAPES[i].clone();
		Actor car = Actor.create(1, 0, 600, shapes);
		car.setAngle(64);
		// A turn is 256 units, 16 a frame: angle 64 picks frame 4, and 250 rounds to 256, which is
		// frame 0.
		assertSame(shapes[4], car.getCorners());
		car.setAngle(250);
		assertSame(shapes[0], car.getCorners()); // the nearest of 16
		car.setTurnRate(8192); // an eighth a ms
		ActorList cars = new ActorList(null);
		cars.add(car);
		// 8192 / 65536 is an eighth a ms: 48 ms turns 250 by 6, to 256, which wraps to 0.
		cars.update(48);
		assertEquals(0, car.getAngle());
		assertSame(shapes[0], car.getCorners());
		// 80 more ms turns it by 10, and 10 / 16 rounds to frame 1.
		cars.update(80);
		assertEquals(10, car.getAngle());
		assertSame(shapes[1], car.getCorners());
	}
}
