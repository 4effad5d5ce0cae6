import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: the phone creates this MIDlet, which shows the game and runs its loop until the game asks to quit. */
public class DCWeddingMIDlet
extends MIDlet
implements Runnable
{
	private DCWedding game;

	protected void startApp()
	{
		if(this.game != null)
			return;

		Platform.midlet = this;
		this.game = new DCWedding();
		Display.getDisplay(this).setCurrent(this.game);
		new Thread(this).start();
	}

	public void run()
	{
		this.game.run();
		notifyDestroyed();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		this.game.quitRequested = true;
	}
}
