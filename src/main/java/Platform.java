import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** What the game asks of the phone: texts and languages, keys and commands, resources, saving and sound. */
public final class Platform
{
	public static MIDlet midlet;
	public static GameCanvas canvas;

	/** The languages, one text file each in /lang: an id a line, "id=text". */
	private static final String[] LANGUAGES = { "en", "es" };
	private static String[] strings;

	/**
	 * Indexed by registerCommand's type: 0 OK, 1 SCREEN, 2 BACK, 3 EXIT.
	 */
	private static final int[] COMMAND_TYPES = { Command.OK, Command.SCREEN, Command.BACK, Command.EXIT };
	private static Hashtable commands = new Hashtable();
	private static Vector shown = new Vector();

	private static Player music, sound;
	private static int musicVolume, sfxVolume;

	private Platform() { }

	public static String getString(int id)
	{
		// Until a language is chosen, the first one is used. Unknown ids give an empty string.
		if(strings == null)
			selectSlot(0);

		return id >= 0 && id < strings.length && strings[id] != null ? strings[id] : "";
	}

	/** Fills the placeholders {0}, {1}, ... of a text with the args in order. */
	public static String format(String text, String[] args)
	{
		for(int i = 0; i < args.length; i++)
		{
			String mark = "{" + i + "}";
			int at;
			// Every occurrence is replaced. An arg that itself holds a later mark such as {1} is
			// filled in on that later pass.
			while((at = text.indexOf(mark)) != -1)
				text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
		}
		return text;
	}

	/** The languages as {name, that language's word for OK}. */
	public static String[][] getSlotEntries()
	{
		String[][] entries = new String[LANGUAGES.length][];
		for(int i = 0; i < LANGUAGES.length; i++)
		{
			String[] texts = readStrings(LANGUAGES[i]);
			// Each language file must define ids 0 and 1.
			entries[i] = new String[] { texts[0], texts[1] };
		}
		return entries;
	}

	public static void selectSlot(int i)
	{
		strings = readStrings(LANGUAGES[i]);
	}

	/** The language named by option 7. */
	public static int getDefaultSlot()
	{
		// An unset or unknown option falls back to the first language.
		for(int i = 0; i < LANGUAGES.length; i++)
			if(LANGUAGES[i].equals(getOption(7)))
				return i;

		return 0;
	}

	private static String[] readStrings(String language)
	{
		String[] texts = new String[0];
		try
		{
			String all = new String(read(open("/lang/" + language + ".txt")), "UTF-8");
			int start = 0;
			while(start < all.length())
			{
				int end = all.indexOf('\n', start);
				if(end == -1)
					end = all.length();

				String line = all.substring(start, end);
				int equals = line.indexOf('=');
				// Lines with no '=', or with '=' first, are skipped. trim() also drops a trailing
				// carriage return.
				if(equals > 0)
				{
					int id = Integer.parseInt(line.substring(0, equals).trim());
					if(id >= texts.length)
					{
						// Ids may come in any order. Gaps stay null and read as empty.
						String[] grown = new String[id + 16];
						System.arraycopy(texts, 0, grown, 0, texts.length);
						texts = grown;
					}
					texts[id] = line.substring(equals + 1).trim();
				}
				start = end + 1;
			}
		}
		catch(IOException ioe) { }

		return texts;
	}

	/** Application property n, from the JAD or the manifest. */
	public static String getOption(int n)
	{
		return midlet.getAppProperty("Option-" + n);
	}

	public static int getWidth()
	{
		return canvas.getWidth();
	}

	public static int getHeight()
	{
		return canvas.getHeight();
	}

	/** The height of a command bar drawn inside the canvas: none, the phone draws its own. */
	public static int getCommandBarHeight()
	{
		return 0;
	}

	/** Number keys stay 48..57; up, down, left, right and fire become 50, 56, 52, 54, 53. */
	public static int getNumKey(int key)
	{
		// Canvas number keys are 48..57, so game actions come out as the keys 2, 8, 4, 6 and 5,
		// and menus handle one set of codes.
		if(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
			return key;

		// getGameAction throws IllegalArgumentException on an invalid key code, and the key is
		// then returned as it is.
		try
		{
			switch(canvas.getGameAction(key))
			{
			case Canvas.UP:
				return Canvas.KEY_NUM2;
			case Canvas.DOWN:
				return Canvas.KEY_NUM8;
			case Canvas.LEFT:
				return Canvas.KEY_NUM4;
			case Canvas.RIGHT:
				return Canvas.KEY_NUM6;
			case Canvas.FIRE:
				return Canvas.KEY_NUM5;
			default:
				break;
			}
		}
		catch(IllegalArgumentException notAKey) { }

		return key;
	}

	/** The digit 0..9 of a key, as getNumKey maps it, else -1. */
	public static int getDigit(int key)
	{
		int num = getNumKey(key);
		return num >= Canvas.KEY_NUM0 && num <= Canvas.KEY_NUM9 ? num - Canvas.KEY_NUM0 : -1;
	}

	/** Makes the command for a code: stringId -2 has no label and is never shown; type 0 positive, 2 back, 3 exit. */
	public static void registerCommand(int code, int stringId, Image icon, int type)
	{
		// The code is stored as the command's priority, which is how getCommandCode gets it back.
		// A command on screen is swapped for the new one, or taken off for -2.
		Integer key = new Integer(code);
		Command old = (Command) commands.get(key);
		if(stringId == -2)
			commands.remove(key);
		else
			commands.put(key, new Command(getString(stringId), COMMAND_TYPES[type], code));

		replaceShown(old, (Command) commands.get(key));
	}

	/** Puts the command for a code on the soft keys. */
	public static void addCommand(int code, int n)
	{
		Command command = (Command) commands.get(new Integer(code));
		// A command is shown only once, even if asked for twice.
		if(command != null && !shown.contains(command))
		{
			shown.addElement(command);
			canvas.addCommand(command);
		}
	}

	public static void clearSoftKeys()
	{
		for(int i = 0; i < shown.size(); i++)
			canvas.removeCommand((Command) shown.elementAt(i));

		shown.removeAllElements();
	}

	public static void setSoftKeyText(int code, String text)
	{
		Integer key = new Integer(code);
		Command old = (Command) commands.get(key);
		if(old == null)
			return;

		// Type and priority are kept, so getCommandCode still gives the same code.
		Command relabelled = new Command(text, old.getCommandType(), old.getPriority());
		commands.put(key, relabelled);
		replaceShown(old, relabelled);
	}

	private static void replaceShown(Command old, Command command)
	{
		if(old == null || !shown.contains(old))
			return;

		canvas.removeCommand(old);
		shown.removeElement(old);
		if(command != null)
		{
			shown.addElement(command);
			canvas.addCommand(command);
		}
	}

	/** The code a command was registered for (its priority). */
	public static int getCommandCode(Command command)
	{
		return command.getPriority();
	}

	/** Resource ids are pack << 16 | entry: /res/hex for data, /res/hex.png for images. */
	private static String path(int id)
	{
		// Example: 0x20003 gives /res/20003.
		return "/res/" + Integer.toHexString(id);
	}

	private static InputStream open(String name)
	{
		return Platform.class.getResourceAsStream(name);
	}

	private static byte[] read(InputStream in) throws IOException
	{
		byte[] data = new byte[4096];
		int length = 0;
		int n;
		while((n = in.read(data, length, data.length - length)) > 0)
		{
			length += n;
			// The buffer doubles when full, so a read never asks for 0 bytes: 4096 becomes 8192.
			if(length == data.length)
			{
				byte[] grown = new byte[2 * length];
				System.arraycopy(data, 0, grown, 0, length);
				data = grown;
			}
		}
		in.close();

		byte[] exact = new byte[length];
		System.arraycopy(data, 0, exact, 0, length);
		return exact;
	}

	public static Image loadImage(int id)
	{
		if(id == -1)
			return null;

		try
		{
			return Image.createImage(path(id) + ".png");
		}
		catch(IOException notShipped)
		{
			return null;
		}
	}

	/** The bytes of a resource, null if it is not shipped. */
	public static byte[] loadData(int id) throws IOException
	{
		InputStream in = open(path(id));
		return in == null ? null : read(in);
	}

	public static DataInputStream openResource(int id)
	{
		return new DataInputStream(open(path(id)));
	}

	/** Keeps bytes on the phone, in the record store of that name. */
	public static void saveRecord(String name, byte[] data)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			try
			{
				// A store holds one record. The first record added to a new store gets id 1, and
				// later saves overwrite it.
				if(store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch(RecordStoreException rse) { }
	}

	/** The bytes kept under a name, or null if none were saved. */
	public static byte[] loadRecord(String name)
	{
		try
		{
			// Without create, a store that was never saved throws, and null comes back.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		}
		catch(RecordStoreException none)
		{
			return null;
		}
	}

	public static void playSound(int id, int n)
	{
		// One effect plays at a time, so a new one stops the last.
		if(sound != null)
			sound.close();

		sound = play(id, n, sfxVolume);
	}

	/** Plays a music clip, looping for ever with loop -1. */
	public static void playMusic(int id, int loop)
	{
		stopMusic();
		music = play(id, loop, musicVolume);
	}

	public static void stopMusic()
	{
		if(music != null)
			music.close();

		music = null;
	}

	/** v from 0 (off) to 5. */
	public static void setMusicVolume(int v)
	{
		musicVolume = v;
		setLevel(music, v);
	}

	public static void setSfxVolume(int v)
	{
		// This applies from the next sound on.
		sfxVolume = v;
	}

	private static Player play(int id, int loop, int volume)
	{
		// Volume 0 plays nothing and gives null, so music skipped this way does not start when the
		// volume is raised later.
		if(volume <= 0)
			return null;

		Player player = null;
		try
		{
			player = Manager.createPlayer(open(path(id)), "audio/x-wav");
			player.realize();
			player.setLoopCount(loop);
			setLevel(player, volume);
			player.start();
			return player;
		}
		catch(Exception noAudio)
		{
			// a phone without sound: the game goes on silent
			if(player != null)
				player.close();
			return null;
		}
	}

	private static void setLevel(Player player, int v)
	{
		if(player == null)
			return;

		// Levels 0..5 map to the control's 0..100 in steps of 20.
		VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
		if(control != null)
			control.setLevel(v * 20);
	}

	/** Paints at once (the loading gauge drawn inside an update). */
	public static void repaintNow()
	{
		canvas.paintNow();
	}

	/** The trial's buy offer. */
	public static Slots getSlots()
	{
		return new Slots();
	}

	/** The high scores, kept on the phone. */
	public static ListMenu getListMenu()
	{
		return new ListMenu(canvas);
	}
}
