/*
 * Keeps up to five scores per board, loaded from the record on first use and written back whole
 * after each accepted submit and on reset. The board count comes from canvas.getMenuItems(). open
 * builds a Menu that lists one board, and keyEvent, update and draw forward to that menu, so open
 * must come before them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// The high scores, best 5 a board, kept in the record store.
// Record "cartlist": byte board count, then a board: byte n, n ints (highest first).
public final class ListMenu
{
	private static final String RECORD = "cartlist";
	private static final int KEEP = 5;

	private GameCanvas canvas;
	private int[][] scores;
	private Menu menu;

	public ListMenu(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	// Loads the saved scores on first use.
	private int[][] boards()
	{
		if(this.scores != null)
			return this.scores;

		this.scores = new int[this.canvas.getMenuItems().length][0];
		byte[] data = Platform.loadRecord(RECORD);
		if(data == null)
			return this.scores;

		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// A short or broken record ends at the IOException, keeping the boards read so far;
			// stored boards beyond the current count are read and dropped.
			int count = in.readByte();
			for(int b = 0; b < count; b++)
			{
				int[] row = new int[in.readByte()];
				for(int i = 0; i < row.length; i++)
					row[i] = in.readInt();
				if(b < this.scores.length)
					this.scores[b] = row;
			}
		}
		catch(IOException e)
		{
		}
		return this.scores;
	}

	private void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(this.scores.length);
			for(int b = 0; b < this.scores.length; b++)
			{
				out.writeByte(this.scores[b].length);
				for(int i = 0; i < this.scores[b].length; i++)
					out.writeInt(this.scores[b][i]);
			}
			Platform.saveRecord(RECORD, bytes.toByteArray());
		}
		catch(IOException e)
		{
		}
	}

	// Records values[0] on the board, keeping the best KEEP, highest first.
	public void submit(int board, int[] values, Object unused)
	{
		int[] old = this.boards()[board];
		int[] row = new int[Math.min(old.length + 1, KEEP)];
		int at = 0;
		// at is the first place the new value beats; ties go after equal scores. Board
		// {900,700,500,400,300} with 600 gives at = 2 and {900,700,600,500,400}; 300 gives at = 5,
		// past the full row, so nothing changes or is saved.
		while(at < old.length && old[at] >= values[0])
			at++;
		if(at >= row.length)
			return;

		System.arraycopy(old, 0, row, 0, at);
		row[at] = values[0];
		System.arraycopy(old, at, row, at + 1, row.length - at - 1);
		this.scores[board] = row;
		this.save();
	}

	public void open(int board)
	{
		int[] row = this.boards()[board];
		this.menu = this.canvas.createMenu();
		// At least one row, so an empty board still has room for its "-" line.
		this.menu.init(0, Math.max(row.length, 1), 0, -1);
		this.menu.setTitle(this.canvas.getMenuItems()[board][0], null);
		for(int i = 0; i < row.length; i++)
			this.menu.addItem(i, 0, (i + 1) + ". " + this.canvas.intToString(row[i]), null, -1);
		if(row.length == 0)
			this.menu.addItem(0, 1, "-", null, -1);
		this.menu.setSoftKey(101, 0);
		this.menu.setSoftKey(5, 1);
		this.menu.setSize(Platform.getWidth(), Platform.getHeight());
		this.menu.activate();
	}

	public void keyEvent(int key, int type)
	{
		this.menu.keyEvent(key, type);
	}

	// 1 when the player goes Back.
	public int update(int ms)
	{
		int[] result = this.menu.update(ms);
		// {0, 5} is the Back command coming from a soft key.
		return (result != null && result[0] == 0 && result[1] == 5) ? 1 : 0;
	}

	public void draw(Graphics g)
	{
		this.menu.draw(g, 0, 0);
	}

	public void reset()
	{
		this.scores = new int[this.canvas.getMenuItems().length][0];
		this.save();
	}
}
