import javax.microedition.lcdui.Graphics;

// The trial's offer to buy the full game, answered by the Store.
public final class Slots
{
	private Menu menu;
	private boolean done;

	public Slots()
	{
	}

	// Non-null while the game is not bought (the trial is in force).
	public Object getData()
	{
		return Store.isBought() ? null : this;
	}

	// kind 2: after loading, 4: "Buy the full game" chosen. True: show the offer.
	public boolean request(int kind)
	{
		// Read afresh at each request, so the offer is never shown once the game is bought, even
		// if it was bought since the last one.
		this.done = Store.isBought();
		if(!this.done)
			this.show(Platform.getString(29), true);
		return !this.done;
	}

	private void show(String text, boolean buy)
	{
		this.menu = new Menu();
		this.menu.init(0, 1, 0, -1);
		this.menu.setTitle(Platform.getString(106), null);
		this.menu.addItem(0, 1, text, null, -1);
		if(buy)
			this.menu.setSoftKey(12, 0);
		this.menu.setSoftKey(5, 1);
		this.menu.setSize(Platform.getWidth(), Platform.getHeight());
		this.menu.activate();
	}

	public void keyEvent(int key, int type)
	{
		if(this.menu != null)
			this.menu.keyEvent(key, type);
	}

	// Non-zero when the player leaves (Back, or bought).
	public int update(int ms)
	{
		if(this.done)
			return 1;

		// Reached only when the offer was shown: otherwise done is true and the method has already
		// returned.
		int[] result = this.menu.update(ms);
		if(result != null && result[0] == 0)
		{
			if(result[1] == 5)
				this.done = true;
			else if(result[1] == 12)
			{
				if(Store.purchase())
					this.done = true;
				else
					this.show(Platform.getString(107), false);
			}
		}
		return this.done ? 1 : 0;
	}

	public void draw(Graphics g)
	{
		if(this.menu != null)
			this.menu.draw(g, 0, 0);
	}
}
