import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * "More games": pages of a picture, a title and a text; 4/6 turn the pages,
 * Back leaves.
 */
public final class DialogBox
{
	private static String[] titles, texts;
	private static Image[] pictures;
	private static int page;
	private static boolean done;
	private static String[] lines;
	private static int linesPage = -1;

	private DialogBox()
	{
	}

	public static void setup(String[] titles, String[] unused, String[] texts, Image[] pictures)
	{
		DialogBox.titles = titles;
		DialogBox.texts = texts;
		DialogBox.pictures = pictures;
		page = 0;
		done = false;
		linesPage = -1;
	}

	/** 52/54 turn the pages; the Back command (5) leaves. */
	public static void keyEvent(int key, int type)
	{
		if(type == 3)
		{
			if(key == 5)
				done = true;
			return;
		}
		if(type != 0)
			return;

		int k = Platform.getNumKey(key);
		int n = titles.length;
		if(k == 52)
			page = (page + n - 1) % n;
		else if(k == 54)
			page = (page + 1) % n;
	}

	/** Non-zero once Back was pressed. */
	public static int update(int ms)
	{
		// Back (5) on the soft keys, once the loading screen after setup has cleared them; once shown, this does nothing
		Platform.addCommand(5, 0);
		if(!done)
			return 0;
		done = false;
		return 1;
	}

	public static void draw(Graphics g)
	{
		int w = Platform.getWidth(), h = Platform.getHeight();
		int m = w / 20;
		int pad = Menu.icons[0].getWidth() + 4;
		int left = m + pad, right = w - m - pad, bottom = h - m - pad;
		TextFont big = DCWedding.fontBig;
		int lineH = big.getHeight() + 1;

		Menu.drawFrame(g, m, m, w - 2 * m, h - 2 * m);

		int y = m + pad;
		big.drawString(g, titles[page], w / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += lineH + 4;

		Image picture = pictures != null && page < pictures.length ? pictures[page] : null;
		if(picture != null)
		{
			g.drawImage(picture, w / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += picture.getHeight() + 4;
		}

		if(linesPage != page)
		{
			lines = Menu.wrapText(texts[page], big, right - left);
			linesPage = page;
		}

		// the place among the pages, with arrows
		int navY = bottom - DCWedding.fontYellow.getHeight();
		DCWedding.fontYellow.drawString(g, (page + 1) + "/" + titles.length, w / 2, navY, Graphics.TOP | Graphics.HCENTER);
		DCWedding.fontYellow.drawString(g, "<", left, navY, Graphics.TOP | Graphics.LEFT);
		DCWedding.fontYellow.drawString(g, ">", right, navY, Graphics.TOP | Graphics.RIGHT);

		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(left, y, right - left, Math.max(0, navY - 2 - y));
		for(int i = 0; i < lines.length; i++)
			big.drawString(g, lines[i], left, y + i * lineH, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
