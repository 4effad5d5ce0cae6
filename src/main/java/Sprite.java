import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture of the game: frames made of parts, each part a region ("module") of the sprite's image.
 * Sprite data is a short[]: [0] module count M, [1] frame time in ms, [2] and [3] the image's id
 * (high and low 16 bits), [4] frame count F; then M modules (x, y, w, h), F frame offsets, and at each
 * frame's offset its part count, then 5 shorts a part: module, x and y from the anchor, transform, anchor.
 */
public class Sprite
{
	private static Hashtable images = new Hashtable();

	private short[][] set;
	private Image[] sheets;
	private int[] frameData, frameNumber;
	private int[][] bounds;

	public int frame;
	private int first, last, time;
	private boolean loop, finished;

	public Sprite(short[] data, boolean loop)
	{
		this(new short[][] { data }, loop);
	}

	/** Several sprites' frames as one, in order. */
	public Sprite(short[][] set, boolean loop)
	{
		this.set = set;
		this.sheets = new Image[set.length];

		int count = 0;
		for(int i = 0; i < set.length; i++)
		{
			// The low half is masked so a negative short adds no sign bits: [2] = 1 and [3] = 0x10
			// give id 0x10010.
			this.sheets[i] = sheet(set[i][2] << 16 | set[i][3] & 0xffff);
			count += set[i][4];
		}

		this.frameData = new int[count];
		this.frameNumber = new int[count];
		this.bounds = new int[count][];
		for(int i = 0, k = 0; i < set.length; i++)
		{
			for(int f = 0; f < set[i][4]; f++, k++)
			{
				this.frameData[k] = i;
				this.frameNumber[k] = f;
				// Each frame is measured once, here, so the size getters do no work while playing.
				this.bounds[k] = measure(set[i], offset(set[i], f));
			}
		}

		// Starts over every frame of the whole set, from the first.
		setAnimation(0, -1, loop);
	}

	public static short[] loadFrames(int id)
	{
		short[] data = null;
		try
		{
			byte[] bytes = Platform.loadData(id);
			data = new short[bytes.length / 2];
			for(int i = 0; i < data.length; i++)
				data[i] = (short) (bytes[2 * i] << 8 | bytes[2 * i + 1] & 0xff);
		}
		catch(IOException ioe)
		{
			throw new RuntimeException("sprite " + Integer.toHexString(id) + ": " + ioe);
		}

		return data;
	}

	public static short[][] loadFrameSet(int[] ids)
	{
		short[][] set = new short[ids.length][];
		for(int i = 0; i < ids.length; i++)
			set[i] = loadFrames(ids[i]);

		return set;
	}

	/** A frame of a sprite as an Image (n: one frame is all the callers take). */
	public static Image loadImage(int id, int frame, int n)
	{
		Sprite sprite = new Sprite(loadFrames(id), false);
		sprite.setFrame(frame);

		// Sized to the frame's box and drawn at its anchor, so the leftmost and topmost parts land
		// at 0, 0.
		Image image = Image.createImage(sprite.getWidth(), sprite.getHeight());
		sprite.draw(image.getGraphics(), sprite.getAnchorX(), sprite.getAnchorY());
		return image;
	}

	/** Reads every sprite image (pack 1 from entry 0x10 on) into the cache. */
	public static void preloadAll() throws IOException
	{
		// The body is empty because sheet() does the caching. The loop stops at the first id that
		// yields no image.
		for(int id = 0x10010; sheet(id) != null; id++)
		{
		}
	}

	private static Image sheet(int id)
	{
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		// A missing image is not cached, so it is asked for again on every call.
		if(image == null && (image = Platform.loadImage(id)) != null)
			images.put(key, image);

		return image;
	}

	private static int offset(short[] data, int f)
	{
		// The offsets come after the 5 header shorts and 4 shorts a module. With M = 3, frame 2's
		// offset is at 5 + 12 + 2 = 19.
		return data[5 + 4 * data[0] + f];
	}

	/** left, top, right, bottom of a frame's parts, from the anchor. */
	private static int[] measure(short[] data, int at)
	{
		// A frame with no parts keeps this 0 x 0 box.
		int[] box = { 0, 0, 0, 0 };
		int parts = data[at++];
		for(int p = 0; p < parts; p++, at += 5)
		{
			int module = 5 + 4 * data[at];
			// Turns the anchor point into the left edge: HCENTER with w = 20 and x = 10 gives 0.
			int x = data[at + 1] - alignX(data[at + 4], data[module + 2]);
			int y = data[at + 2] - alignY(data[at + 4], data[module + 3]);
			if(p == 0 || x < box[0])
				box[0] = x;
			if(p == 0 || y < box[1])
				box[1] = y;
			if(p == 0 || x + data[module + 2] > box[2])
				box[2] = x + data[module + 2];
			if(p == 0 || y + data[module + 3] > box[3])
				box[3] = y + data[module + 3];
		}
		return box;
	}

	private static int alignX(int anchor, int w)
	{
		return (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
	}

	private static int alignY(int anchor, int h)
	{
		return (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
	}

	public void draw(Graphics g, int x, int y)
	{
		short[] data = getData();
		Image sheet = this.sheets[this.frameData[this.frame]];
		int at = getFrameOffset();
		int parts = data[at++];
		for(int p = 0; p < parts; p++, at += 5)
		{
			int module = 5 + 4 * data[at];
			g.drawRegion(sheet, data[module], data[module + 1], data[module + 2], data[module + 3],
				data[at + 3], x + data[at + 1], y + data[at + 2], data[at + 4] == 0 ? Graphics.TOP | Graphics.LEFT : data[at + 4]);
		}
	}

	public void setFrame(int i)
	{
		this.frame = i;
		// Clearing finished lets setFrame restart a run that has ended.
		this.time = 0;
		this.finished = false;
	}

	public int getFrameCount()
	{
		return this.frameData.length;
	}

	public int getWidth()
	{
		return this.bounds[this.frame][2] - this.bounds[this.frame][0];
	}

	public int getHeight()
	{
		return this.bounds[this.frame][3] - this.bounds[this.frame][1];
	}

	public int getAnchorX()
	{
		return -this.bounds[this.frame][0];
	}

	public int getAnchorY()
	{
		return -this.bounds[this.frame][1];
	}

	/** Runs the animation on by ms. */
	public void advance(int ms)
	{
		int frameTime = getData()[1];
		// A frame time of 0 or less means a still picture. It also keeps the loop below from never
		// ending.
		if(this.finished || frameTime <= 0)
			return;

		// Several frames can pass in one call, and the rest carries over. With a frame time of 100
		// and ms = 250 the sprite steps twice and keeps 50.
		for(this.time += ms; this.time >= frameTime && !this.finished; this.time -= frameTime)
		{
			if(this.frame < this.last)
				this.frame++;
			else if(this.loop)
				this.frame = this.first;
			else
				this.finished = true;
		}
	}

	/** Plays frames first to last (-1: to the end), once or round and round. */
	public void setAnimation(int first, int last, boolean loop)
	{
		this.first = first;
		// -1 counts to the last frame of the whole set, not just of the first sprite.
		this.last = last == -1 ? getFrameCount() - 1 : last;
		this.loop = loop;
		setFrame(first);
	}

	/** A run that does not loop has ended. */
	public boolean isFinished()
	{
		return this.finished;
	}

	/** The data of the current frame's sprite. */
	public short[] getData()
	{
		return this.set[this.frameData[this.frame]];
	}

	/** Where the current frame's record stands in getData(). */
	public int getFrameOffset()
	{
		return offset(getData(), this.frameNumber[this.frame]);
	}
}
