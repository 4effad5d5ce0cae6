import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * The phone of the tests: MicroEmulator's headless device, booted once a JVM with this bare MIDlet and the
 * game's JAD. Each test starts DCWedding as DCWeddingMIDlet does, on a phone with nothing saved, and runs
 * its loop by hand: keys and commands go in as the phone posts them, frames as the loop runs them.
 * Or, once a JVM, the phone boots DCWeddingMIDlet itself, whose own thread runs the loop: the test waits.
 */
public class Phone
extends MIDlet
{
	private static Phone midlet;

	protected void startApp()
	{
		// Headless creates this MIDlet; start keeps it as the game's MIDlet for every later test
		// in the JVM.
		midlet = this;
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public final DCWedding game;
	/** The loop runs on DCWeddingMIDlet's thread, not by hand. */
	private final boolean live;

	public Phone(DCWedding game, boolean live)
	{
		this.game = game;
		this.live = live;
	}

	public Phone()
	{
		this(null, false);
	}

	/** The phone booted with the game's own MIDlet, as a player starts it: nothing saved yet. */
	public static Phone startMIDlet() throws Exception
	{
		Headless.main(new String[] { "--appclassloader", "system", "DCWeddingMIDlet", "--propertiesjad", "DCWedding.jad" });
		// Polls 100 times 50 ms, about 5 s, for the game's canvas; if none appears, the phone gets
		// a null game.
		for(int i = 0; i < 100 && Platform.canvas == null; i++)
			Thread.sleep(50);
		return new Phone((DCWedding) Platform.canvas, true);
	}

	/** A fresh phone, nothing saved, with the game just started. */
	public static Phone start() throws Exception
	{
		return start(true);
	}

	/** The game started again on the same phone: what it saved is kept. */
	public static Phone restart() throws Exception
	{
		return start(false);
	}

	private static Phone start(boolean wipe) throws Exception
	{
		// The emulator boots once per JVM; later calls reuse the MIDlet.
		if(midlet == null)
		{
			Headless.main(new String[] { "--appclassloader", "system", "Phone", "--propertiesjad", "DCWedding.jad" });
			// Headless starts the MIDlet on another thread, so startApp is awaited for up to about
			// 5 s.
			for(int i = 0; i < 100 && midlet == null; i++)
				Thread.sleep(50);
		}

		String[] stores = RecordStore.listRecordStores();
		// Only start wipes; restart keeps the record stores, and listRecordStores gives null when
		// there are none.
		for(int i = 0; wipe && stores != null && i < stores.length; i++)
			RecordStore.deleteRecordStore(stores[i]);

		// Static game state outlives a test within the JVM, so it is reset before each new game.
		Store.setBought(false);
		Platform.selectSlot(0);
		DCWedding.state = -1;
		DCWedding.drawingOverlay = false;
		DCWedding.busy = false;

		Platform.midlet = midlet;
		DCWedding game = new DCWedding();
		Display.getDisplay(midlet).setCurrent(game);
		// Command 2 sets the new game going; from here frames run only through run.
		game.handleCommand(2);
		return new Phone(game, false);
	}

	/** A fresh phone taken to the main menu as a player does on the first run: English, no purchase, sound on. */
	public static Phone mainMenu() throws Exception
	{
		return start().firstRun();
	}

	/** From the start to the main menu as a player goes on the first run: English, no purchase, sound on, the title skipped. */
	public Phone firstRun() throws Exception
	{
		return until(16, 5000).key(53).until(9, 3000).command(5).until(11, 3000).command(2)
			.until(10, 3000).key(53).key(53).until(3, 3000);
	}

	/** Goes to the top of the main menu, down n rows, and chooses that row. */
	public Phone choose(int n)
	{
		// Since the menu stops at its ends, eight presses of up reach the top from any of nine
		// rows.
		for(int i = 0; i < 8; i++)
			key(50);
		for(int i = 0; i < n; i++)
			key(56);
		return key(53);
	}

	/** A private field of the game's objects, as the tests look at them. */
	public static Object field(Object of, String name) throws Exception
	{
		// getDeclaredField looks only in the object's own class, so an inherited field throws
		// NoSuchFieldException.
		Field field = of.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(of);
	}

	/** The level being played. */
	public GameScreen level() throws Exception
	{
		return (GameScreen) field(this.game, "miniGame");
	}

	/** The main menu's screen shown (0 menu, 1 intro, 2 worlds, 3 exit question, 4 modes). */
	public int screen() throws Exception
	{
		return ((Integer) field(this.game, "screenIndex")).intValue();
	}

	/** Runs the loop until the level is in a state, for at most ms. */
	public Phone untilLevel(int state, int ms) throws Exception
	{
		// A timeout does not fail here; the caller's asserts do. The 300 ms after let the state's
		// screen open.
		for(; ms > 0 && (level() == null || level().state != state); ms -= 50)
			run(50);

		return run(300);
	}

	/** Drives the player head-on into a car. */
	public Phone bump(Actor player, Actor car)
	{
		// Both headings are synced after setAngle, and the car is set 300 ahead along x, so one 50
		// ms frame brings the collision.
		player.setAngle(0);
		player.syncHeading();
		car.setPosition(player.getX() + 300, player.getY());
		car.setAngle(128);
		car.syncHeading();
		return run(50);
	}

	/** Holds a key down for ms. */
	public Phone hold(int code, int ms)
	{
		this.game.keyPressed(code);
		run(ms);
		this.game.keyReleased(code);
		return run(50);
	}

	/** Runs the loop for ms, a frame each 50 ms; or waits while the MIDlet's thread runs it. */
	public Phone run(int ms)
	{
		// Live frames run on the MIDlet's thread, so time only passes; an interrupt ends the wait
		// early without notice.
		if(this.live)
		{
			try { Thread.sleep(ms); }
			catch(InterruptedException ie) { }
			return this;
		}
		// The last frame takes the remainder: 120 ms runs 50, 50 and 20.
		for(; ms > 0; ms -= 50)
			this.game.frame(Math.min(ms, 50));

		return this;
	}

	/** Presses and releases a key, with the frames between. */
	public Phone key(int code)
	{
		// Each key costs 400 ms of game time: 100 ms held, 300 ms after the release.
		this.game.keyPressed(code);
		run(100);
		this.game.keyReleased(code);
		return run(300);
	}

	/** Chooses a soft key's command as the player does: only one that the phone shows at that moment. */
	public Phone command(int code) throws Exception
	{
		// MicroEmulator's Displayable keeps its commands behind a non-public getCommands, read by
		// reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector shown = (Vector) commands.invoke(this.game);
		for(int i = 0; i < shown.size(); i++)
		{
			Command command = (Command) shown.elementAt(i);
			if(Platform.getCommandCode(command) == code)
			{
				// The game's own listener gets the command, as when the phone's soft key is
				// pressed.
				this.game.commandAction(command, this.game);
				return run(300);
			}
		}
		// A command not on the soft keys fails the test, since a player could not choose it.
		throw new AssertionError("no command " + code + " on the soft keys");
	}

	/** Runs the loop until the game is in a state, for at most ms, then lets its screen open. */
	public Phone until(int state, int ms)
	{
		for(; ms > 0 && DCWedding.state != state; ms -= 50)
			run(50);

		return run(300);
	}
}
