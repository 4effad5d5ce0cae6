import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the game's texts: bitmap glyphs from an image by their metrics (byte 0 the height, then one
 * width a character from 32 to 127, the glyphs side by side in the image), or, with no glyph image,
 * the phone's own Font in a colour, outlined in another (-1: no outline).
 */
public class TextFont
{
	private Image glyphs;
	private byte[] metrics;
	private Font font;
	private int colour, outline;

	public TextFont(Image glyphs, byte[] metrics, Font font, int colour, int outline)
	{
		this.glyphs = metrics != null ? glyphs : null;
		this.metrics = metrics;
		this.font = font;
		this.colour = colour;
		this.outline = outline;
	}

	public int getHeight()
	{
		return this.glyphs == null ? this.font.getHeight() : this.metrics[0];
	}

	public int stringWidth(String s)
	{
		if(this.glyphs == null)
			return this.font.stringWidth(s);

		int width = 0;
		for(int i = 0; i < s.length(); i++)
			width += glyphWidth(s.charAt(i));

		return width;
	}

	private int glyphWidth(char c)
	{
		return c >= 32 && c < 128 ? this.metrics[c - 31] : 0;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		if(this.glyphs == null)
		{
			g.setFont(this.font);
			if(this.outline != -1)
			{
				g.setColor(this.outline);
				g.drawString(s, x - 1, y, anchor);
				g.drawString(s, x + 1, y, anchor);
				g.drawString(s, x, y - 1, anchor);
				g.drawString(s, x, y + 1, anchor);
			}
			g.setColor(this.colour);
			g.drawString(s, x, y, anchor);
			return;
		}

		if((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(s) / 2;
		else if((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(s);

		if((anchor & Graphics.BOTTOM) != 0)
			y -= getHeight();

		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int at = 0;
			for(char k = 32; k < c; k++)
				at += glyphWidth(k);

			int w = glyphWidth(c);
			if(w > 0)
				g.drawRegion(this.glyphs, at, 0, w, getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);

			x += w;
		}
	}
}
