/*
 * Runs a menu-driven game shell as a state machine over the integer `state`, where `changeState`
 * only records the target and `update` enters it on its next call through `enterState`. `update`
 * feeds clamped tick counts to whichever menu, panel or game screen is active and routes each
 * returned result array to a matching `handle*Event` method. `handleKey` routes input along the
 * same state split, and `paintScreen` draws by the same split. Start-up is spread over frames: six
 * load steps in `runLoadStep`, then one main screen built per frame in the intro state. Progress
 * and options are kept in two record stores written and read field by field with data streams, so
 * each save and load pair must use the same order. `showLoading` paints a progress overlay at
 * once; the overlay blocks input and normal drawing until the end of the next `update`.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends GameCanvas, whose static tick runs at the start of each update except while the
 * mini-game reports its state 3.
 */
public class DCWedding
extends GameCanvas
{
	/**
	 * State ids held in state and nextState. MENU_CHANGE marks a pending switch that update
	 * resolves, and MENU_RESUME is never stored, because enterState rewrites it to MENU_GAME.
	 */
	private static final int MENU_LOAD        = 0,
	                         MENU_INTRO       = 1,
	                         MENU_GAME        = 2,
	                         MENU_MAIN        = 3,
	                         MENU_HELP        = 4,
	                         MENU_ABOUT       = 5,
	                         MENU_HIGH_SCORES = 6,
	                         MENU_MORE_GAMES  = 8,
	                         MENU_SLOTS       = 9,
	                         MENU_TITLE       = 10,
	                         MENU_SOUND       = 11,
	                         MENU_PAUSE       = 12,
	                         MENU_SETTINGS    = 13,
	                         MENU_RESUME      = 15,
	                         MENU_LANGUAGE    = 16,
	                         MENU_CHANGE      = 17;

	/**
	 * Set once the pause-menu digit sequence is completed; while set, saveScores writes nothing
	 * and resetProgress leaves the list panel alone.
	 */
	public boolean cheatUnlocked = false;
	/**
	 * Position in cheatCode reached so far; reset to 0 by any non-matching press and on each entry
	 * to the pause state.
	 */
	public int cheatIndex = 0;
	public static final int[] cheatCode = new int[] { 2, 2, 8, 8, 3, 7, 9 };
	/**
	 * Guards drawTitleScreen so its music call runs only on the first frame that shows the title
	 * text.
	 */
	private boolean textShown = false;

	/**
	 * Static and -1 before the first state change; in that state update only ticks and requests a
	 * repaint.
	 */
	public static int state = -1;
	public static int nextState;
	/**
	 * Starts as -1, copied from state at construction; changeState then stores the state being
	 * left, which MENU_SLOTS and the intro-to-main switch inspect.
	 */
	private int previousState = state;
	/**
	 * Five main screens built by buildScreen(stage) and chosen by screenIndex; index 2 is the
	 * level list drawn with the level board, index 4 the two-item screen drawn with the ranking
	 * panel.
	 */
	private Menu[] screens;
	private int screenIndex = -1;

	/**
	 * Help or About menu; null outside those states, which handleKey and paintScreen check for.
	 */
	private Menu menu;
	/**
	 * Four pause pages from buildPauseMenus; page 0 holds the options, pages 1 to 3 are
	 * single-item dialogs.
	 */
	private Menu[] pages;
	/**
	 * Settings menus: index 0 holds the options list, index 1 the reset confirmation.
	 */
	private Menu[] subMenus;
	private int subIndex = 0;

	/**
	 * When true, buildSettingsMenus rebuilds its menus; set whenever volume or controls change
	 * elsewhere, so the settings menus show current values. Leaving the game also saves options
	 * when it is set.
	 */
	public boolean subMenusDirty = true;
	/**
	 * Same rule for buildPauseMenus, set by settings changes so the pause menus pick up new
	 * values.
	 */
	public boolean pagesDirty = true;

	private Menu listMenu;
	/**
	 * Second column of each slot entry, shown as the left soft-key text while a slot must be
	 * chosen.
	 */
	private String[] labels;

	/** Menu index of the options menu. */
	private int menuIndex = 0;

	/**
	 * Level chosen on screen 2, or -1 before any choice; prepareGame stops before board layout
	 * while it is negative.
	 */
	private int selectedIndex = -1;

	/**
	 * Item picked on screen 4 when the game starts; it is the column read from
	 * scores[selectedIndex] for the level.
	 */
	public int selection;

	/**
	 * Five levels by three columns; column 2 is recomputed as the sum of columns 0 and 1, and a
	 * sum of 4 or more unlocks the next level. Example: scores[1] = {2, 3, x} gives sum 5, so
	 * maxLevel becomes at least 2.
	 */
	public int[][] scores = new int[5][3];

	/** The user's progress through the game. */
	public int maxLevel = 0, unlocked = 0;

	/**
	 * Seven entries written after unlocked in the score record; the ranking panel shows the entry
	 * for the selected level.
	 */
	public int[] bestTimes = new int[7];

	/**
	 * Step counter shared by the load sequence (0 to 6) and the intro sequence (0 to 5);
	 * enterState resets it to 0 on every state change.
	 */
	private int loadStep = -1;
	private int screenHeight, screenWidth;

	/**
	 * Created on first game entry, and recreated only if its initialized flag is false.
	 */
	private GameScreen miniGame;

	/**
	 * Set at the end of each update; paintScreen draws only when it is set and then clears it, so
	 * at most one frame is drawn per update.
	 */
	public boolean repaintNeeded = false;

	/**
	 * hasSaveSlots is true when the platform lists more than one slot entry. loadError means a
	 * slot must still be picked, which sends start-up to the locked slot list.
	 */
	private boolean hasSaveSlots = false,
	                loadError    = false;
	/**
	 * -1 means no slot chosen; written first in the options record.
	 */
	private int saveSlot         = -1;
	/**
	 * Follows the volume passed to setVolume being above zero; updateMusic stops music whenever it
	 * is false.
	 */
	public boolean soundOn       = false;
	private int volume           = 3;
	public boolean optionFlag    = false;
	public int controls          = 1;

	private Slots slots;
	private boolean hasSlotsData = false;
	public ListMenu listPanel;
	private boolean listReady = false;
	private boolean hasDialog = false;

	/**
	 * Title-screen clock in ticks. Below 4000 the title image shows, from 4000 the text shows, and
	 * above 8000 the intro starts; enterState also plays music only after it passes 4000.
	 */
	private int waitTimer = 0;

	private String[] messageLines;

	public static TextFont fontBig, fontYellow, fontSmall;
	private Image[] images;
	private Sprite gauge;
	/**
	 * tickCount gathers ticks until there are at least 5; secondsTicks counts the updates that ran
	 * and is halved with frameTicks at 40.
	 */
	public int tickCount = 0, frameTicks = 0, secondsTicks = 0;
	/**
	 * -1 when no track is playing; updateMusic restarts playback only when the wanted id differs.
	 */
	public int currentMusic = -1;

	public int extraOption = 0;
	/**
	 * String id used for screen 4's second entry and for the ranking header, chosen from the table
	 * in handleMenuEvent.
	 */
	public int levelIndexBase;
	private int pageIndex = 0;

	private String[] soundLines;
	private String statusText;

	/**
	 * drawingOverlay is set by showLoading and makes handleKey ignore input and paintScreen draw
	 * only the overlay. busy is set on entering screen 4 and cleared after a main-menu update that
	 * leaves screenIndex unchanged.
	 */
	public static boolean drawingOverlay = false,
	                      busy           = false;
	public static int     overlayValue   = 0;

	/**
	 * Level-board sprites and labels, loaded by initGameLabels and dropped by clearGameLabels.
	 */
	private Sprite boardStrip, cursorSprite, rowSprite;
	/**
	 * rowHeight counts board rows, rowStep counts cursor frames per row, and firstVisible and
	 * lastVisible bound the cursor animation for the current row.
	 */
	private int rowHeight, rowStep, lastRow, currentRow, firstVisible, lastVisible;
	private String headerText, rowTitle;
	private String[] rowNames;
	private String footerText;
	private Sprite tileLeft, tileMid, arrowSprite;
	/**
	 * Percent positions across boardWidth where tileLeft is drawn; layoutGame converts them to
	 * pixels. Example: boardX 10 and boardWidth 220 give 10 + 220*14/100 = 40.
	 */
	private static final int[] leftSlotPct =
	{
		14, 86
	};
	private static final int[] rightSlotPct =
	{
		14, 86, 35, 65
	};
	/**
	 * Pixel layout of the two-panel screen, filled in by layoutGame.
	 */
	private int boardX, boardTop, boardWidth, footerY, footerWidth;
	private int[] leftSlotX, rightSlotX;
	private int slotRowY;
	private int leftPanelX, rightPanelX, tabY, panelWidth;
	private int leftArrowX, rightArrowX, arrowY, labelOffset, labelX, labelY;
	/**
	 * scrollTicks drives the highlight colour cycle. scrollPhase runs from 0 to 18000, and
	 * updateSwing turns it into scrollOffset between -4500 and 4500.
	 */
	public int scrollTicks;
	private int scrollPhase, scrollOffset;
	private String headerLine;
	private Sprite[] listSprites;
	private String[] rankLabels;
	private String[] rowLabels;
	private int[] rowOrder;
	private int[] rowValues;
	/**
	 * Size of the ranking panel passed to initBoard.
	 */
	public int panelWidthPx, panelHeightPx;
	/**
	 * listScroll is the list offset in pixels, at most listScrollMax; rowHeightPx is the height of
	 * one ranking row.
	 */
	private int listScroll, listScrollMax, rowHeightPx;
	/**
	 * Scroll velocity and position in 8-bit fixed point (scrollFraction >> 8 == listScroll), plus
	 * the offset auto-scroll aims for.
	 */
	private int scrollVelocity, scrollFraction, scrollTarget;
	private boolean scrollable, scrollUp, scrollDown;
	/**
	 * currentSelection is the screen-4 item the rows were built for. scrollMode is 0 for the
	 * initial hold, 1 for auto-scroll and 2 for manual; scrollTime is the time spent on the rows.
	 */
	private int currentSelection, scrollMode, scrollTime;

	public final Menu createMenu() { return new Menu(); }

	/**
	 * Routes one key event to the active screen; type 0 is a press, 1 a release and 3 a command,
	 * as the checks below use them.
	 */
	public final void handleKey(int key, int type)
	{
		// Input is dropped while a loading overlay is up or while screen 4 is still settling.
		if(drawingOverlay || busy)
			return;

		// Command events carry a command id, not a key, so their keyCode is zeroed and none of the
		// digit remaps below fire.
		int keyCode = type == 3 ? 0 : Platform.getNumKey(key);

		if(state == MENU_MAIN) // main menu
		{
			// On the level list the '8' and '2' codes are swapped before the key reaches the menu.
			if(screenIndex == 2)
			{
				if(keyCode == 56)
					key = 50;
				else if(keyCode == 50)
					key = 56;
			}
			else if(screenIndex == 4)
			{
				// On the ranking screen the vertical digits scroll the panel through handleNavKey
				// rather than move the menu, and the horizontal digits are turned into the menu's
				// up and down.
				handleNavKey(type, keyCode);

				if(keyCode == 56 || keyCode == 50)
					key = 48; // 0, ie do nothing

				else if(keyCode == 52)
					key = 50; // 2, scroll upward

				else if(keyCode == 54)
					key = 56; // 8, scroll downward
			}

			screens[screenIndex].keyEvent(key, type);
			return;
		}

		if(state == MENU_HELP || state == MENU_ABOUT)
		{
			if(menu != null)
				menu.keyEvent(key, type);

			return;
		}

		if(state == MENU_GAME)
		{
			miniGame.handleKey(key, type);
			return;
		}

		if(state == MENU_SETTINGS)
		{
			if(subMenus != null)
				subMenus[subIndex].keyEvent(key, type);

			return;
		}

		// Only presses move through the cheat sequence; a matching digit advances cheatIndex and
		// any other pressed key restarts it.
		if(state == MENU_PAUSE)
		{
			int digit = Platform.getDigit(key);
			if(digit == cheatCode[cheatIndex] && type == 0)
			{
				cheatIndex++;
				if(cheatIndex == cheatCode.length)
				{
					cheatUnlocked = true;
					cheatIndex = 0;
					pageIndex = 2;
					pages[pageIndex].activate();
				}
			}
			else if(type == 0)
				cheatIndex = 0;

			// After an unlock pageIndex is already 2, so the completing key also reaches the new
			// page.
			pages[pageIndex].keyEvent(key, type);
			return;
		}

		if(state == MENU_LANGUAGE)
		{
			listMenu.keyEvent(key, type);

			// In the locked slot list the left soft key shows the label of the highlighted entry.
			if(loadError)
				Platform.setSoftKeyText(0, labels[listMenu.selected]);

			return;
		}

		if(state == MENU_SLOTS)
		{
			slots.keyEvent(key, type);
			return;
		}

		if(state == MENU_SOUND)
		{
			// Command 2 or a pressed '5' turns sound on and command 7 turns it off, both then
			// moving to the title. setVolume with possiblyDelay keeps a saved non-zero volume: a
			// current 2 stays 2 when 3 is asked.
			if((type == 3 && key == 2) || (type == 0 && keyCode == 53))
			{
				setVolume(3, true, false);
				changeState(MENU_TITLE);
				return;
			}
			else if(type == 3 && key == 7)
			{
				setVolume(0, true, false);
				changeState(MENU_TITLE);
				return;
			}
		}
		else if(state == MENU_TITLE)
		{
			// A first press skips to the text phase at 4000, a second sets 7999, so the next
			// update (at least 5 ticks) passes 8000 and starts the intro.
			if(type != 0)
				return;

			if(waitTimer < 4000)
				waitTimer = 4000;
			else
				waitTimer = 7999;

			return;
		}
		else if(state == MENU_HIGH_SCORES)
		{
			listPanel.keyEvent(key, type);
			return;
		}
		else if(hasDialog && state == MENU_MORE_GAMES)
		{
			DialogBox.keyEvent(key, type);
			return;
		}
	}

	/**
	 * Handles platform commands. Code 2 restarts loading from step 0 at once, codes 0 and 1 pause
	 * a running game and release held keys, and code 5 opens the slots screen.
	 */
	public final void handleCommand(int code)
	{
		if(code == 2)
		{
			changeState(MENU_LOAD);
			// Calling enterState right away sets state to MENU_LOAD now, not on the next update.
			enterState(MENU_LOAD);
		}

		if(code == 0 || code == 1)
		{
			// This leaves state at MENU_CHANGE, so none of the checks below match during a game.
			if(state == MENU_GAME)
				changeState(MENU_PAUSE);

			// Code 0 only forgets the playing track id, so the next updateMusic starts it again;
			// code 1 chooses the track now.
			if(code == 0)
				currentMusic = -1;
			else if(code == 1)
				updateMusic();

			if(state == MENU_HELP || state == MENU_ABOUT)
				menu.releaseKeys();
			else if(state == MENU_MAIN)
				screens[screenIndex].releaseKeys();
			else if(state == MENU_HIGH_SCORES)
			{
				// 8, 2
				listPanel.keyEvent(56, 1);
				// Sends releases for '8' and '2' so a scroll held when the command came does not
				// stay active.
				listPanel.keyEvent(50, 1);
			}
			else if(hasDialog && state == MENU_MORE_GAMES)
			{
				// 8, 2
				DialogBox.keyEvent(56, 1);
				DialogBox.keyEvent(50, 1);
			}
		}

		if(code == 5)
			changeState(MENU_SLOTS);
	}

	public final String[][] getMenuItems() { return new String[][]{{ Platform.getString(4) }}; }

	public final String intToString(int i) { return(i + ""); }

	/**
	 * Advances one frame. A pending state change is entered first; otherwise ticks are gathered,
	 * clamped and handed to the active screen, whose results are dispatched.
	 */
	public final void update(int nTicks)
	{
		if(state != MENU_GAME || miniGame.state != 3)
			GameCanvas.tick();

		// The pending switch takes the whole call, and this call's nTicks are not added to
		// tickCount.
		if(state == MENU_CHANGE)
		{
			enterState(nextState);
			repaintNeeded = true;
			drawingOverlay = false;
			return;
		}

		tickCount += nTicks;

		// Fewer than 5 gathered ticks skip the frame; they stay in tickCount for the next call.
		if(tickCount < 5)
			return;

		secondsTicks++;

		// Halving both keeps their ratio while secondsTicks stays below 40.
		if(secondsTicks == 40)
		{
			secondsTicks /= 2;
			frameTicks /= 2;
		}

		// Caps a stall: 350 gathered ticks advance the screens by only 100.
		int ticks = Math.min(100, tickCount);
		tickCount = 0;

		int[] result;

		if(state == -1)
		{
		}
		else if(state == MENU_GAME)
		{
			// In mini-game state 3 a step over 50 is split: 50 first, then the rest (at least 5)
			// only if the game is still in state 3. Example: 52 ticks gives update(50), then
			// update(5).
			if(miniGame.state == 3 && ticks > 50)
			{
				miniGame.update(50);

				if(miniGame.state == 3)
					miniGame.update(Math.max(ticks - 50, 5));
			}
			else
				miniGame.update(ticks);

			if(miniGame.quitRequested) // request pause
			{
				miniGame.quitRequested = false;
				changeState(MENU_PAUSE);
			}
			else if(miniGame.state == 6) // back to main menu
			{
				// Back from the game: screen 2 is rebuilt so new unlocks show, changed options are
				// saved, and the main menu is entered directly so it is live this frame.
				showLoading(10);
				buildScreen(2);
				if(subMenusDirty)
					saveOptions();

				showLoading(50);
				showLoading(60);

				screenIndex = 0;
				changeState(MENU_MAIN);
				enterState(MENU_MAIN);
				showLoading(100);

				if(state == MENU_MAIN)
					screens[screenIndex].activate();
			}
		}
		else if(state == MENU_PAUSE)
		{
			// check for selection made
			if((result = pages[pageIndex].update(ticks)) != null)
				handlePauseEvent(result);
		}
		else if(state == MENU_SETTINGS)
		{
			// check for selection made
			if((result = subMenus[subIndex].update(ticks)) != null)
				handleSettingsEvent(result);
		}
		else if(state == MENU_LOAD)
		{
			runLoadStep();
		}
		else if(state == MENU_INTRO)
		{
			// Builds one main screen per update for stages 0 to 4, while paintScreen shows
			// loadStep*100/5 percent; at step 5 it requests the main menu.
			if(loadStep < 5)
			{
				buildScreen(loadStep);
				loadStep++;
			}
			else if(loadStep == 5)
			{
				changeState(MENU_MAIN);
			}
		}
		else if(state == MENU_MAIN)
		{
			// busy is cleared only after an update in which the screen did not change, so keys
			// wait one quiet frame after entering screen 4.
			int prevIndex = screenIndex;

			// check for selection made
			if((result = screens[screenIndex].update(ticks)) != null)
				handleMenuEvent(result);

			// The level board animates its cursor and the ranking screen runs its panel scroll and
			// highlight cycle.
			if(screenIndex == 2)
				updateScore(ticks);

			if(screenIndex == 4)
			{
				advanceTimer(ticks);
				updateScrollPhysics(ticks);
			}

			if(prevIndex == screenIndex)
				busy = false;
		}
		else if(state == MENU_HELP)
		{
			// check for selection made
			if((result = menu.update(ticks)) != null)
				handleHelpEvent(result);
		}
		else if(state == MENU_ABOUT)
		{
			// check for selection made
			if((result = menu.update(ticks)) != null && result[0] == 0 && result[1] == 5)
			{
				// The About menu is dropped on leaving, and enterState builds a new one on the
				// next visit.
				menu = null;
				changeState(MENU_MAIN);
			}
		}
		else if(state == MENU_LANGUAGE)
		{
			// check for selection made
			if((result = listMenu.update(ticks)) != null)
				handleLanguageEvent(result);
		}
		else if(state == MENU_SLOTS)
		{
			// A finished slots screen returns to the sound prompt during start-up (from load or
			// slot choice), otherwise to the main menu.
			if(slots.update(ticks) != 0)
			{
				if(previousState == MENU_LOAD || previousState == MENU_LANGUAGE)
					changeState(MENU_SOUND);
				else
					changeState(MENU_MAIN);
			}
		}
		else if(state == MENU_TITLE)
		{
			waitTimer += ticks;
			if(waitTimer > 8000)
			{
				Platform.clearSoftKeys();
				changeState(MENU_INTRO);
			}
		}
		else if(state == MENU_HIGH_SCORES)
		{
			if(listPanel.update(ticks) == 1)
				changeState(MENU_MAIN);
		}
		else if(hasDialog && state == MENU_MORE_GAMES && DialogBox.update(ticks) != 0)
		{
			changeState(MENU_MAIN);
		}

		repaintNeeded = true;
		drawingOverlay = false;
	}

	/**
	 * Runs one start-up step per update for steps 0 to 5, then at step 6 picks the first
	 * interactive state. loadStep is advanced after each step, so paintScreen shows loadStep*100/6
	 * percent.
	 */
	public final void runLoadStep()
	{
		if(loadStep >= 0 && loadStep < 6)
		{
			if(loadStep == 0)
			{
				screenWidth = Platform.getWidth();
				screenHeight = Platform.getHeight() + 0;

				hasSaveSlots = Platform.getSlotEntries().length > 1;
				// With no options record, a slot is picked: the platform default when option 7
				// exists, else the user must choose (loadError); a single slot uses 0. The options
				// are then written so the record exists.
				if(!loadOptions())
				{
					if(saveSlot == -1)
					{
						if(hasSaveSlots)
						{
							if(Platform.getOption(7) != null)
								saveSlot = Platform.getDefaultSlot();
							else
								loadError = true;
						}
						else
							saveSlot = 0;
					}

					saveOptions();
				}

				// Fonts need screenWidth and the options from this step, and later steps wrap text
				// with them.
				createFonts();
			}
			else if(loadStep == 1)
			{
				// hasSlotsData decides later whether scores are saved and whether the slots screen
				// opens at start-up.
				slots = Platform.getSlots();
				hasSlotsData = slots.getData() != null;

				// cache all images here for load speed
				try { Sprite.preloadAll(); }
				catch(IOException ioe) { }

				short[][] shapes = Sprite.loadFrameSet(new int[]
				{
				    0x4002a, 0x40028
				});
				short[][] shapes2 = Sprite.loadFrameSet(new int[]
				{
				    0x40026, 0x40024
				});

				Menu.setScrollArrows(new Sprite(shapes, true), new Sprite(shapes2, true));

				gauge = new Sprite(Sprite.loadFrames(0x2000c), true);
			}
			else if(loadStep == 2)
			{
				listPanel = Platform.getListMenu();
				listReady = false;
				if(Platform.getOption(5) != null)
					hasDialog = true;
			}
			else if(loadStep == 3)
			{
				// Entries with index below 2 load through Sprite and the rest through Platform; -1
				// entries are skipped, so images[2] stays null, which drawProgress checks.
				// images[0] is the sound-screen logo and images[1] the title image.
				images = new Image[3];
				int[] res =
				{
				    0x4001e, 0x20008, -1
				};
				for(int i = 0; i < res.length; i++)
				{
					if(res[i] != -1 && i < 2)
						images[i] = Sprite.loadImage(res[i], 0, 1);
					else if(res[i] != -1)
						images[i] = Platform.loadImage(res[i]);
				}

				Sprite[] sprites =
				{
				    new Sprite(Sprite.loadFrames(0x40043), false),
				    new Sprite(Sprite.loadFrames(0x40041), false),
				    new Sprite(Sprite.loadFrames(0x40046), false),
				    new Sprite(Sprite.loadFrames(0x40048), false),
				    new Sprite(Sprite.loadFrames(0x40049), false),
				    new Sprite(Sprite.loadFrames(0x4004b), false),
				    new Sprite(Sprite.loadFrames(0x40044), false),
				    new Sprite(Sprite.loadFrames(0x4003f), false)
				};

				Menu.setIcons(sprites);
			}
			else if(loadStep == 4)
			{
				// resetProgress sets controls to 1, so the value loaded in step 0 is put back.
				// Example: saved controls 0 and no score record gives 1 after the reset, then 0
				// again.
				int loadedControls = controls; // an option, loaded in step 0
				if(!loadScores())
					resetProgress();
				controls = loadedControls;
			}
			else if(loadStep == 5)
			{
				// completed load
				initGameLabels();
				// selectedIndex is still -1 here, so prepareGame only loads its tiles and footer
				// text.
				prepareGame();
			}

			loadStep++;
			return;
		}

		// The slot list comes first when a slot is missing; it registers the commands itself once
		// a slot is picked.
		if(loadStep >= 6)
		{
			if(loadError)
			{
				changeState(MENU_LANGUAGE);
				return;
			}

			registerCommands();

			if(hasSlotsData && slots.request(2))
			{
				changeState(MENU_SLOTS);
				return;
			}

			changeState(MENU_SOUND);
		}
	}

	/**
	 * Applies a main-screen result. result[0] == 1 means an item was chosen with result[1] as its
	 * code; otherwise result[1] is a soft-key code. The newly shown screen is activated at the
	 * end.
	 */
	public final void handleMenuEvent(int[] result)
	{
		int prevIndex = screenIndex;

		if(result[0] == 1)
		{
			// Code 101 comes from both screen-4 items; the level comes from screen 2 and the mode
			// column from screen 4.
			if(result[1] == 101)
			{
				selectedIndex = screens[2].selected;
				selection = screens[4].selected;
				changeState(MENU_GAME);
			}
			else if(result[1] == 1 && unlocked == 1) // new game option selected
			{
				Platform.clearSoftKeys();
				Platform.addCommand(0, 1);
				Platform.addCommand(13, 3);

				this.screenIndex = 2;
				screens[2].setSelected(maxLevel);
			}
			else if(result[1] == 104)
			{
				changeState(MENU_HELP);
			}
			else if(result[1] == 105)
			{
				changeState(MENU_ABOUT);
			}
			else if(result[1] == 110)
			{
				slots.request(4);
				changeState(MENU_SLOTS);
			}
			else if(result[1] == 111)
			{
				changeState(MENU_HIGH_SCORES);
			}
			else if(hasDialog && result[1] == 113)
			{
				changeState(MENU_MORE_GAMES);
			}
			else if(result[1] == 114)
			{
				changeState(MENU_SETTINGS);
			}
			else if(result[1] == 4)
			{
				// A level was picked: the table maps levels 0 to 4 to the string id used on screen
				// 4, and prepareGame lays out the ranking panel before the screen shows. busy
				// holds input until a quiet update.
				busy = true;
				selectedIndex = screens[2].selected;
				int[] bases = new int[]
				{
				  46, 45, 47, 48, 49
				};
				levelIndexBase = bases[selectedIndex];
				prepareGame();

				this.screenIndex = result[1];
				screens[screenIndex].setSelected(0);
			}
			else
			{
				// Other item codes name the next screen, e.g. code 1 before unlocking opens screen
				// 1 and screen 1's item code 2 opens the level list.
				this.screenIndex = result[1];
			}
		}
		else if(result[1] == 1)
		{
			// Soft key 1 on screen 1 marks it seen, saves that flag and goes to the level list.
			if(prevIndex == 1)
			{
				Platform.clearSoftKeys();
				Platform.addCommand(0, 1);
				Platform.addCommand(13, 3);

				unlocked = 1;
				subMenusDirty = true;
				saveScores();
				this.screenIndex = 2;
			}
		}
		else if(result[1] == 5)
		{
			// Soft key 5 returns to the screen's parent.
			this.screenIndex = screens[prevIndex].parentIndex;
		}
		else if(result[1] == 13) // go back to main menu
		{
			this.screenIndex = 0;
		}
		else if(result[1] == 6)
		{
			// Screen 3 has soft keys 2 and 7: 2 ends the app through quitRequested, and 7 returns
			// to screen 0 and restarts music.
			this.screenIndex = 3;
			stopMusic();
		}
		else if(result[1] == 2)
		{
			if(prevIndex == 3)
				quitRequested = true;
		}
		else if(result[1] == 7 && prevIndex == 3)
		{
			this.screenIndex = 0;
			updateMusic();
		}

		if(prevIndex != screenIndex)
			screens[screenIndex].activate();
	}

	/**
	 * Applies a slot-list result. Picking a slot (code 109) either finishes start-up, when
	 * loadError is set, or reloads all text for the new slot and returns to settings; soft key 5
	 * returns without change.
	 */
	public final void handleLanguageEvent(int[] result)
	{
		if(result[0] == 1)
		{
			if(result[1] == 109)
			{
				saveSlot = listMenu.selected;

				Platform.selectSlot(saveSlot);

				if(loadError)
				{
					// Finishes what runLoadStep skipped: commands, board labels, and a fresh
					// footer string for the chosen slot.
					showLoading(2 * 10);
					registerCommands();
					initGameLabels();
					footerText = null;
					showLoading(5 * 10);
					saveOptions();
					showLoading(9 * 10);

					if(hasSlotsData && slots.request(2))
						changeState(MENU_SLOTS);
					else
						changeState(MENU_SOUND);

					loadError = false;
				}
				else
				{
					stopMusic();
					registerCommands();
					// Every main screen is rebuilt so its strings come from the new slot. Progress
					// shown is i*100/6, e.g. 66 for i = 4.
					for(int i = 0; i < 5; i++)
					{
						showLoading(i * 100 / 6);
						buildScreen(i);
					}
					initGameLabels();
					// Clearing these makes prepareGame and initBoard fetch them again in the new
					// slot.
					footerText = null;
					rankLabels = null;
					pagesDirty = true;
					subMenusDirty = true;
					buildSettingsMenus();

					showLoading(100);

					changeState(MENU_SETTINGS);
					screens[0].setSelected(screens[0].findItem(-1));
					statusText = Platform.getString(23);
					updateMusic();
				}

				// Dropped so the next visit builds a fresh list.
				listMenu = null;
				return;
			}
		}
		else if(result[1] == 5)
		{
			initGameLabels(); // buildLanguageList cleared them
			changeState(MENU_SETTINGS);
			listMenu = null;
		}
	}

	/**
	 * Help has a top list (menuIndex 0) whose two items, codes 1 and 2, open one page each; pages
	 * return -1 for their item, which is ignored. Soft key 5 steps back a level or leaves help.
	 */
	public final void handleHelpEvent(int[] result)
	{
		int prevIndex = menuIndex;

		if(result[0] == 1)
		{
			if(result[1] != -1)
			{
				menuIndex = result[1];
				buildHelpMenu();
				menu.activate();
				return;
			}
		}
		else if(result[1] == 5)
		{
			if(menuIndex == 0)
			{
				menu = null;
				changeState(MENU_MAIN);
				return;
			}

			menuIndex = 0;
			buildHelpMenu();
			menu.activate();
			// Item codes 1 and 2 sit at positions 0 and 1, so returning from page 2 highlights
			// item 1.
			menu.setSelected(prevIndex - 1); // choose the entry that we came from
		}
	}

	/**
	 * Applies a pause-page result and then saves options, even after plain page changes.
	 */
	public final void handlePauseEvent(int[] action)
	{
		if(action[0] == 1)
		{
			// Codes 118 and 119 come from the volume slider (item 2) and the controls choice (item
			// 4) on page 0.
			if(action[1] == 106)
				changeState(MENU_RESUME); // resume
			else if(action[1] == 107)
			{
				pageIndex = 3;
				pages[pageIndex].activate();
			}
			else if(action[1] == 118) // volume option changed
			{
				setVolume(pages[0].getValue(2), false, true);
				subMenusDirty = true;
			}
			else if(action[1] == 119) // controls option changed
			{
				controls = pages[0].getValue(4);
				subMenusDirty = true;
			}
		}
		else if(action[1] == 13)
		{
			// Soft key 13 on page 0 opens page 1, which asks about leaving to the main menu.
			pageIndex = 1;
			pages[pageIndex].activate();
		}
		else if(action[1] == 1 && pageIndex == 2)
		{
			// Soft key 1 closes page 2, the page shown after the cheat sequence.
			pageIndex = 0;
			pages[pageIndex].activate();
		}
		else if(pageIndex == 1)
		{
			if(action[1] == 2)
			{
				// Leaving mid-game rebuilds the level list so unlocks from this session show.
				buildScreen(2);

				if(subMenusDirty)
					saveOptions();

				screenIndex = 0;
				changeState(MENU_MAIN);
			}
			else if(action[1] == 7)
			{
				pageIndex = 0;
				pages[pageIndex].activate();
			}
		}
		else if(pageIndex == 3)
		{
			if(action[1] == 2)
			{
				// Page 3's yes calls resumeGame, then resumes.
				miniGame.resumeGame();
				changeState(MENU_RESUME);
			}
			else if(action[1] == 7)
			{
				pageIndex = 0;
				pages[pageIndex].activate();
			}
		}

		saveOptions();
	}

	/**
	 * Applies a settings result; item codes open the reset dialog or the slot list, or change
	 * volume or controls and mark the pause pages for a rebuild. Soft keys save and leave, confirm
	 * a reset or cancel it.
	 */
	public final void handleSettingsEvent(int[] action)
	{
		if(action[0] == 1)
		{
			if(action[1] == 115)
			{
				subIndex = 1;
				subMenus[subIndex].activate();
				return;
			}

			if(action[1] == 116)
			{
				changeState(MENU_LANGUAGE);
				return;
			}

			if(action[1] == 118)
			{
				setVolume(subMenus[0].getValue(0), false, true);
				// Plays a sample so the new volume can be heard.
				Platform.playSound(131074, 1);
				pagesDirty = true;
				return;
			}

			if(action[1] == 119)
			{
				controls = subMenus[0].getValue(4);
				pagesDirty = true;
				return;
			}
		}
		else
		{
			if(action[1] == 5)
			{
				showLoading(5 * 10);
				saveOptions();
				showLoading(10 * 10);
				changeState(MENU_MAIN);
			}

			// reset progress
			if(action[1] == 2 && subIndex == 1)
			{
				// resetProgress rebuilds menus and saves; the user then lands back on the options
				// list.
				stopMusic();
				showLoading(10);
				resetProgress();
				showLoading(5 * 10);
				buildScreen(2);
				subIndex = 0;
				showLoading(9 * 10);
				subMenus[subIndex].activate();
				updateMusic();
			}

			if(action[1] == 7 && subIndex == 1)
			{
				subIndex = 0;
				subMenus[subIndex].activate();
			}
		}
	}

	/**
	 * Chooses a track for the current state and screen: the menu track for title, help, about,
	 * high scores and most main screens, the game track while the mini-game is playing, and
	 * silence elsewhere.
	 */
	public final void updateMusic()
	{
		if(!soundOn)
		{
			stopMusic();
			return;
		}

		int music = -1;

		switch(state)
		{
		case -1:
		case MENU_LOAD:
		case MENU_INTRO:
		case 7:
		case MENU_SLOTS:
		case MENU_SOUND:
		case MENU_PAUSE:
		case MENU_SETTINGS:
		case MENU_RESUME:
		case MENU_LANGUAGE:
		case MENU_CHANGE:
			music = -1;
			break;
		case MENU_GAME:
			if(miniGame.isPlaying())
			{
				music = 131073;
				break;
			}
			music = -1;
			break;
		// Screen 3 is silent; any other main screen falls through to the menu track.
		case MENU_MAIN:
			if(screenIndex == 3)
			{
				music = -1;
				break;
			}
			// falls through
		case MENU_HELP:
		case MENU_ABOUT:
			music = 131072;
			break;
		case MENU_HIGH_SCORES:
			music = 131072;
			break;
		case MENU_MORE_GAMES:
			music = -1;
			break;
		case MENU_TITLE:
			music = 131072;
			break;
		default:
			break;
		}

		if(music == -1)
		{
			stopMusic();
			return;
		}

		// The same track is not restarted; after stopMusic or command 0 clears currentMusic, it
		// starts again.
		if(music != currentMusic)
		{
			Platform.playMusic(music, -1);
			currentMusic = music;
		}
	}

	public final void stopMusic()
	{
		Platform.stopMusic();
		currentMusic = -1;
	}

	/**
	 * Builds main screen stage 0 to 4 from four tables indexed by stage: init arguments (column 1
	 * is the item count), title string id, item values, and two soft keys.
	 */
	public final void buildScreen(int stage)
	{
		if(screens == null)
			screens = new Menu[5];

		// recalculate condition
		if(stage == 2)
		{
			// Recomputes the sums and maxLevel before the level items below read maxLevel.
			for(int i = 0; i < scores.length; i++)
			{
				scores[i][2] = scores[i][1] + scores[i][0];
				if(scores[i][2] >= 4)
					maxLevel = Math.max(i + 1, maxLevel);
			}
		}

		int[][] layouts =
		{
			{ 0, 11, 0, -1 },
			{ 1,  1, 0,  0 },
			{ 0,  5, 0,  0 },
			{ 1,  1, 1,  0 },
			{ 0,  2, 0,  2 }
		};

		int[][] titles =
		{
			{ 2, -1, 1 },
			{ 55, -1, 1 },
			{ 36, -1, 1 },
			{ -1, -1, 1 },
			{ 43, -1, 1 }
		};

		// four values per item: state, text, unused, result
		int[][] opts =
		{{
			hasSlotsData ? 0 : -99999,	106,	13,	110,
			0,	3,	9,	1,
			0,	4,	6,	111,
			0,	31,	3,	104,
			0,	7,	12,	114,
			hasDialog ? 0 : -99999,	88,	2,	113,
			-99999,	-2,	14,	112,
			0,	25,	0,	105,
			-99999,	106,	13,	110,
		}, {
			1,	56,	-1,	2,
		}, {
			maxLevel >= 0 ? 0 : -99998,	37,	9,	4,
			maxLevel >= 1 ? 0 : -99998,	38,	9,	4,
			maxLevel >= 2 ? 0 : -99998,	39,	9,	4,
			maxLevel >= 3 ? 0 : -99998,	40,	9,	4,
			maxLevel >= 4 ? 0 : -99998,	41,	9,	4,
		}, {
			1,	6,	-1,	-1,
		}, {
			0,	44,	9,	101,
			0,	levelIndexBase,	9,	101,
		}};

		// Each row holds the left and right soft-key codes.
		int[][] softs =
		{
			{ 0,	6 },
			{ 1,	102 },
			{ 0,	13 },
			{ 2,	7 },
			{ 0,	5 },
		};

		screens[stage] = new Menu();
		screens[stage].init(layouts[stage][0],
			layouts[stage][1],
			layouts[stage][2],
			layouts[stage][3]);

		if(titles[stage][0] != -1)
		{
			screens[stage].setTitle(Platform.getString(titles[stage][0]),
				null);
		}

		for(int i = 0; i < layouts[stage][1]; i++)
		{
			// Items past the table end are skipped, e.g. screen 0 asks for 11 but lists 9. A state
			// of -99999 leaves the item out; -99998 adds it disabled with string 42 as its whole
			// label, without the number prefix.
			if(opts[stage].length > i * 4 && opts[stage][4 * i + 0] != -99999)
			{
				String label = Platform.getString(opts[stage][4 * i + 1]);
				// Level entries are numbered from 1, e.g. "2) " plus the level name.
				if(stage == 2)
					label = (i + 1) + ") " + label;

				int itemState = opts[stage][4 * i + 0];
				if(itemState == -99998) // locked entry
				{
					itemState = 0;
					label = Platform.getString(42);
				}

				screens[stage].addItem(i,
					itemState,
					label,
					null,
					opts[stage][4 * i + 3]);

				if(opts[stage][4 * i + 0] == -99998)
					screens[stage].setItemState(i, 1); // disable
			}
		}

		screens[stage].setSoftKey(softs[stage][0], 0);
		screens[stage].setSoftKey(softs[stage][1], 1);

		// Dialog-style screens take four fifths of the screen, e.g. 192x256 on 240x320, and
		// paintScreen centres them.
		if(layouts[stage][0] == 1)
		{
			screens[stage].setSize(4 * screenWidth / 5,
				4 * screenHeight / 5);
			return;
		}

		screens[stage].setSize(screenWidth,
			screenHeight);
	}

	/**
	 * Rebuilds the two settings menus only when subMenusDirty is set, taking current volume and
	 * controls.
	 */
	public final void buildSettingsMenus()
	{
		if(!subMenusDirty)
			return;

		subMenus = new Menu[2];

		subMenus[0] = new Menu();
		subMenus[0].init(0, 5, 0, -1);
		subMenus[0].setTitle(Platform.getString(7), Platform.loadImage(-1));

		subMenus[0].addSlider(0, Platform.getString(9), null, volume, 5, 118);

		subMenus[0].addIconItem(2, 0, Platform.getString(10), null, 116);
		subMenus[0].addIconItem(3, 0, Platform.getString(11), null, 115);

		// The controls choice exists only once unlocked is above 0, as item 4.
		if(unlocked > 0)
		{
			subMenus[0].addChoice(4, Platform.getString(33), null, new String[] {
				Platform.getString(13),
				Platform.getString(14)
			}, null, 119);
			subMenus[0].setItemValue(4, controls);
		}

		subMenus[0].setSoftKey(0, 0);
		subMenus[0].setSoftKey(5, 1);
		subMenus[0].setSize(screenWidth, screenHeight);

		subMenus[1] = new Menu();
		subMenus[1].init(1, 1, 1, -1);
		subMenus[1].setTitle(Platform.getString(11), null);

		subMenus[1].addItem(0, 1, Platform.getString(12),
			null,
			-1);

		subMenus[1].setSoftKey(2, 0);
		subMenus[1].setSoftKey(7, 1);
		subMenus[1].setSize(4 * screenWidth / 5, 4 * screenHeight / 5);

		subMenusDirty = false;
	}

	/**
	 * Builds the help menu for menuIndex from three tables in the same layout as buildScreen:
	 * index 0 is the list, 1 and 2 the text pages.
	 */
	public final void buildHelpMenu()
	{
		showLoading(10);
		int i = menuIndex;
		int[][] layouts =
		{
			{ 0, 2, 0, -1 },
			{ 1, 1, 0, -1 },
			{ 1, 1, 0, -1 },
		};

		int[][] titles =
		{
			{ 31, -1, 1 },
			{ 33, -1, 1 },
			{ 32, -1, 1 },
		};

		int[][] opts =
		{
			{ 0,	33,	3,	1,	0,	32,	3,	2 },
			{ 1,	34,	-1,	-1 },
			{ 1,	35,	-1,	-1 },
		};

		int[][] softs =
		{
			{ 0,	5 },
			{ 101,	5 },
			{ 101,	5 },
		};

		showLoading(40);
		menu = new Menu();
		menu.init(layouts[i][0],
			layouts[i][1],
			layouts[i][2],
			layouts[i][3]);

		menu.setTitle(Platform.getString(titles[i][0]), Platform.loadImage(titles[i][1]));

		for(int j = 0; j < layouts[i][1]; j++)
		{
			String label = Platform.getString(opts[i][4 * j + 1]);
			menu.addItem(j,
				opts[i][4 * j + 0],
				label,
				null,
				opts[i][4 * j + 3]);
		}

		showLoading(80);
		menu.setSoftKey(softs[i][0], 0);
		menu.setSoftKey(softs[i][1], 1);

		menu.setSize(screenWidth,
			screenHeight);

		showLoading(100);
	}

	/**
	 * Builds the About menu with items at positions 0 and 2; the first text depends on
	 * hasSlotsData.
	 */
	public final void buildAboutMenu()
	{
		menu = new Menu();
		menu.init(1,
			4,
			0,
			-1);

		menu.setTitle(Platform.getString(25), Platform.loadImage(-1));

		String resume = hasSlotsData ? Platform.getString(29) : Platform.getString(26);
		menu.addItem(0, 1, resume, null, -1);

		menu.addItem(2, 1, Platform.getString(28), null, -1);

		menu.setSoftKey(101, 0);
		menu.setSoftKey(5, 1);

		menu.setSize(screenWidth, screenHeight);
	}

	/**
	 * Builds one list entry per slot, all with code 109; column 0 is the entry text and column 1
	 * the soft-key label.
	 */
	public final void buildLanguageList()
	{
		String[][] loadSlots = Platform.getSlotEntries();

		labels = new String[loadSlots.length];

		listMenu = new Menu();
		listMenu.init(0, loadSlots.length, 3, -1);

		for(int i = 0; i < loadSlots.length; i++)
		{
			listMenu.addItem(i, 0,
				loadSlots[i][0],
				null,
				109);

			labels[i] = loadSlots[i][1];
		}

		// At start-up registerCommands has not run, so the two soft-key commands are registered
		// here and the menu is locked.
		if(loadError)
		{
			Platform.registerCommand(0, 74, null, 0);
			Platform.registerCommand(102, -2, null, 2);
			Platform.setSoftKeyText(0, labels[0]);

			listMenu.setSoftKey(0, 0);
			listMenu.setSoftKey(102, 1);
			listMenu.locked = true;
		}
		else
		{
			listMenu.setSoftKey(0, 0);
			listMenu.setSoftKey(5, 1);

			listMenu.setTitle(Platform.getString(10),
				  Platform.loadImage(-1));
			listMenu.locked = false;
		}

		listMenu.setSize(screenWidth,
			screenHeight);

		// Drops the board sprites and labels; every exit from the slot list calls initGameLabels
		// to restore them.
		clearGameLabels(); // recover some memory
	}

	/**
	 * Builds the four pause pages when pagesDirty is set, with current volume and controls on page
	 * 0.
	 */
	public final void buildPauseMenus()
	{
		if(!pagesDirty)
			return;

		pages = new Menu[4];

		pages[0] = new Menu();
		pages[0].init(0, 5, 0, -1);
		pages[0].setTitle(Platform.getString(15), Platform.loadImage(-1));

		pages[0].addIconItem(0, 0, Platform.getString(16), null, 106);
		pages[0].addIconItem(1, 0, Platform.getString(17), null, 107);
		pages[0].addSlider(2, Platform.getString(9), null, volume, 5, 118);
		pages[0].addChoice(4, Platform.getString(33), null, new String[] {
			Platform.getString(13),
			Platform.getString(14)
		}, null, 119);
		pages[0].setItemValue(4, controls);
		pages[0].setSoftKey(0, 0);
		pages[0].setSoftKey(13, 1);

		pages[0].setSize(screenWidth,
			screenHeight);

		pages[1] = new Menu();
		pages[1].init(1, 1, 1, -1);
		pages[1].addItem(0, 1, Platform.getString(19), null, -1);
		pages[1].setSoftKey(2, 0);
		pages[1].setSoftKey(7, 1);
		pages[1].setSize(4 * screenWidth / 5, 4 * screenHeight / 5);

		pages[2] = new Menu();
		pages[2].init(1, 1, 1, -1);
		pages[2].addItem(0, 1, Platform.getString(24), null, -1);
		pages[2].setSoftKey(1, 0);
		pages[2].setSoftKey(102, 1);
		pages[2].setSize(4 * screenWidth / 5, 4 * screenHeight / 5);

		pages[3] = new Menu();
		pages[3].init(1, 1, 1, -1);
		pages[3].addItem(0, 1, Platform.getString(18), null, -1);
		pages[3].setSoftKey(2, 0);
		pages[3].setSoftKey(7, 1);
		pages[3].setSize(4 * screenWidth / 5, 4 * screenHeight / 5);

		pagesDirty = false;
	}

	/**
	 * Only records the switch; update enters it next frame. A second call first overwrites
	 * nextState and stores MENU_CHANGE as previousState.
	 */
	public final void changeState(int newState)
	{
		previousState = state;
		state = MENU_CHANGE;
		nextState = newState;
	}

	/**
	 * Sets up newState, then stores it in state. Each state builds or activates what it draws, and
	 * music is re-chosen only after the title text phase.
	 */
	private void enterState(int newState)
	{
		loadStep = 0;
		secondsTicks = 0;

		if(newState == MENU_MAIN)
		{
			// Load-time images and text are not used after the intro, so they are released.
			if(previousState == MENU_INTRO)
			{
				// remove unnecessary references
				labels = null;
				soundLines = null;
				messageLines = null;
				images = null;

				screens[0].setSelected(screens[0].findItem(-1));
			}

			if(screenIndex == -1)
				screenIndex = 0;

			screens[screenIndex].activate();
		}
		else if(newState == MENU_GAME)
		{
			stopMusic();
			showLoading(0);

			// Pause pages are built before play so pausing does not have to build them.
			buildPauseMenus();

			if(miniGame == null || !miniGame.initialized)
				miniGame = new GameScreen(this);

			miniGame.worldIndex = -1;
			// The level starts with the stored result for the chosen level and mode.
			miniGame.enterLevel(selectedIndex, scores[selectedIndex][selection]);

			showLoading(1);
		}
		else if(newState == MENU_RESUME) // resume
		{
			// Resume is stored as MENU_GAME; newState is rewritten so the assignment below keeps
			// it.
			state = MENU_GAME;
			miniGame.pauseGame();
			newState = MENU_GAME;
		}
		else if(newState == MENU_HELP)
		{
			menuIndex = 0;
			buildHelpMenu();
			menu.activate();
		}
		else if(newState == MENU_ABOUT)
		{
			buildAboutMenu();
			menu.activate();
		}
		else if(newState == MENU_PAUSE)
		{
			// Each pause starts at page 0 with the cheat sequence restarted.
			cheatIndex = 0;
			pageIndex = 0;
			pages[pageIndex].activate();
			pages[pageIndex].setSelected(0);
		}
		else if(newState == MENU_LANGUAGE)
		{
			buildLanguageList();
			listMenu.activate();
		}
		else if(newState == MENU_SOUND)
		{
			Platform.clearSoftKeys();
			Platform.addCommand(2, 0);
			Platform.addCommand(7, 0);

			// Wraps the prompt to nine tenths of the screen width.
			soundLines = Menu.wrapText(Platform.getString(5), fontBig, 9 * screenWidth / 10);
		}
		else if(newState == MENU_TITLE)
		{
			Platform.clearSoftKeys();

			messageLines = Menu.wrapText(Platform.getString(2), fontSmall, 9 * screenWidth / 10);
			statusText = Platform.getString(23);
		}
		else if(newState == MENU_HIGH_SCORES)
		{
			listPanel.open(0);
		}
		else if(newState == MENU_MORE_GAMES)
		{
			stopMusic();

			showLoading(10);
			int[] res = new int[] { 0x10002, 0x10003, 0x10004 };
			// Three images are loaded into a four-slot array for the four entries below.
			Image[] images = new Image[4];
			for(int i = 0; i < 3; i++)
			{
				images[i] = Platform.loadImage(res[i]);
			}

			showLoading(50);
			DialogBox.setup(new String[]
			{
				  Platform.getString(92),
				  Platform.getString(96),
				  Platform.getString(94),
				  Platform.getString(88)
			},
			null,
			new String[]
			{
				  Platform.getString(93),
				  Platform.getString(97),
				  Platform.getString(95),
				  Platform.getString(89)
			},
			images);

			showLoading(100);
		}
		else if(newState == MENU_SETTINGS)
		{
			stopMusic();
			buildSettingsMenus();
			subIndex = 0;
			subMenus[subIndex].setSelected(subMenus[subIndex].findItem(-1));
			subMenus[subIndex].activate();
		}

		// Before the title text appears waitTimer is at most 4000, so states entered earlier stay
		// silent.
		state = newState;
		if(waitTimer > 4000)
			updateMusic();
	}

	/**
	 * Draws the current state. The loading overlay has priority, and otherwise a frame is drawn
	 * only when update has asked for one.
	 */
	public final void paintScreen(Graphics g)
	{
		if(drawingOverlay)
		{
			drawProgress(g, overlayValue);
			return;
		}

		if(!repaintNeeded)
			return;

		repaintNeeded = false;

		if(state == MENU_LOAD)
		{
			drawProgress(g, loadStep * 100 / 6);
		}
		else if(state == MENU_INTRO)
		{
			drawProgress(g, loadStep * 100 / 5);
		}
		else if(state == MENU_MAIN)
		{
			if(screenIndex == 2)
			{
				drawScoreScreen(g);
			}
			else if(screenIndex == 4)
			{
				drawGameScreen(g);
			}
			else
			{
				drawBackground(g);
				// Minus binds tighter than shift, so this centres like the bracketed forms below,
				// e.g. (240 - 192) >> 1 = 24.
				screens[screenIndex].draw(g,
					screenWidth - screens[screenIndex].getWidth() >> 1,
					screenHeight - screens[screenIndex].getHeight() >> 1);
			}
		}
		else if(state == MENU_PAUSE)
		{
			drawBackground(g);
			pages[pageIndex].draw(g,
				(screenWidth - pages[pageIndex].getWidth()) >> 1,
				(screenHeight - pages[pageIndex].getHeight()) >> 1);
		}
		else if(state == MENU_SETTINGS)
		{
			drawBackground(g);
			subMenus[subIndex].draw(g,
				(screenWidth - subMenus[subIndex].getWidth()) >> 1,
				(screenHeight - subMenus[subIndex].getHeight()) >> 1);
		}
		else if(state == MENU_GAME)
		{
			miniGame.render(g);
		}
		else if(state == MENU_HELP || state == MENU_ABOUT)
		{
			drawBackground(g);

			if(menu != null)
				menu.draw(g, 0, 0);
		}
		else if(state == MENU_LANGUAGE)
		{
			// At start-up the settings menus do not exist yet, and a plain white fill is used.
			if(subMenus != null)
				drawBackground(g);
			else
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}

			if(listMenu != null)
				listMenu.draw(g, 0, 0);
		}
		else if(state == MENU_SLOTS)
		{
			drawBackground(g);
			slots.draw(g);
		}
		else if(state == MENU_SOUND)
		{
			drawSoundScreen(g);
		}
		else if(state == MENU_TITLE)
		{
			drawTitleScreen(g);
		}
		else if(state == MENU_HIGH_SCORES)
		{
			drawBackground(g);
			listPanel.draw(g);
		}
		else if(hasDialog && state == MENU_MORE_GAMES)
		{
			drawBackground(g);
			DialogBox.draw(g);
		}
	}

	public final void drawBackground(Graphics g)
	{
		Menu.drawGradient(g, 0, 0, screenWidth, screenHeight,
			0xfde6be, 0xf4c999, 4);
	}

	/**
	 * Centres the wrapped prompt and the logo together. Example: 3 lines of height 15 on 320 give
	 * y = 136; a 40-pixel logo moves it to 115, and text then starts at 156.
	 */
	public final void drawSoundScreen(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int vOffset = (fontBig.getHeight() + 1) * soundLines.length;
		int y = (screenHeight / 2) - vOffset / 2;

		if(images[0] != null) // logo
		{
			y = y - (1 + images[0].getHeight() / 2);
			g.drawImage(images[0], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
			y += 1 + images[0].getHeight();
		}

		for(int i = 0; i < soundLines.length; i++)
		{
			fontBig.drawString(g, soundLines[i], screenWidth / 2, y, 17);
			y += fontBig.getHeight() + 1;
		}
	}

	public final void drawTitleScreen(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);

		// First phase of the title: only the image, centred.
		if(waitTimer < 4000)
		{
			g.drawImage(images[1], screenWidth / 2, screenHeight / 2,
				Graphics.HCENTER | Graphics.VCENTER);
			return;
		}

		for(int i = 0; i < messageLines.length; i++)
		{
			// Centres the block: each line sits at height+1 spacing below the block top.
			fontSmall.drawString(g, messageLines[i], screenWidth / 2, screenHeight / 2 - messageLines.length * (fontSmall.getHeight() + 1) / 2 + i * (fontSmall.getHeight() + 1),
				Graphics.HCENTER | Graphics.TOP);
		}

		if(!textShown)
		{
			updateMusic();
			textShown = true;
		}
	}

	/**
	 * Outside load, intro and slot choice it draws the gauge sprite with a frame in proportion,
	 * min(count-1, count*percent/100): 10 frames at 45 percent give frame 4. Otherwise it draws a
	 * white screen with a bar.
	 */
	public final void drawProgress(Graphics g, int percent)
	{
		if(state != MENU_INTRO && state != MENU_LOAD && state != MENU_LANGUAGE)
		{
			g.setColor(0xffd2bf);
			g.fillRect(0, 0, screenWidth, screenHeight);

			int frame = gauge.getFrameCount();
			gauge.setFrame(Math.min(frame - 1, frame * percent / 100));
			gauge.draw(g, screenWidth >> 1, screenHeight >> 1);

			fontSmall.drawString(g, statusText,
				screenWidth >> 1, screenHeight - 1 - 0,
				33);
			return;
		}

		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if(state == MENU_INTRO && images != null && images[2] != null)
		{
			if(images[2].getHeight() > screenHeight)
				g.drawImage(images[2], screenWidth / 2, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
			else
				g.drawImage(images[2], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		// draw the percentage bar
		int width = 3 * screenWidth / 4;
		// Example: 240x320 gives a 180x10 bar at y 300, and 50 percent fills 50*178/100 = 89
		// pixels.
		int height = Math.min(10, screenHeight / 8);

		g.setColor(0x000000);
		g.fillRect((screenWidth - width) >> 1, screenHeight - 2 * height, width, height);
		g.setColor(0xffffff);

		int fillPercent = Math.min(100, percent);
		g.fillRect(((screenWidth - width) >> 1) + 1, screenHeight - 2 * height + 1, fillPercent * (width - 2) / 100, height - 2);
	}

	/**
	 * Registers every command id with its label string, and one with an icon.
	 */
	private static final void registerCommands()
	{
		Platform.registerCommand(1, 73, null, 0);

		Platform.registerCommand(0, 74, null, 0);
		Platform.registerCommand(2, 75, null, 0);

		Platform.registerCommand(5, 76, null, 2);
		Platform.registerCommand(6, 77, null, 3);

		Platform.registerCommand(7, 78, null, 2);
		Platform.registerCommand(9, 79, Sprite.loadImage(0x40022, 0, 1), 2);

		Platform.registerCommand(13, 80, null, 2);
		Platform.registerCommand(23, 81, null, 0);

		Platform.registerCommand(15, 86, null, 0);
		Platform.registerCommand(12, 84, null, 2);
		Platform.registerCommand(101, -2, null, 0);
		Platform.registerCommand(102, -2, null, 2);
	}

	/**
	 * Writes maxLevel, the 15 score cells row by row, unlocked, then 7 best times: 24 ints, 96
	 * bytes. loadScores reads the same order, so both must change together.
	 */
	public final void saveScores()
	{
		if(cheatUnlocked || hasSlotsData)
			return;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeInt(maxLevel);
			for(int i = 0; i < scores.length; i++)
				for(int j = 0; j < scores[i].length; j++)
					dos.writeInt(scores[i][j]);

			dos.writeInt(unlocked);

			for(int i = 0; i < bestTimes.length; i++)
				dos.writeInt(bestTimes[i]);

			byte[] data = baos.toByteArray();
			dos.close();
			baos.close();

			Platform.saveRecord("cartdata", data);
		}
		catch(IOException ioe) { }
	}

	/**
	 * Writes five ints (slot, volume, flag, controls, extra) in the order loadOptions reads them.
	 */
	public final void saveOptions()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeInt(saveSlot);
			dos.writeInt(volume);
			dos.writeInt(optionFlag ? 1 : 0);
			dos.writeInt(controls);
			dos.writeInt(extraOption);

			byte[] data = baos.toByteArray();
			dos.close();
			baos.close();

			Platform.saveRecord("cartopt", data);
		}
		catch(IOException ioe) { }
	}

	/**
	 * Reads the score record in saveScores order and recomputes the sums and maxLevel. A short
	 * record throws EOFException: the fields read so far keep their new values and false is
	 * returned, so load step 4 resets progress.
	 */
	public final boolean loadScores()
	{
		boolean success = false;

		try
		{
			byte[] data;
			if((data = Platform.loadRecord("cartdata")) != null)
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				maxLevel = dis.readInt();

				for(int i = 0; i < scores.length; i++)
				{
					for(int j = 0; j < scores[i].length; j++)
						scores[i][j] = dis.readInt();

					scores[i][2] = scores[i][1] + scores[i][0];
					if(scores[i][2] >= 4)
						maxLevel = Math.max(i + 1, maxLevel);
				}

				unlocked = dis.readInt();

				for(int i = 0; i < bestTimes.length; i++)
					bestTimes[i] = dis.readInt();

				dis.close();
				bais.close();

				success = true;
			}
		}
		catch(IOException ioe) { }

		return success;
	}

	public final boolean loadOptions()
	{
		boolean success = false;

		try
		{
			byte[] data;
			if((data = Platform.loadRecord("cartopt")) != null)
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);

				saveSlot = dis.readInt();

				// With several slots the saved slot is selected now; a saved -1 sends start-up to
				// the slot list.
				if(hasSaveSlots)
				{
					if(saveSlot == -1)
						loadError = true;
					else
						Platform.selectSlot(saveSlot);
				}

				// Going through setVolume also updates soundOn and the platform volumes.
				setVolume(dis.readInt(), false, false);

				optionFlag = dis.readInt() != 0;
				controls = dis.readInt();
				extraOption = dis.readInt();

				dis.close();
				bais.close();

				success = true;
			}
		}
		catch(IOException ioe) { }

		return success;
	}

	/**
	 * Clears scores and best times, resets controls and extra option, and rebuilds or marks the
	 * menus that show them before saving.
	 */
	public final void resetProgress()
	{
		for(int i = 0; i < bestTimes.length; i++)
			bestTimes[i] = 0;

		for(int i = 0; i < scores.length; i++)
			for(int j = 0; j < scores[i].length; j++)
				scores[i][j] = 0;

		maxLevel = 0;
		controls = 1;
		extraOption = 0;

		if(screens != null)
			buildScreen(2);

		if(subMenus != null) // update controls status
		{
			subMenusDirty = true;
			buildSettingsMenus();
		}

		if(pages != null)
			pagesDirty = true;

		if(!cheatUnlocked)
			listPanel.reset();

		saveScores();
	}

	/**
	 * Sets volume and applies it to music and effects. With possiblyDelay the stored value changes
	 * only if the new or the old value is 0 or less; soundOn always follows the passed volume.
	 */
	public final void setVolume(int volume, boolean possiblyDelay, boolean provideFeedback)
	{
		if(possiblyDelay)
		{
			if(volume <= 0 || this.volume <= 0)
				this.volume = volume;
		}
		else
			this.volume = volume;

		Platform.setMusicVolume(this.volume);
		Platform.setSfxVolume(this.volume);
		soundOn = volume > 0;

		if(provideFeedback)
			Platform.playSound(131074, 1);
	}

	/**
	 * Builds three bitmap fonts from an image, a data block and a system font each, then hands
	 * them to Menu. An IOException leaves the fonts as they were.
	 */
	public static void createFonts()
	{
		try
		{
			Font font = Font.getFont(0, 0, 8);
			Image img = Platform.loadImage(0x10007);
			int imgId = 0x20005;

			Font font1 = Font.getFont(32, 0, 0);
			Image img1 = Platform.loadImage(0x10006);
			int imgId1 = 0x20004;

			Font font2 = Font.getFont(32, 0, 16);
			Image img2 = Platform.loadImage(0x10005);
			int imgId2 = 0x20003;

			fontBig = new TextFont(img, Platform.loadData(imgId), font, 0, -1);
			fontYellow = new TextFont(img1, Platform.loadData(imgId1), font1, 0xffff00, 0);
			fontSmall = new TextFont(img2, Platform.loadData(imgId2), font2, 0xffffff, 0);
			Menu.setFonts(fontSmall, fontBig, fontYellow);
		}
		catch(IOException ioe) { }
	}

	/**
	 * Paints the overlay at once instead of waiting for the next frame; the flag stays set until
	 * update clears it.
	 */
	public static void showLoading(int value)
	{
		drawingOverlay = true;
		overlayValue = value;
		Platform.clearSoftKeys();
		Platform.repaintNow();
	}

	private void initGameLabels()
	{
		if(boardStrip == null)
			boardStrip = new Sprite(Sprite.loadFrames(0x20011), true);

		if(cursorSprite == null)
			cursorSprite = new Sprite(Sprite.loadFrames(0x40011), true);

		if(rowSprite == null)
			rowSprite = new Sprite(Sprite.loadFrames(0x40014), true);

		// The strip holds a base frame plus three frame groups of one frame per row, e.g. 16
		// frames give 5 rows; rowStep is cursor frames per row.
		rowHeight = (boardStrip.getFrameCount() - 1) / 3;
		rowStep = cursorSprite.getFrameCount() / rowHeight;

		headerText = Platform.getString(36);

		// Index 5 is the name shown for locked rows.
		rowNames = new String[]
		{
			Platform.getString(37),
			Platform.getString(38),
			Platform.getString(39),
			Platform.getString(40),
			Platform.getString(41),
			Platform.getString(42),
		};

		resetCounters();
	}

	private void clearGameLabels()
	{
		boardStrip = null;
		cursorSprite = null;
		rowSprite = null;

		headerText = null;
		rowNames = null;
	}

	private void resetCounters()
	{
		resetScroll();
		lastRow = -1;
	}

	/**
	 * Keeps the cursor animation inside the selected row's frame range and advances the swing used
	 * by the scrolling title.
	 */
	public final void updateScore(int nTicks)
	{
		currentRow = screens[screenIndex].selected;

		if(currentRow != lastRow)
		{
			lastRow = currentRow;
			// Example: rowStep 4 and row 2 give frames 8 to 11.
			firstVisible = rowStep * currentRow;
			lastVisible = firstVisible + rowStep - 1;
			cursorSprite.setFrame(firstVisible);
			rowTitle = headerText + " : " + (currentRow <= maxLevel ? rowNames[currentRow] : rowNames[5]);
		}
		else
		{
			// keep the animation within the selected row's frames
			cursorSprite.advance(nTicks);
			int cursorPos = cursorSprite.frame;
			if(cursorPos > this.lastVisible || cursorPos < firstVisible)
				cursorSprite.setFrame(firstVisible);
		}

		updateSwing(nTicks);
	}

	/**
	 * Draws the level board: base frame, locked overlays for rows above maxLevel, a selection
	 * frame, the cursor, the scrolling title and the result sprite for the row.
	 */
	public final void drawScoreScreen(Graphics graphics)
	{
		Menu.drawGradient(graphics, 0, 0, screenWidth, screenHeight,
			0x48ceff, 0xd1f8ff, 4);

		int midX = screenWidth >> 1;

		int pad = screenWidth >> 5;
		int maxwidth = screenWidth - pad - pad;

		boardStrip.setFrame(0);
		boardStrip.draw(graphics, midX, screenHeight);

		// draw locked levels
		for(int i = 0; i < rowHeight; i++)
		{
			if(i > maxLevel)
			{
				boardStrip.setFrame(1 + i);
				boardStrip.draw(graphics, midX, screenHeight);
			}
		}

		// draw selection
		if(currentRow <= maxLevel)
			boardStrip.setFrame(1 + rowHeight + rowHeight + currentRow);
		else
			boardStrip.setFrame(1 + rowHeight + currentRow);

		// Selection frames sit after the base frame: 1+2*rowHeight+row when open, 1+rowHeight+row
		// when locked; with 5 rows, row 3 gives 14 or 9.
		boardStrip.draw(graphics, midX, screenHeight);

		cursorSprite.draw(graphics, midX, screenHeight);

		drawScrollingText(graphics, fontSmall, rowTitle,
			midX,
			pad,
			maxwidth);

		// draw level states
		rowSprite.setFrame(scores[currentRow][2]);
		// The frame shown is the row's score sum from column 2.
		rowSprite.draw(graphics, midX, screenHeight);
	}

	/**
	 * Loads the ranking-screen tiles once, then lays out and fills the panel when a level is
	 * chosen.
	 */
	public final void prepareGame()
	{
		screenWidth = Platform.getWidth();
		screenHeight = Platform.getHeight() + 0;

		if(tileLeft == null)
			tileLeft = new Sprite(Sprite.loadFrames(0x4002d), true);

		if(tileMid == null)
			tileMid = new Sprite(Sprite.loadFrames(0x4002f), true);

		if(arrowSprite == null)
			arrowSprite = new Sprite(Sprite.loadFrames(0x40034), true);

		if(footerText == null)
			footerText = Platform.getString(43);

		if(selectedIndex < 0)
			return;

		layoutGame();

		// The panel height is what remains below the tabs, less one tile and the command bar.
		int h = this.screenHeight - boardTop - tabY - tileMid.getHeight() - Platform.getCommandBarHeight();
		initBoard(boardWidth + tileMid.getWidth(),
			h);

		refreshRows();
		resetBoardState();
		scrollTicks = 0;
		resetScroll();
	}

	public final void advanceTimer(int nTicks)
	{
		scrollTicks += nTicks;

		updateSwing(nTicks);
	}

	public final void drawGameScreen(Graphics g)
	{
		drawBackground(g);
		drawBoard(g);
		drawBoardPanel(g, (screenWidth - panelWidthPx) / 2, screenHeight - panelHeightPx - Platform.getCommandBarHeight());
	}

	/**
	 * Places every element relative to the board width. Example at width 240: boardWidth 220,
	 * boardX 10, panelWidth 105, rightPanelX 125.
	 */
	public final void layoutGame()
	{
		boardWidth = screenWidth - 20;
		boardX = (screenWidth - boardWidth) >> 1;
		boardTop = tileLeft.getHeight() * 40 / 100;
		footerY = boardTop + ((tileMid.getHeight() - fontSmall.getHeight()) >> 1);

		footerWidth = boardWidth * 92 / 100;

		leftSlotX = new int[leftSlotPct.length];
		for(int i = 0; i < leftSlotPct.length; i++)
			leftSlotX[i] = boardX + boardWidth * leftSlotPct[i] / 100;

		rightSlotX = new int[rightSlotPct.length];
		for(int i = 0; i < rightSlotPct.length; i++)
			rightSlotX[i] = boardX + boardWidth * rightSlotPct[i] / 100;

		slotRowY = boardTop + tileMid.getHeight();

		panelWidth = boardWidth * 48 / 100;
		tabY = slotRowY + tileLeft.getHeight() * 60 / 100;
		leftPanelX = boardX;
		rightPanelX = boardX + boardWidth - panelWidth;

		leftArrowX = leftPanelX;
		rightArrowX = rightPanelX + panelWidth;
		arrowY = tabY + (tileMid.getHeight() >> 1);
		int halfArrow = arrowSprite.getWidth() >> 1;
		// Centres the labels in each panel, allowing for half an arrow. With arrow width 16,
		// labelX = 125 + 48 = 173 and labelOffset becomes 48 + 10 + 8 = 66.
		labelOffset = (panelWidth - halfArrow) >> 1;
		labelX = rightPanelX + labelOffset;
		labelOffset += leftPanelX + halfArrow;
		labelY = arrowY - (fontSmall.getHeight() >> 1);
	}

	private void drawBoard(Graphics g)
	{
		final boolean leftSelected = screens[screenIndex].selected == 0;
		final int[] COLS =
		{
			0x00AA00,
			0x44BB44,
			0x88CC88,
			0xffffff,
			0x88CC88,
			0x44BB44
		};
		// The highlight colour changes every 75 scrollTicks through six entries, a 450-tick cycle.
		g.setColor(COLS[(scrollTicks / 75) % COLS.length]);

		// draw selection panel
		g.fillRoundRect((leftSelected ? leftPanelX : rightPanelX) - 4, tabY - 3, panelWidth + 8, tileMid.getHeight() + 3 + 3, 8, 8);

		for(int i = 0; i < leftSlotX.length; i++)
			tileLeft.draw(g, leftSlotX[i], 0);

		for(int i = 0; i < rightSlotX.length; i++)
			tileLeft.draw(g, rightSlotX[i], slotRowY);

		// The selected panel uses tile frames 0 to 2 and the other frames 3 to 5.
		drawSlot(g, boardX, boardTop, boardWidth, true);

		drawSlot(g, leftPanelX, tabY, panelWidth, leftSelected);
		arrowSprite.setFrame(leftSelected ? 1 : 3);
		arrowSprite.draw(g, leftArrowX, arrowY);
		fontSmall.drawString(g, "I", labelOffset, labelY, 17);

		drawSlot(g, rightPanelX, tabY, panelWidth, !leftSelected);
		arrowSprite.setFrame(leftSelected ? 2 : 0);
		arrowSprite.draw(g, rightArrowX, arrowY);
		fontSmall.drawString(g, "II", labelX, labelY, 17);

		drawScrollingText(g, fontSmall, footerText, screenWidth / 2, footerY, footerWidth);
	}

	/**
	 * Draws a left cap, middle tiles while they start before the right cap, then the right cap.
	 * Example: x 10, width 105, tile 16: middles at 26 to 90, cap at 99.
	 */
	private void drawSlot(Graphics g, int x, int y, int width, boolean flip)
	{
		int off = flip ? 0 : 3;
		tileMid.setFrame(0 + off);
		tileMid.draw(g, x, y);

		int boardRight = x + width - tileMid.getWidth();
		int pos = x + tileMid.getWidth();

		tileMid.setFrame(2 + off);
		while(pos < boardRight)
		{
			tileMid.draw(g, pos, y);
			pos += tileMid.getWidth();
		}

		tileMid.setFrame(1 + off);
		tileMid.draw(g, boardRight, y);
	}

	private void resetScroll()
	{
		scrollPhase = 0;
	}

	/**
	 * Turns scrollPhase into a swing of 18000 ticks: hold +4500, fall to -4500 at slope 2, hold,
	 * then rise back. Example: phase 6000 gives 1500.
	 */
	private void updateSwing(int nTicks)
	{
		scrollPhase += nTicks;
		if(scrollPhase > 18000)
			scrollPhase -= 18000;

		// hold, swing to the other side, hold, swing back
		if(scrollPhase > 13500)
			scrollOffset = ((scrollPhase - 13500) << 1) - 4500;
		else if(scrollPhase > 9000)
			scrollOffset = -4500;
		else if(scrollPhase > 4500)
			scrollOffset = 4500 - ((scrollPhase - 4500) << 1);
		else
			scrollOffset = 4500;
	}

	/**
	 * Draws text centred in a clipped strip and slides text too wide for it by up to half the
	 * overflow each way, then restores the caller's clip.
	 */
	private void drawScrollingText(Graphics g, TextFont font, String str, int x, int y, int width)
	{
		int delta = 0;
		int textWidth = font.stringWidth(str);
		int bounds[] = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };

		g.setClip(x - width / 2, y, width, font.getHeight());
		// Example: text 150 wide in a 101 strip (100 after the decrement) with offset 4500 moves
		// 25 pixels one way; -4500 moves it back 25.
		if(textWidth > --width)
			// scroll text that is too wide across its clip area
			delta = ((textWidth - width) * scrollOffset) / 9000;

		font.drawString(g, str, x + delta, y, 17);
		g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	/**
	 * Loads the list sprites and rank labels once, stores the panel size and decides whether five
	 * rows need scrolling.
	 */
	public final void initBoard(int w, int h)
	{
		if(this.listSprites == null)
		{
			showLoading(1 * 10);

			listSprites = new Sprite[8];

			listSprites[6] = new Sprite(Sprite.loadFrames(0x4003c), true);
			listSprites[7] = new Sprite(Sprite.loadFrames(0x40039), true);

			showLoading(100);
		}

		if(this.rankLabels == null)
		{
			rankLabels = new String[]
			{
				Platform.getString(50),
				Platform.getString(51),
				Platform.getString(52),
				Platform.getString(53),
				Platform.getString(54),
			};
		}

		rowLabels = new String[5];

		panelWidthPx = w;
		panelHeightPx = h;

		if(this.rowOrder == null)
			this.rowOrder = new int[]
			{
				0, 1, 2, 3, 4
			};

		if(this.rowValues == null)
			this.rowValues = new int[]
			{
				LevelData.scoreGoals[0][3],
				LevelData.scoreGoals[0][2],
				LevelData.scoreGoals[0][1],
				LevelData.scoreGoals[0][0],
				bestTimes[selectedIndex]
			};

		rowHeightPx = fontBig.getHeight() + 12;

		// Five rows fit when they, the 20-pixel frame and the header fit; otherwise the list area
		// also loses room for two arrows and spacing.
		if(5 * rowHeightPx + 20 + fontBig.getHeight() + 12 <= panelHeightPx)
		{
			scrollable = false;
			listScrollMax = 0;
		}
		else
		{
			scrollable = true;
			// header, arrows, footer
			int listHeight = panelHeightPx - 20 - 24 - 2 * listSprites[7].getHeight() - fontBig.getHeight() - 12;

			this.listScrollMax = 5 * rowHeightPx - listHeight + 12;
		}

		this.resetBoardState();

		headerLine = "---";
	}

	public final void resetBoardState()
	{
		this.scrollMode = 0;
		this.scrollTime = 0;
		this.listScroll = 0;
		this.scrollFraction = 0;
		this.scrollVelocity = 0;
		this.scrollUp = false;
		this.scrollDown = false;

		// Same visible list height as initBoard; the target centres the row whose order value is
		// 4. Example: height 100, rowHeightPx 27, at index 3: 81 - 36 = 45.
		final int height = panelHeightPx - 20 - 24 - 2 * this.listSprites[7].getHeight() - fontBig.getHeight() - 12;
		this.scrollTarget = 0;
		for(int i = 0; i < rowOrder.length; i++)
		{
			if(rowOrder[i] == 4)
			{
				// centre the player's row
				this.scrollTarget = (i * rowHeightPx) - ((height - rowHeightPx) >> 1);
				return;
			}
		}
	}

	/**
	 * Draws the ranking panel: frame, header, scroll arrows when more rows lie that way, then five
	 * rows in a clipped area shifted by listScroll.
	 */
	public final void drawBoardPanel(Graphics g, int x, int y)
	{
		int top = y + 10;

		// draw menu background
		screens[0].drawFrame(g,
			x + 10, y + 10,
			panelWidthPx - 20, panelHeightPx - 20);

		g.setColor(0xffffff);
		g.fillRect(x + 10, y + 10,
			panelWidthPx - 20, panelHeightPx - 20);

		drawScrollingText(g,
			fontBig,
			headerLine,
			x + panelWidthPx / 2,
			top,
			panelWidthPx - 20);

		int yPos = top + fontBig.getHeight();

		if(scrollable)
		{
			if(listScroll > 0)
			{
				// Frames 2 and 3 show a pressed arrow when the sprite has more than two frames.
				listSprites[7].setFrame(
					(listSprites[7].getFrameCount() > 2 && scrollUp) ? 2 : 0);

				listSprites[7].draw(g,
					x + panelWidthPx / 2,
					yPos + 12 + listSprites[7].getHeight() / 2);
			}

			if(listScroll < listScrollMax)
			{
				listSprites[7].setFrame(
					(listSprites[7].getFrameCount() > 2 && scrollDown) ? 3 : 1);

				listSprites[7].draw(g,
					x + panelWidthPx / 2,
					y + panelHeightPx - 10 - listSprites[7].getHeight() / 2);
			}

			g.setClip(x + 10,
				yPos + 24 + listSprites[7].getHeight(),
				panelWidthPx - 20,
				panelHeightPx - 20 - 24 - 2 * listSprites[7].getHeight() - fontBig.getHeight() - 12);

			yPos = yPos + 24 + listSprites[7].getHeight() - listScroll;
		}
		else
		{
			g.setClip(x + 10,
				yPos + 12,
				panelWidthPx - 20,
				panelHeightPx - 20 - fontBig.getHeight() - 12);

			yPos += 12;
		}

		// draw the list
		for(int i = 0; i < 5; i++)
		{
			// highlight the player's row
			if(rowOrder[i] == 4)
			{
				g.setColor(0x00ff00);
				g.fillRect(x + 10,
					yPos,
					panelWidthPx - 20,
					rowHeightPx);
			}

			fontBig.drawString(g, rowLabels[i],
				x + panelWidthPx / 2 - 24 - 40,
				yPos + rowHeightPx / 2 - fontBig.getHeight() / 2,
				20);

			// Values over 100 are shown as numbers; otherwise each row shows four icons with frame
			// 1 on the first 4-i, e.g. 3 for row 1.
			if(rowValues[0] > 100)
			{
				fontBig.drawString(g, rowValues[rowOrder[i]] + "",
					x + panelWidthPx / 2 + 12 + 20,
					yPos + rowHeightPx / 2 - fontBig.getHeight() / 2,
					20);
			}
			else
			{
				for(int j = 0; j < 4; j++)
				{
					listSprites[6].setFrame(4 - i > j ? 1 : 0);
					listSprites[6].draw(g,
						x + panelWidthPx / 2 + 12 + 0 + j * listSprites[6].getWidth() + listSprites[6].getWidth() / 2,
						yPos + rowHeightPx / 2);
				}
			}

			yPos += rowHeightPx;
		}

		g.setClip(0, 0,
			screenWidth,
			screenHeight);
	}

	/**
	 * Builds header, row order, values and labels for the current level and mode, with the
	 * player's row (order value 4) put at its rank.
	 */
	public final void refreshRows()
	{
		currentSelection = selection;
		if(screens != null && screens[4] != null)
			currentSelection = screens[4].selected;

		if(state == MENU_MAIN)
		{
			if(currentSelection == 0)
				headerLine = Platform.getString(44);
			else
				headerLine = Platform.getString(levelIndexBase);
		}
		else
			headerLine = Platform.getString(70);

		// Level 0 in mode 1 uses rank label 1 for all other rows.
		if(selectedIndex == 0 && currentSelection == 1)
			rowOrder = new int[] { 1, 1, 1, 1, 4 };
		else
			rowOrder = new int[] { 0, 1, 2, 3, 4 };

		if(currentSelection == 0)
			rowValues = new int[] { LevelData.scoreGoals[selectedIndex][3], LevelData.scoreGoals[selectedIndex][2], LevelData.scoreGoals[selectedIndex][1], LevelData.scoreGoals[selectedIndex][0], bestTimes[selectedIndex] };
		else
			rowValues = new int[] { 4, 3, 2, 1, 0 };

		// insert the player's row at the rank reached
		int yourRank = Math.max(0, 4 - scores[selectedIndex][currentSelection]);
		// Rank is 4 minus the score, at least 0. Example: score 2 gives rank 2, and {0,1,2,3,4}
		// becomes {0,1,4,2,3}.
		for(int index = 4; index > yourRank; index--)
			rowOrder[index] = rowOrder[index - 1];
		rowOrder[yourRank] = 4;

		for(int i = 0; i < rowLabels.length; i++)
			rowLabels[i] = (1 + i) + ". " + rankLabels[rowOrder[i]];
	}

	/**
	 * Steps the panel scroll: hold, then auto-scroll to the player's row, and manual scrolling
	 * once a key is held.
	 */
	public final void updateScrollPhysics(int nTicks)
	{
		updateSwing(nTicks);

		int selection = this.selection;
		if(screens != null && screens[4] != null)
			selection = screens[4].selected;

		// Switching between the two screen-4 items rebuilds rows and restarts the scroll.
		if(currentSelection != selection)
		{
			refreshRows();
			resetBoardState();
		}

		scrollTime += nTicks;

		if(scrollUp || scrollDown)
			scrollMode = 2;

		switch(scrollMode)
		{
			// initial hold
			case 0:
				if(this.scrollTime > 700)
					scrollMode = 1;
				break;

			// auto scroll to target
			case 1:
				if(this.listScroll < scrollTarget)
					scrollVelocity += 400;
				else if(this.listScroll > scrollTarget)
					scrollVelocity -= 400;
				else if(Math.abs(scrollVelocity) <= 16)
					scrollMode = 2;
				break;

			// manual scroll mode
			case 2:
				if(scrollUp)
					scrollVelocity -= 400;
				if(scrollDown)
					scrollVelocity += 400;
				break;

			default:
				break;
		}

		// damped movement in 8-bit fixed point
		int pos = 1;
		// The damping works on the magnitude so the shifts round the same way for both directions.
		// Each step keeps 105/128 of the speed: 400 becomes 328, and 20 ticks move 328*20 >> 8 =
		// 25 fixed-point units.
		if(scrollVelocity < 0)
		{
			scrollVelocity = -scrollVelocity;
			pos = -1;
		}

		scrollVelocity *= 105;
		scrollVelocity >>= 7;
		scrollFraction += pos * ((scrollVelocity * nTicks) >> 8);
		scrollVelocity *= pos;
		listScroll = scrollFraction >> 8;

		// Hitting either end stops the movement and keeps the fixed-point value in step.
		if(this.listScroll < 0)
		{
			this.listScroll = 0;
			this.scrollFraction = 0;
			scrollVelocity = 0;
		}

		if(this.listScroll > listScrollMax)
		{
			this.listScroll = listScrollMax;
			this.scrollFraction = listScrollMax << 8;
			scrollVelocity = 0;
		}
	}

	/**
	 * Tracks held scroll keys: a press of '8' scrolls down, '2' up, and any release stops both.
	 */
	public final void handleNavKey(int type, int key)
	{
		if(type == 0) // pressed
		{
			if(key == 56)
				scrollDown = true;

			if(key == 50)
			{
				scrollUp = true;
				return;
			}
		}
		else if(type == 1) // released
		{
			scrollDown = false;
			scrollUp = false;
		}
	}
}
