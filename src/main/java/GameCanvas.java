import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The phone's canvas that runs the game loop. Keys, commands and the phone's
 * hide/show notices are queued and handed to the game on the loop's thread,
 * between updates; each frame paints into a buffer of its own, so the canvas
 * keeps the last frame when the game draws nothing new.
 */
public abstract class GameCanvas
extends Canvas
implements CommandListener
{
	/** Set by the game when it wants to end: the loop stops and the MIDlet ends. */
	public boolean quitRequested = false;

	private static final int NOTICE = 4;

	private Image buffer;
	private int[] events = new int[64];
	private int eventCount = 0;

	public GameCanvas()
	{
		setCommandListener(this);
		Platform.canvas = this;
	}

	public abstract void update(int ms);

	public abstract void paintScreen(Graphics g);

	public abstract void handleKey(int key, int type);

	public abstract void handleCommand(int code);

	/** Names of the high score boards, for ListMenu. */
	public abstract String[][] getMenuItems();

	/** A high score value as it is shown, for ListMenu. */
	public abstract String intToString(int i);

	public abstract Menu createMenu();

	/** Called each update outside play: the loop need not run flat out, so let the phone work. */
	public static void tick()
	{
		Thread.yield();
	}

	/** The game loop: runs until the game sets quitRequested. */
	public void run()
	{
		handleCommand(2);

		long last = System.currentTimeMillis();
		while(!quitRequested)
		{
			long now = System.currentTimeMillis();
			frame((int) (now - last));
			last = now;

			try { Thread.sleep(20); }
			catch(InterruptedException ie) { }
		}
	}

	/** One pass of the loop: hand over what the phone queued, update, paint. */
	final void frame(int ms)
	{
		int[] queued;
		int count;
		synchronized(this)
		{
			queued = this.events;
			count = this.eventCount;
			this.events = new int[64];
			this.eventCount = 0;
		}

		for(int i = 0; i < count; i += 2)
		{
			if(queued[i + 1] == NOTICE)
				handleCommand(queued[i]);
			else
				handleKey(queued[i], queued[i + 1]);
		}

		update(ms);
		paintNow();
	}

	/** Paints the game into the buffer and shows it at once. */
	public final void paintNow()
	{
		if(this.buffer == null)
			this.buffer = Image.createImage(getWidth(), getHeight());

		paintScreen(this.buffer.getGraphics());
		repaint();
		serviceRepaints();
	}

	protected void paint(Graphics g)
	{
		if(this.buffer != null)
			g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int key)
	{
		post(key, 0);
	}

	protected void keyReleased(int key)
	{
		post(key, 1);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		post(Platform.getCommandCode(command), 3);
	}

	protected void hideNotify()
	{
		post(0, NOTICE);
	}

	protected void showNotify()
	{
		post(1, NOTICE);
	}

	private synchronized void post(int key, int type)
	{
		if(this.eventCount == this.events.length)
			return;

		this.events[this.eventCount++] = key;
		this.events[this.eventCount++] = type;
	}
}
