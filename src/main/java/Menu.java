/*
 * A scrollable list whose rows live in parallel arrays indexed by row number, sized by init and
 * filled by the add calls. setSize runs layout, which wraps texts, gives each row a height and an
 * offset, and works out the list area and scroll range. keyEvent moves the selection, changes
 * sliders and choices or queues a result; update hands that result out once and advances the
 * opening time that choose and draw wait on. drawFrame and wrapText also serve DialogBox.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one widget: a list of rows (choices, texts, sliders, choice
 * cyclers) with a title, two soft keys and a frame.
 */
public class Menu
{
	/**
	 * A SLIDER row is followed by a BAR row that holds no value of its own and draws its owner's.
	 */
	private static final int EMPTY = 0, ITEM = 1, TEXT = 2, SLIDER = 3, BAR = 4, CHOICE = 5;
	/**
	 * Milliseconds before choose works and a framed box is drawn at full size.
	 */
	private static final int OPEN_TIME = 200;
	private static final int BAR_HEIGHT = 14, FILL = 0xfff4e0;

	/** Frame pieces: corners tl, tr, bl, br, edges top, bottom, left, right. */
	public static Sprite[] icons;
	private static Sprite arrowUp, arrowDown;
	private static TextFont fontSmall, fontBig, fontYellow;

	public int parentIndex;
	public int selected = -1;
	public boolean locked = false;

	private int type, style;
	private int width, height;
	private String title;
	private Image titleImage;

	private int[] kinds, results, values, maxes;
	private boolean[] disabled;
	private String[] texts;
	private String[][] choices, lines;
	private Image[] images;
	private Sprite[] sprites;

	private int[] rowY, rowH;
	/**
	 * rowY is measured from the list top before scrolling; scroll and maxScroll are in pixels.
	 */
	private int lineH, margin, contentH, boxH, listTop, listH, scroll, maxScroll;

	private int[] softKeys = { -1, -1 };
	/**
	 * Holds one result; a later event replaces an unread one.
	 */
	private int[] pending;
	private int openTime;
	/**
	 * 50 or 56 while that key is down, shown as the pressed scroll arrow.
	 */
	private int heldKey;

	// ---------------------------------------------------------------- setup

	public static void setFonts(TextFont small, TextFont big, TextFont yellow)
	{
		fontSmall = small;
		fontBig = big;
		fontYellow = yellow;
	}

	public static void setIcons(Sprite[] pieces)
	{
		icons = pieces;
	}

	public static void setScrollArrows(Sprite up, Sprite down)
	{
		arrowUp = up;
		arrowDown = down;
	}

	/** type 0 fills its size, type 1 is a framed box; style 1 centres text rows. */
	public void init(int type, int count, int style, int parentIndex)
	{
		this.type = type;
		this.style = style;
		this.parentIndex = parentIndex;
		// The row count is fixed here; row indices passed later must be below it, and addSlider
		// needs room for i + 1.
		this.kinds = new int[count];
		this.results = new int[count];
		this.values = new int[count];
		this.maxes = new int[count];
		this.disabled = new boolean[count];
		this.texts = new String[count];
		this.choices = new String[count][];
		this.lines = new String[count][];
		this.images = new Image[count];
		this.sprites = new Sprite[count];
		this.rowY = new int[count];
		this.rowH = new int[count];
		clear();
	}

	/** Removes all rows. */
	public void clear()
	{
		for(int i = 0; i < this.kinds.length; i++)
		{
			this.kinds[i] = EMPTY;
			this.disabled[i] = false;
			this.texts[i] = null;
			this.choices[i] = null;
			this.lines[i] = null;
			this.images[i] = null;
			this.sprites[i] = null;
			this.values[i] = 0;
			// A zero height makes draw skip the row until layout runs.
			this.rowH[i] = 0;
		}
		this.selected = -1;
		this.scroll = 0;
		this.pending = null;
		this.openTime = 0;
	}

	public void setTitle(String text, Image image)
	{
		this.title = text;
		this.titleImage = image;
	}

	/** state 0: a choice row; state 1: a text paragraph (not selectable). */
	public void addItem(int i, int state, String text, Image[] icons, int result)
	{
		// Any state other than 1 gives a selectable row.
		this.kinds[i] = state == 1 ? TEXT : ITEM;
		this.texts[i] = text;
		this.images[i] = icons != null && icons.length > 0 ? icons[0] : null;
		this.results[i] = result;
	}

	public void addIconItem(int i, int state, String text, Sprite icon, int result)
	{
		addItem(i, state, text, null, result);
		this.sprites[i] = icon;
	}

	/** A label on row i and a bar (0..max) on row i + 1. */
	public void addSlider(int i, String text, Image icon, int value, int max, int result)
	{
		this.kinds[i] = SLIDER;
		this.texts[i] = text;
		this.images[i] = icon;
		this.values[i] = value;
		this.maxes[i] = max;
		this.results[i] = result;
		// Only the kind is set for the bar row; drawRow reads the value and maximum from row i.
		this.kinds[i + 1] = BAR;
	}

	public void addChoice(int i, String text, Image icon, String[] choices, Image[] icons, int result)
	{
		this.kinds[i] = CHOICE;
		this.texts[i] = text;
		this.images[i] = icon;
		this.choices[i] = choices;
		// A new choice row starts on its first entry; setItemValue afterwards picks another.
		this.values[i] = 0;
		this.results[i] = result;
	}

	public void setItemValue(int i, int v)
	{
		this.values[i] = v;
	}

	public int getValue(int i)
	{
		return this.values[i];
	}

	/** 1 disables the row (shown grey, skipped), 0 enables it. */
	public void setItemState(int i, int state)
	{
		this.disabled[i] = state == 1;
		// Disabling the selected row moves the selection to the first selectable row, or -1 if
		// none is left.
		if(i == this.selected && state == 1)
			this.selected = findItem(-1);
	}

	/** slot 0 left, 1 right. */
	public void setSoftKey(int command, int slot)
	{
		this.softKeys[slot] = command;
	}

	public void setSize(int w, int h)
	{
		this.width = w;
		this.height = h;
		layout();
	}

	public int getWidth()
	{
		return this.width;
	}

	public int getHeight()
	{
		return this.height;
	}

	/** The row with that result; -1: the first selectable row. */
	public int findItem(int result)
	{
		for(int i = 0; i < this.kinds.length; i++)
		{
			// With -1, the first selectable row; otherwise any non-empty, non-bar row with that
			// result, even a disabled or text row.
			if(result == -1 ? isSelectable(i) : (this.kinds[i] != EMPTY && this.kinds[i] != BAR && this.results[i] == result))
				return i;
		}
		return -1;
	}

	public void setSelected(int i)
	{
		// Only the top is clamped; -1 passes through, and ensureVisible ignores it.
		this.selected = Math.min(i, this.kinds.length - 1);
		ensureVisible(this.selected);
	}

	/** Wraps the texts and places the rows for the current size. */
	public void layout()
	{
		this.lineH = Math.max(fontBig.getHeight(), fontYellow.getHeight()) + 4;
		// A framed box keeps its rows clear of the corner pieces.
		this.margin = this.type == 1 ? icons[0].getWidth() + 4 : 6;
		int innerW = this.width - 2 * this.margin;

		this.contentH = 0;
		for(int i = 0; i < this.kinds.length; i++)
		{
			int h = 0;
			switch(this.kinds[i])
			{
			case TEXT:
				this.lines[i] = wrapText(this.texts[i], fontBig, innerW);
				// Each wrapped line is a font height plus 1: three lines of a 10 px font take 37
				// px with the padding.
				h = this.lines[i].length * (fontBig.getHeight() + 1) + 4;
				break;
			case ITEM:
			case SLIDER:
				h = this.lineH;
				break;
			case BAR:
				h = BAR_HEIGHT + 4;
				break;
			case CHOICE:
				// One line for the label and one for the "< value >" line.
				h = 2 * this.lineH;
				break;
			}
			// Empty rows keep height 0 and take no space.
			this.rowY[i] = this.contentH;
			this.rowH[i] = h;
			this.contentH += h;
		}

		int top = this.margin + titleHeight();
		int avail = this.height - top - this.margin;
		// Too tall: the arrows take space above and below the list and the box fills the height.
		// Height 200, top 40, margin 6 leaves avail 154; 300 px of rows with 8 px arrows gives
		// listH 138 and maxScroll 162.
		if(this.contentH > avail)
		{
			int upH = arrowUp != null ? arrowUp.getHeight() : 0;
			int downH = arrowDown != null ? arrowDown.getHeight() : 0;
			this.listTop = top + upH;
			this.listH = avail - upH - downH;
			this.maxScroll = this.contentH - this.listH;
			this.boxH = this.height;
		}
		else
		{
			// Everything fits: a full-size menu centres the rows, a framed box shrinks to them.
			this.listTop = top + (this.type == 0 ? (avail - this.contentH) / 2 : 0);
			this.listH = this.contentH;
			this.maxScroll = 0;
			this.boxH = this.type == 0 ? this.height : top + this.contentH + this.margin;
		}

		// A selection that is still valid survives a new layout.
		if(this.selected < 0 || this.selected >= this.kinds.length || !isSelectable(this.selected))
			this.selected = findItem(-1);
		// A new size can shrink the scroll range, so scroll is clamped again.
		this.scroll = Math.max(0, Math.min(this.scroll, this.maxScroll));
		ensureVisible(this.selected);
	}

	private int titleHeight()
	{
		int h = 0;
		if(this.titleImage != null)
			h += this.titleImage.getHeight() + 2;
		if(this.title != null)
			h += this.lineH + 4;
		return h;
	}

	private boolean isSelectable(int i)
	{
		int k = this.kinds[i];
		return (k == ITEM || k == SLIDER || k == CHOICE) && !this.disabled[i];
	}

	private int rowBottom(int i)
	{
		if(this.kinds[i] == SLIDER)
			i++;
		// A slider's bottom includes its bar, so both come into view together.
		return this.rowY[i] + this.rowH[i];
	}

	private void ensureVisible(int i)
	{
		if(i < 0 || this.listH <= 0)
			return;
		if(this.rowY[i] < this.scroll)
			this.scroll = this.rowY[i];
		// When a row is taller than the list, this later check wins and aligns its bottom.
		if(rowBottom(i) > this.scroll + this.listH)
			this.scroll = rowBottom(i) - this.listH;
		this.scroll = Math.max(0, Math.min(this.scroll, this.maxScroll));
	}

	// ---------------------------------------------------------------- input

	/** Becomes the current menu: shows its soft keys and opens again. */
	public void activate()
	{
		// Only this menu's soft keys stay on the phone; slots set to -1 get none.
		Platform.clearSoftKeys();
		for(int slot = 0; slot < 2; slot++)
		{
			if(this.softKeys[slot] >= 0)
				Platform.addCommand(this.softKeys[slot], slot);
		}
		// Restarts the opening animation and drops any unread result and held key.
		this.openTime = 0;
		this.pending = null;
		this.heldKey = 0;
	}

	public boolean isReady()
	{
		return this.openTime >= OPEN_TIME;
	}

	public void releaseKeys()
	{
		this.heldKey = 0;
	}

	/** type 0 pressed, 1 released, 3 a command (key = its code). */
	public void keyEvent(int key, int type)
	{
		if(type == 3)
		{
			command(key);
			return;
		}

		// 50, 56, 52, 54 and 53 are the character codes of the digits 2, 8, 4, 6 and 5, going by
		// the compare values.
		int k = Platform.getNumKey(key);
		if(type == 1)
		{
			// A release only clears the held arrow if it is the same key.
			if(k == this.heldKey)
				this.heldKey = 0;
		}
		else if(type == 0)
		{
			press(k);
			if(k == 50 || k == 56)
				this.heldKey = k;
		}
	}

	private void command(int code)
	{
		// Command 0 in the left slot selects the highlighted row instead of being queued.
		if(code == 0 && this.softKeys[0] == 0)
		{
			choose();
			return;
		}
		if(code != this.softKeys[0] && code != this.softKeys[1])
			return;
		// While locked, only code 0 is still queued.
		if(this.locked && code != 0)
			return;
		this.pending = new int[] { 0, code };
	}

	private void press(int k)
	{
		if(k == 50)
			moveUp();
		else if(k == 56)
			moveDown();
		else if(k == 52)
			change(-1);
		else if(k == 54)
			change(1);
		else if(k == 53)
			choose();
	}

	private void moveUp()
	{
		int p = this.selected - 1;
		while(p >= 0 && !isSelectable(p))
			p--;
		// A row above that is at least partly in view is selected; otherwise the list scrolls up
		// one line, and only at the top does the selection jump to a hidden row.
		if(p >= 0 && rowBottom(p) >= this.scroll)
			setSelected(p);
		else if(this.scroll > 0)
			this.scroll = Math.max(0, this.scroll - this.lineH);
		else if(p >= 0)
			setSelected(p);
	}

	private void moveDown()
	{
		int n = this.selected + 1;
		while(n < this.kinds.length && !isSelectable(n))
			n++;
		// -1 when nothing selectable lies below, so the list only scrolls.
		if(n >= this.kinds.length)
			n = -1;
		// Selected if its top is inside the visible area, else the list scrolls down one line.
		if(n >= 0 && this.rowY[n] <= this.scroll + this.listH)
			setSelected(n);
		else if(this.scroll < this.maxScroll)
			this.scroll = Math.min(this.maxScroll, this.scroll + this.lineH);
		else if(n >= 0)
			setSelected(n);
	}

	/** Moves a slider by d or cycles a choice. */
	private void change(int d)
	{
		int i = this.selected;
		if(i < 0)
			return;
		int v = this.values[i];
		// Sliders stop at 0 and the maximum; choices wrap: with 3 entries, 0 moved by -1 gives (0
		// - 1 + 3) % 3 = 2.
		if(this.kinds[i] == SLIDER)
			v = Math.max(0, Math.min(this.maxes[i], v + d));
		else if(this.kinds[i] == CHOICE)
			v = (v + d + this.choices[i].length) % this.choices[i].length;
		// A slider already at its limit queues nothing.
		if(v != this.values[i])
		{
			this.values[i] = v;
			this.pending = new int[] { 1, this.results[i] };
		}
	}

	private void choose()
	{
		// Ignored until OPEN_TIME ms after activate, and on no or a disabled selection.
		if(!isReady() || this.selected < 0 || !isSelectable(this.selected))
			return;
		// Selecting a choice row cycles it forward instead of queuing its result.
		if(this.kinds[this.selected] == CHOICE)
			change(1);
		else
			this.pending = new int[] { 1, this.results[this.selected] };
	}

	/** Animates; returns {1, result}, {0, command} or null since the last call. */
	public int[] update(int ms)
	{
		// openTime stops growing once it reaches OPEN_TIME.
		if(this.openTime < OPEN_TIME)
			this.openTime += ms;

		// The result is handed out once; the next call returns null unless a new event came.
		int[] r = this.pending;
		this.pending = null;
		return r;
	}

	// ---------------------------------------------------------------- drawing

	public void draw(Graphics g, int x, int y)
	{
		int by = y;
		if(this.type == 1)
		{
			by = y + (this.height - this.boxH) / 2;
			if(!isReady())
			{
				// The frame grows from the middle with the opening time: boxH 100 at 50 ms is 25
				// px, never under 2.
				int h = Math.max(2, this.boxH * this.openTime / OPEN_TIME);
				drawFrame(g, x, y + (this.height - h) / 2, this.width, h);
				// Rows and title appear only once the box is open.
				return;
			}
			drawFrame(g, x, by, this.width, this.boxH);
		}

		int cx = x + this.width / 2;
		int ty = by + this.margin;
		if(this.titleImage != null)
		{
			g.drawImage(this.titleImage, cx, ty, Graphics.TOP | Graphics.HCENTER);
			ty += this.titleImage.getHeight() + 2;
		}
		if(this.title != null)
			fontBig.drawString(g, this.title, cx, ty + 2, Graphics.TOP | Graphics.HCENTER);

		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		int top = by + this.listTop;
		// clipRect narrows the current clip; the saved clip is put back after the rows.
		g.clipRect(x, top, this.width, this.listH);
		for(int i = 0; i < this.kinds.length; i++)
		{
			int ry = top + this.rowY[i] - this.scroll;
			// Rows of height 0 and rows wholly outside the list area are skipped.
			if(this.rowH[i] > 0 && ry + this.rowH[i] > top && ry < top + this.listH)
				drawRow(g, i, x, ry);
		}
		g.setClip(clipX, clipY, clipW, clipH);

		if(this.maxScroll > 0)
		{
			if(this.scroll > 0 && arrowUp != null)
			{
				// Frame 1 shows the arrow pressed while its key is held.
				arrowUp.setFrame(this.heldKey == 50 ? 1 : 0);
				drawAt(g, arrowUp, cx - arrowUp.getWidth() / 2, top - arrowUp.getHeight());
			}
			if(this.scroll < this.maxScroll && arrowDown != null)
			{
				arrowDown.setFrame(this.heldKey == 56 ? 1 : 0);
				drawAt(g, arrowDown, cx - arrowDown.getWidth() / 2, top + this.listH);
			}
		}
	}

	private void drawRow(Graphics g, int i, int x, int y)
	{
		int cx = x + this.width / 2;
		int k = this.kinds[i];
		// A bar row takes its font state and value from the slider row above.
		int owner = k == BAR ? i - 1 : i;
		TextFont font = this.disabled[owner] ? fontSmall : owner == this.selected ? fontYellow : fontBig;

		// A sprite icon wins over an image icon.
		if(this.sprites[i] != null)
			drawAt(g, this.sprites[i], x + this.margin, y + (this.lineH - this.sprites[i].getHeight()) / 2);
		else if(this.images[i] != null)
			g.drawImage(this.images[i], x + this.margin, y + this.lineH / 2, Graphics.LEFT | Graphics.VCENTER);

		if(k == ITEM || k == SLIDER)
			font.drawString(g, this.texts[i], cx, y + 2, Graphics.TOP | Graphics.HCENTER);
		else if(k == CHOICE)
		{
			font.drawString(g, this.texts[i], cx, y + 2, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "< " + this.choices[i][this.values[i]] + " >", cx, y + this.lineH + 2,
				Graphics.TOP | Graphics.HCENTER);
		}
		else if(k == TEXT)
		{
			int lx = this.style == 1 ? cx : x + this.margin;
			int anchor = this.style == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
			for(int j = 0; j < this.lines[i].length; j++)
				fontBig.drawString(g, this.lines[i][j], lx, y + 2 + j * (fontBig.getHeight() + 1), anchor);
		}
		else if(k == BAR)
		{
			int bw = (this.width - 2 * this.margin) * 2 / 3;
			int bx = cx - bw / 2;
			int max = Math.max(1, this.maxes[owner]);
			g.setColor(owner == this.selected ? 0xff9900 : 0x996633);
			// Filled in proportion: a 100 px bar at 3 of 10 fills 30 px; max is at least 1 so a
			// zero maximum cannot divide by zero.
			g.fillRect(bx, y + 2, bw * this.values[owner] / max, BAR_HEIGHT);
			g.setColor(0x000000);
			g.drawRect(bx, y + 2, bw - 1, BAR_HEIGHT - 1);
			fontSmall.drawString(g, String.valueOf(this.values[owner]), bx + bw + 4, y + 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws a sprite with its frame's top-left at (x, y). */
	private static void drawAt(Graphics g, Sprite s, int x, int y)
	{
		// Adding the sprite's anchor offsets puts the frame's top-left at (x, y).
		s.draw(g, x + s.getAnchorX(), y + s.getAnchorY());
	}

	/** A filled box with the frame pieces round its edge. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(FILL);
		g.fillRect(x, y, w, h);

		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		// Edges are tiled and cut off by the clip; the step is at least 1 so a zero-size piece
		// cannot stall the loop. The corners come last so they cover the edge ends.
		for(int xx = x; xx < x + w; xx += Math.max(1, icons[4].getWidth()))
		{
			drawAt(g, icons[4], xx, y);
			drawAt(g, icons[5], xx, y + h - icons[5].getHeight());
		}
		for(int yy = y; yy < y + h; yy += Math.max(1, icons[6].getHeight()))
		{
			drawAt(g, icons[6], x, yy);
			drawAt(g, icons[7], x + w - icons[7].getWidth(), yy);
		}
		drawAt(g, icons[0], x, y);
		drawAt(g, icons[1], x + w - icons[1].getWidth(), y);
		drawAt(g, icons[2], x, y + h - icons[2].getHeight());
		drawAt(g, icons[3], x + w - icons[3].getWidth(), y + h - icons[3].getHeight());
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** A vertical blend from top to bottom colour in bands step px high. */
	public static void drawGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int step)
	{
		for(int yy = 0; yy < h; yy += step)
		{
			int c = 0;
			// Each of the three 8-bit channels is blended apart, by yy over h - 1: from 0x00 to
			// 0xff over h = 11, yy = 5 gives 255 * 5 / 10 = 127.
			for(int shift = 0; shift <= 16; shift += 8)
			{
				int a = (top >> shift) & 0xff, b = (bottom >> shift) & 0xff;
				c |= (a + (b - a) * yy / Math.max(1, h - 1)) << shift;
			}
			g.setColor(c);
			// The last band is cut to the height left.
			g.fillRect(x, y + yy, w, Math.min(step, h - yy));
		}
	}

	// ---------------------------------------------------------------- text

	/** Breaks text into lines no wider than width, at spaces and at "\n" (backslash, n). */
	public static String[] wrapText(String text, TextFont font, int width)
	{
		Vector out = new Vector();
		int start = 0;
		while(true)
		{
			// Splits at whichever comes first, the two-character backslash-n or a real newline,
			// with skip set to its length.
			int end = text.indexOf("\\n", start);
			int nl = text.indexOf('\n', start);
			int skip = 2;
			if(nl >= 0 && (end < 0 || nl < end))
			{
				end = nl;
				skip = 1;
			}
			// Each piece is wrapped on its own; an empty piece gives one empty line.
			wrapParagraph(end < 0 ? text.substring(start) : text.substring(start, end), font, width, out);
			if(end < 0)
				break;
			start = end + skip;
		}

		String[] lines = new String[out.size()];
		out.copyInto(lines);
		return lines;
	}

	private static void wrapParagraph(String p, TextFont font, int width, Vector out)
	{
		String line = "";
		int i = 0;
		// Going up to p.length() takes the word after the last space; runs of spaces give empty
		// words, which are skipped.
		while(i <= p.length())
		{
			int j = p.indexOf(' ', i);
			if(j < 0)
				j = p.length();
			String word = p.substring(i, j);
			i = j + 1;
			if(word.length() == 0)
				continue;

			String joined = line.length() == 0 ? word : line + " " + word;
			if(font.stringWidth(joined) <= width)
			{
				line = joined;
				continue;
			}
			// The word does not fit: the current line is finished and the word starts a new one.
			if(line.length() > 0)
				out.addElement(line);

			// a word wider than the line is broken between characters
			while(word.length() > 1 && font.stringWidth(word) > width)
			{
				// Takes the longest prefix that fits, at least one character, and goes on with the
				// rest; the last piece becomes the new current line.
				int n = word.length() - 1;
				while(n > 1 && font.stringWidth(word.substring(0, n)) > width)
					n--;
				out.addElement(word.substring(0, n));
				word = word.substring(n);
			}
			line = word;
		}
		// The last line is always added, even when empty.
		out.addElement(line);
	}
}
