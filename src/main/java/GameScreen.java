/*
 * Runs one play session of a top-down driving game on a tile map. The work is split between update
 * and render, which branch on a numeric state: they load sprites and a level over several frames,
 * spawn the player and other actors, and then run steering, wall collision, AI, pickups, scoring
 * and drawing each frame. Every state change goes through requestState, which parks the screen in
 * state 12 for one frame; changeState then applies the pending state and rebuilds the menu and
 * soft keys for it. Positions are world units of 512 per tile and are drawn as 36-pixel tiles, and
 * angles run 0–255 per full turn through a shared sine table. The visible map lives in a small
 * wrap-around image that is only partly redrawn as the camera crosses tile edges.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	/**
	 * Screen size in pixels, copied from the platform by startGame; view layout, HUD positions and
	 * menu sizes are all derived from these two values.
	 */
	private int screenWidth;
	private int screenHeight;
	private int hudLeft;
	/**
	 * Width of one HUD image, measured in state -1; drawOffscreenMarker uses it to keep markers
	 * near the command bar clear of that width at the right edge.
	 */
	private int hudWidth;

	/**
	 * Set when the soft key with command id 9 reaches handleKey; this class never resets it.
	 */
	public boolean quitRequested = false;

	/**
	 * Milliseconds left in the pre-start countdown (state 10); changeState starts it at 3100, and
	 * render turns countdown / 1000 + 1 into the digit shape to draw.
	 */
	public int countdown;
	/**
	 * Stays -1 until enterLevel runs. It indexes every LevelData table and levelOrder, and outside
	 * arcade play it is copied into mapMode, so worlds 0–4 line up with the MODE_ constants of the
	 * same value.
	 */
	public int worldIndex = -1;
	public int stageIndex = 0;
	/**
	 * Copy of the owner's selection taken in enterLevel, used as the column of the owner's scores
	 * table when picking the attract-mode actor variant.
	 */
	public int mode = 0;
	/**
	 * Set by setupMenu in state 4 when a goal or best was beaten; confirming the result then goes
	 * to the board state 8 instead of restarting the level.
	 */
	public boolean newRecord = false;

	/**
	 * True once the full sprite load has finished; later passes through state 1 reload only the
	 * three world-dependent sprites.
	 */
	private boolean introDone = false;
	/**
	 * Cleared by enterLevel; while false, level-building step 0 reads the level file again.
	 */
	private boolean resourcesLoaded = false;
	/**
	 * Milliseconds the energy bar keeps flashing after a diamond pickup; drawHud alternates the
	 * bar frame while it is positive.
	 */
	private int bonusTimer;
	private int totalTime;
	/**
	 * Milliseconds that popupLines stay on screen during play; while it is positive, the combo
	 * text is hidden.
	 */
	private int textTimer;
	private String[] bannerTexts;
	private String[] popupLines;
	/**
	 * Score multiplier used by awardPoints; a star pickup raises it and restarts comboTimer, and
	 * it falls back to 1 once comboTimer runs out. While above 1 with time left, the player drives
	 * and turns faster and uses the combo body sprite.
	 */
	private int comboCount;
	private int comboTimer;
	private String comboText;

	/**
	 * Values of mapMode. Apart from arcade, each one equals the world index it is played in,
	 * because handleKey assigns worldIndex straight to mapMode.
	 */
	public static final int MODE_DODGE = 0;
	public static final int MODE_CHECKPOINTS = 1;
	public static final int MODE_TAG = 2;
	public static final int MODE_RACE = 3;
	public static final int MODE_TARGET = 4;
	public static final int MODE_ARCADE = 5;

	/**
	 * Arcade time budget in milliseconds: update subtracts dt each frame, diamonds add 5000 up to
	 * maxEnergy, and a negative value ends the run.
	 */
	public int energy = 0;
	public int maxEnergy = 0;
	public int mapMode = MODE_ARCADE;
	/**
	 * Amount of progress a non-arcade mode needs for updateActors to finish the level.
	 */
	public int targetCount = 0;
	/**
	 * Mode-specific progress: milliseconds survived in dodge, milliseconds holding the tag,
	 * checkpoints reached, or boss hits. A race sets it to targetCount only when the player
	 * finishes first.
	 */
	public int progress = 0;
	/**
	 * Milliseconds before another arcade collision can score points again.
	 */
	public int cooldown = 0;
	/**
	 * Dodge-mode milliseconds since an opponent was last moved back in front of the player.
	 */
	public int idleTimer = 0;
	/**
	 * Milliseconds left in a non-arcade mode; the HUD shows it as two whole-second digits.
	 */
	public int timeLeft = 0;
	public int timeLimit = 0;
	/**
	 * Sprite slots 0–47, filled by loadSprite from list entries 88–135; each slot has a fixed
	 * role, such as 0–3 for car bodies and faces or 32–34 for the arcade score and energy bar.
	 */
	public Sprite frames[];

	/**
	 * Per-state step counter, reset by changeState. In state 1 it is the next sprite entry to
	 * load, and in state 5 it is the level-building step.
	 */
	private int stateTimer = 0;

	public static final int LEVEL_COUNT = 5;

	static
	{
		Font.getFont(0, 0, 8);
	}

	/**
	 * Maps worldIndex to the tileSprites slot drawn under every blocked tile of that world.
	 */
	public static final int[] levelOrder =
	{
			1,
			0,
			2,
			3,
			4
	};

	/**
	 * Current state: -1 and 0 initialise, 1 loads sprites, 5 builds the level, 9 is the
	 * self-driving intro, 10 counts down, 3 is play, 4, 7 and 8 are result screens, and 12 is the
	 * one-frame gap before pendingState is applied.
	 */
	public int state = -1;
	/**
	 * State that update will enter on the next frame while state is 12; -1 otherwise.
	 */
	private int pendingState = -1;
	private DCWedding game;
	public boolean initialized = false;
	/**
	 * Generator state for nextRandom; startGame seeds it from the clock, and spawnEntities reseeds
	 * it after every rejected spot.
	 */
	private int randomSeed;

	/**
	 * Heading wanted under direct steering (controls == 1), set by one of four keys while held; -1
	 * when no steering key is down.
	 */
	private int steerAngle = -1;
	private boolean steering = false;

	/**
	 * Player start in world units, read from object type 0 of the level; random pickups are kept
	 * at least two tiles away from it on one axis.
	 */
	private int startX;
	private int startY;
	/**
	 * Milliseconds until spawnHintBubble may emit its next trail effect.
	 */
	private int bubbleCooldown;

	/**
	 * Ring of 32 effects, each {x, y, value or angle, kind, life in ms, speed}; a slot with life 0
	 * or below is idle.
	 */
	private int[][] effects;
	/**
	 * Next ring slot to write; spawnEffect wraps it at 32, so the oldest effect is overwritten.
	 */
	private int effectIndex;
	/**
	 * Intro texts: [0] holds one very wide wrapped line for the marquee, [1] the goal text split
	 * to screen width.
	 */
	private String[][] dialog;
	/**
	 * Milliseconds spent in state 9; it drives the marquee, the goal-text paging and the face
	 * animation there.
	 */
	private int elapsed;
	/**
	 * Variant passed to Actor.create for the intro car, chosen from the stored score of the
	 * selected world and mode.
	 */
	private int actorKind = 0;
	/**
	 * Set by startGame; setupMenu clears it on a failed or non-improving result, and when it is
	 * still set there it saves the scores and then clears it.
	 */
	public boolean saveNeeded = false;
	/**
	 * Points earned; displayedScore trails it through updateScore so the HUD counter rolls up.
	 */
	public int score;
	public int displayedScore;
	/**
	 * Pixel point the view is centred on, kept at least half a view inside the world; every
	 * world-to-screen conversion subtracts it.
	 */
	private int[] cameraFocus = new int[2];
	/**
	 * Smoothed camera look-ahead in pixels times 65536; followCamera adds it to the player's pixel
	 * position after shifting right by 16.
	 */
	private int camOffsetX;
	private int camOffsetY;
	/**
	 * Pickup rows {x, y, kind, timer} in world units. A collected pickup gets timer -120000 and
	 * stays hidden until updateTargets counts it back up to 0, two minutes later, except diamonds,
	 * whose timer never advances.
	 */
	private int[][] entities;
	/**
	 * Maps an entity kind to its frames slot: star 8, diamond 7, heart 9, bag 10, letter 11.
	 */
	private final int[] spriteIndexTable =
	{
			8,7,9,10,11
	};

	/**
	 * Entity kinds stored in column 2 of entities; each indexes spriteIndexTable and picks the
	 * points awarded in updateTargets.
	 */
	public static final int ENT_STAR  =  0;
	public static final int ENT_DIAMOND =  1;
	public static final int ENT_HEART       =  2;
	public static final int ENT_BAG    =  3;
	public static final int ENT_LETTER       =  4;
	/**
	 * Number of fixed pickup positions read from the level header; those rows come first in
	 * entities and get star or diamond kinds.
	 */
	public int spawnCount = 0;
	/**
	 * Sum of the stage's three random pickup counts (hearts, bags, letters) from
	 * LevelData.pickupCounts, which are laid out three per stage.
	 */
	public int totalSpawns = 0;

	/**
	 * Offscreen image tilesX by tilesY tiles in size, used as a wrap-around buffer: world tile (x,
	 * y) is always drawn into slot (x % tilesX, y % tilesY).
	 */
	private Image mapImage;
	/**
	 * Tile span of mapImage, the visible span rounded up plus a margin of two; see
	 * computeTileGrid.
	 */
	private int tilesX;
	private int tilesY;
	/**
	 * Map size in tiles, read from the level; tile indices elsewhere are row * mapCols + column.
	 */
	public int mapCols;
	public int mapRows;
	/**
	 * Map size in pixels, 36 per tile; camera positions are clamped against it.
	 */
	private int worldW;
	private int worldH;
	/**
	 * One signed byte per tile, row-major, filled with -1 before loading; readers mask with 0xFF,
	 * so -1 reads as 255 and counts as neither floor nor blocked.
	 */
	public byte[] tileData;

	/**
	 * Sprites for list entries 0–87; a tile byte indexes this array directly.
	 */
	public Sprite[] tileSprites;
	/**
	 * Top-left tile currently drawn into mapImage; centerCameraOn compares it with the new camera
	 * tile to decide how much to redraw.
	 */
	private int viewTileX;
	private int viewTileY;
	/**
	 * Top-left of the visible map in world pixels, clamped so the view stays inside the map.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * Screen rectangle the map is drawn into, set by layoutView.
	 */
	private int viewX;
	private int viewY;
	private int viewW;
	private int viewH;
	/**
	 * Size requested for the view when the map was created; layoutView shrinks the height by
	 * topOffset when the HUD strip is shown.
	 */
	private int requestW;
	private int requestH;
	private Menu menu;
	/**
	 * Route of targets. In checkpoint mode the entries are tile indices (row * mapCols + column);
	 * in a race they are indices into spawnPoints.
	 */
	public int[] pathOrder;
	/**
	 * Length of the race route, or 10 for checkpoints; a racer whose checkpoint count reaches it
	 * has finished.
	 */
	public int maxTargets=10;
	/**
	 * Holds the race opponent count from LevelData.raceOpponents; the rank text shows it plus one
	 * as the field size.
	 */
	private int lapCount;
	/**
	 * Last rank computed for the player; rankText is rebuilt only when it changes.
	 */
	private int currentRank;
	private String rankText;
	/**
	 * In tag mode, the actor holding the tag; in target mode, the current boss.
	 */
	public Actor focusActor;
	/**
	 * The previous tag holder, which cannot take the tag straight back until focusTimer runs out.
	 */
	public Actor secondaryActor;
	/**
	 * Milliseconds of tag-back protection after a tag passes.
	 */
	public int focusTimer=0;
	/**
	 * World position of the last boss hit; the one-shot animation in frames[41] plays there.
	 */
	private int pointerX;
	private int pointerY;
	/**
	 * Path nodes, each {tileX, tileY, up, right, down, left}, where the last four are neighbour
	 * node indices or -1 after loadLevel sorts them.
	 */
	public int[][] spawnPoints;
	private ActorList actorList;
	private Actor player;
	/**
	 * Scratch list that setMode fills first and removes from afterwards, so actorList is not
	 * changed while it is being scanned.
	 */
	private Actor[] actorBuffer;
	private int actorBufferCount;
	/**
	 * Height of the HUD strip (score digits plus energy bar plus 6 pixels), reserved above the
	 * view when layoutView is called with the HUD.
	 */
	private int topOffset=0;
	/**
	 * Shared table of 256 sine values built once by initSineTable.
	 */
	private static int[] sineTable;
	/**
	 * Sprite list entries sorted by resource id, built on the first loadSprite call and used when
	 * state 1 loads in order.
	 */
	private int[] drawOrder;
	/**
	 * Milliseconds after a state change during which handleKey ignores most keys; changeState sets
	 * 800.
	 */
	public int transitionTimer = 0;

	/**
	 * Only stores the owner; all loading happens later through update, starting from state -1 once
	 * enterLevel requests it.
	 */
	public GameScreen(DCWedding game)
	{
		this.game = game;
		this.initialized = true;
	}

	/**
	 * Advances the current state by dt milliseconds. Loading states do a slice of work per call so
	 * render can show progress, the menu states keep the camera following and the menu animating,
	 * and state 3 runs the full game frame.
	 */
	public final void update(int dt)
	{
		// State 12 is the gap left by requestState: the pending state is applied here and nothing
		// else runs on this frame, so a state never sees a half-finished switch.
		if (this.state == 12)
		{
			changeState(this.pendingState);
			return;
		}
		if (this.transitionTimer > 0)
		{
			this.transitionTimer -= dt;
		}
		// The HUD image width is measured once here, before any level sprites are loaded.
		if (this.state == -1)
		{
			this.hudWidth = Sprite.loadImage(262178, 0, 1).getWidth();
			requestState(0);
			return;
		}
		if (this.state == 0)
		{
			// Resets score, energy, combo and effects and builds the sine table before any sprite
			// or level loading.
			startGame();
			requestState(1);
			return;
		}
		if (this.state == 1)
		{
			// After the first complete load only entries 97–99, the slots whose resource depends
			// on worldIndex (frames 9–11, used for heart, bag and letter pickups), are reloaded;
			// setting stateTimer to 136 lets the check below finish loading on this same frame.
			if (this.introDone)
			{
				DCWedding.showLoading(40);
				loadSprite(97, false);
				loadSprite(98, false);
				loadSprite(99, false);
				this.stateTimer = 136;
			}
			if (this.stateTimer >= 136)
			{
				requestState(5);
				this.stateTimer = 0;
				this.introDone = true;
				return;
			}
			// Loads five entries per frame while below 132, then one per frame. For example, at
			// 130 this loads 130–134, the next frame loads 135 and reaches 136, and the frame
			// after that requests state 5. render maps stateTimer onto 10–69 percent.
			loadSprite(this.stateTimer, true);
			this.stateTimer++;
			if (this.stateTimer < 132)
			{
				loadSprite(this.stateTimer, true);
				this.stateTimer++;
				loadSprite(this.stateTimer, true);
				this.stateTimer++;
				loadSprite(this.stateTimer, true);
				this.stateTimer++;
				loadSprite(this.stateTimer, true);
				this.stateTimer++;
				return;
			}
			return;
		}
		// Builds the level in seven steps, one per frame, so render can show 70 + stateTimer * 30
		// / 6 percent: read the level, create the map image and actors, assign fixed pickups,
		// place the three random pickup groups, then start the intro.
		if (this.state == 5)
		{
			if (this.stateTimer == 0)
			{
				this.actorList = new ActorList(this);
				this.actorList.reset();
				// Reads the level file only after enterLevel has cleared resourcesLoaded; the
				// level is found by worldIndex inside one shared resource.
				if (!this.resourcesLoaded)
				{
					try
					{
						DataInputStream levelData = Platform.openResource(131078);
						loadLevelQuietly(levelData, this.worldIndex);
						levelData.close();
					} catch (IOException ignored) {}
				}
				System.gc();
			}
			else if (this.stateTimer == 1)
			{
				// The map image is kept across levels and created only the first time;
				// centerOnFocus(true) then forces a full redraw of it at the current camera
				// position.
				if (this.mapImage == null)
				{
					createMapImage();
				}
				this.resourcesLoaded = true;
				centerOnFocus(true);
				spawnPlayer();
			}
			else if (this.stateTimer == 2)
			{
				spawnEntities(true, 0, this.spawnCount);
			}
			else if (this.stateTimer == 3)
			{
				// Hearts take the rows after the fixed spots, pickupCounts[world][stage * 3] of
				// them; bags and letters follow using the next two counts, and letters run to the
				// end of entities.
				spawnEntities(false, this.spawnCount, this.spawnCount + LevelData.pickupCounts[this.worldIndex][this.stageIndex * 3]);
			}
			else if (this.stateTimer == 4)
			{
				spawnEntities(false, this.spawnCount + LevelData.pickupCounts[this.worldIndex][this.stageIndex * 3],
						this.spawnCount + LevelData.pickupCounts[this.worldIndex][this.stageIndex * 3] + LevelData.pickupCounts[this.worldIndex][this.stageIndex * 3 + 1]);
			}
			else if (this.stateTimer == 5)
			{
				spawnEntities(false, this.spawnCount + LevelData.pickupCounts[this.worldIndex][this.stageIndex * 3] + LevelData.pickupCounts[this.worldIndex][this.stageIndex * 3 + 1], this.entities.length);
			}
			else if (this.stateTimer == 6)
			{
				requestState(9);
			}
			this.stateTimer++;
			return;
		}
		// Menu states 2, 4 and 11 freeze the game but keep the camera following and the score
		// counter rolling under the menu.
		if (this.state == 2 || this.state == 4 || this.state == 11)
		{
			followCamera(this.player, dt);
			centerOnFocus(false);
			updateScore(dt);
			this.menu.update(dt);
			return;
		}
		if (this.state == 10)
		{
			followCamera(this.player, dt);
			centerOnFocus(false);
			// When the countdown goes below zero, play starts in state 3.
			this.countdown -= dt;
			if (this.countdown < 0)
			{
				requestState(3);
				return;
			}
		}
		else if (this.state == 8)
		{
			followCamera(this.player, dt);
			centerOnFocus(false);
			// The board panel in state 8 needs the owner's scroll physics and tick counter
			// advanced on every frame.
			this.game.updateScrollPhysics(dt);
			this.game.scrollTicks += dt;
			this.menu.update(dt);
			return;
		}
		else if (this.state == 7)
		{
			followCamera(this.player, dt);
			centerOnFocus(false);
			this.menu.update(dt);
			return;
		}
		else if (this.state == 3)
		{
			// Direct steering: diff is the wanted heading minus the current one on the 256-unit
			// circle, and magnitude folds it to the short way round. Within 5 units the car snaps
			// to the heading and stops turning; otherwise it turns the short way at the normal or
			// combo rate.
			if (this.game.controls == 1 && this.steering)
			{
				int diff = this.steerAngle - this.player.getAngle();
				int magnitude = diff;
				if (diff < 0)
				{
					magnitude = -magnitude;
				}
				if (magnitude > 128)
				{
					magnitude = 256 - magnitude;
				}
				if (magnitude <= 5)
				{
					this.player.setAngle(this.steerAngle);
					this.player.setTurnRate(0);
				}
				else if (diff > 0)
				{
					// A positive diff above 128 means the short way is backwards through 0, so the
					// sign flips; for example steerAngle 200 and angle 10 give diff 190 and a
					// negative rate.
					if (diff > 128)
					{
						if (this.comboCount > 1 && this.comboTimer > 0)
						{
							this.player.setTurnRate(-8846);
						}
						else
						{
							this.player.setTurnRate(-6553);
						}
					}
					else if (this.comboCount > 1 && this.comboTimer > 0)
					{
						this.player.setTurnRate(8846);
					}
					else
					{
						this.player.setTurnRate(6553);
					}
				}
				else if (diff > -128)
				{
					if (this.comboCount > 1 && this.comboTimer > 0)
					{
						this.player.setTurnRate(-8846);
					}
					else
					{
						this.player.setTurnRate(-6553);
					}
				}
				else if (this.comboCount > 1 && this.comboTimer > 0)
				{
					this.player.setTurnRate(8846);
				}
				else
				{
					this.player.setTurnRate(6553);
				}
			}
			// Player speed: a stunned player crawls, an active combo gives the fastest speed, and
			// otherwise the base speed applies.
			if (this.player.stunTime > 0)
			{
				this.player.speed = 838860;
			}
			else if (this.comboCount > 1 && this.comboTimer > 0)
			{
				this.player.speed = 2264923;
			}
			else
			{
				this.player.speed = 1677721;
			}
			// In arcade mode an actor is marked visible when its screen position lies within one
			// view width and height of the view centre, a box twice the view size; other modes
			// mark every actor visible. The flag gates wall collision below and the drawing of
			// kind 1 actors.
			Actor[] visible = this.actorList.activeActors;
			for (int i = 0; i < visible.length && visible[i] != null; i++)
			{
				Actor actor = visible[i];
				if (this.mapMode == MODE_ARCADE)
				{
					int px = tileToPixel(actor.getX());
					int py = tileToPixel(actor.getY());
					int sx = (this.viewW >> 1) + (px - this.cameraFocus[0]) + this.viewX;
					int sy = (this.viewH >> 1) + (py - this.cameraFocus[1]) + this.viewY;
					int cx = this.viewX + this.viewW / 2;
					int cy = this.viewY + this.viewH / 2;
					int vw = this.viewW;
					int vh = this.viewH;
					actor.visible = sx >= cx - vw && sx < cx + vw && sy >= cy - vh && sy < cy + vh;
				}
				else
				{
					actor.visible = true;
				}
			}
			this.actorList.update(dt);
			// Positions wrap into 0 up to the map size in world units; adding the size before %
			// handles a small negative overshoot, for example x = -100 with a width of 10240
			// becomes 10140.
			Actor[] all = this.actorList.actors;
			for (int i = 0; i < all.length && all[i] != null; i++)
			{
				Actor actor = all[i];
				int worldPxW = this.mapCols * 512;
				int worldPxH = this.mapRows * 512;
				actor.setPosition((actor.getX() + worldPxW) % worldPxW, (actor.getY() + worldPxH) % worldPxH);
			}
			updateActors(dt);
			updateTargets(dt);
			// slideActor resolves at most one wall contact per call, so it is repeated until it
			// reports no contact; only visible actors are checked.
			for (int i = 0; i < all.length && all[i] != null; i++)
			{
				Actor actor;
				if ((actor = all[i]).visible)
				{
					while (slideActor(actor))
					{
					}
				}
				if (actor.kind == 1)
				{
					// A stunned kind 1 actor crawls and spins with one of four random turn rates,
					// -13106 + (0 to 3) * 6553, that is -13106, -6553, 0 or 6553, and skips its
					// AI.
					if (actor.stunTime > 0)
					{
						actor.speed = 637534;
						actor.setTurnRate(-13106 + nextRandom() % 4 * 6553);
					}
					else
					{
						if (this.mapMode == MODE_RACE)
						{
							// Racers that have completed the whole route slow almost to a stop so
							// they do not keep driving the track.
							if (actor != this.player && actor.checkpoint >= this.maxTargets)
							{
								actor.speed = 184549;
							}
							else
							{
								actor.speed = 1845493;
							}
						}
						else if (this.mapMode == MODE_TAG)
						{
							actor.speed = 1677721;
						}
						else if (this.mapMode == MODE_DODGE)
						{
							actor.speed = 2013265;
						}
						else if (this.mapMode == MODE_TARGET)
						{
							actor.speed = 1677721;
						}
						else
						{
							actor.speed = 1275068;
						}
						updateActor(actor, dt);
					}
				}
			}
			updateFrames(dt);
			followCamera(this.player, dt);
			centerOnFocus(false);
			updateScore(dt);
			// Energy drains one unit per millisecond. Once the stage's score goal (stages 0–3) is
			// beaten, energy is capped at 100, so the run ends about 100 ms later and the result
			// screen reports the win.
			this.energy -= dt;
			if (this.mapMode == MODE_ARCADE && this.stageIndex < 4 && this.score > LevelData.scoreGoals[this.worldIndex][this.stageIndex] && this.energy > 100)
			{
				this.energy = 100;
			}
			if (this.mapMode == MODE_ARCADE && this.energy < 0)
			{
				requestState(4);
			}
			this.totalTime += dt;
			if (this.bonusTimer > 0)
			{
				this.bonusTimer -= dt;
			}
			if (this.textTimer > 0)
			{
				this.textTimer -= dt;
			}
			spawnHintBubble(dt);
			updateEffects(dt);
			return;
		}
		else if (this.state == 9)
		{
			this.elapsed += dt;
			Actor[] visible = this.actorList.activeActors;
			for (int i = 0; i < visible.length && visible[i] != null; i++)
			{
				Actor actor = visible[i];
				if (this.mapMode == MODE_ARCADE)
				{
					int px = tileToPixel(actor.getX());
					int py = tileToPixel(actor.getY());
					int sx = (this.viewW >> 1) + (px - this.cameraFocus[0]) + this.viewX;
					int sy = (this.viewH >> 1) + (py - this.cameraFocus[1]) + this.viewY;
					int cx = this.viewX + this.viewW / 2;
					int cy = this.viewY + this.viewH / 2;
					int vw = this.viewW;
					int vh = this.viewH;
					actor.visible = sx >= cx - vw && sx < cx + vw && sy >= cy - vh && sy < cy + vh;
				}
				else
				{
					actor.visible = true;
				}
			}
			this.actorList.update(dt);
			Actor[] all = this.actorList.actors;
			for (int i = 0; i < all.length && all[i] != null; i++)
			{
				Actor actor = all[i];
				int worldPxW = this.mapCols * 512;
				int worldPxH = this.mapRows * 512;
				actor.setPosition((actor.getX() + worldPxW) % worldPxW, (actor.getY() + worldPxH) % worldPxH);
			}
			updateActors(dt);
			for (int i = 0; i < all.length && all[i] != null; i++)
			{
				Actor actor;
				if ((actor = all[i]).visible)
				{
					while (slideActor(actor))
					{
					}
				}
				actor.speed = 1275068;
				updateActor(actor, dt);
			}
			updateFrames(dt);
			followCamera(this.player, dt);
			centerOnFocus(false);
			spawnHintBubble(dt);
			updateEffects(dt);
		}
	}

	/**
	 * Emits a trail effect half a car width behind the player every 50 ms. Adding 128 to the angle
	 * points backwards, sin(angle + 64) acts as cosine, and the one-third radius drop moves the
	 * puff toward the lower part of the car. Kind 5 effects are drawn under the actors.
	 */
	private void spawnHintBubble(int dt)
	{
		int angle = this.player.getAngle() + 128;
		int radius = pixelToTile(this.frames[0].getWidth() >> 1);
		int px = this.player.getX();
		int py = this.player.getY();
		if (this.bubbleCooldown > 0)
		{
			this.bubbleCooldown -= dt;
			return;
		}
		spawnEffect(px + (sin(angle + 64) * radius >> 16), py + (sin(angle) * radius >> 16) + radius / 3, 0, 500, 5);
		this.bubbleCooldown = 50;
	}

	private void setScreenSize(int width, int height)
	{
		this.screenWidth = width;
		this.screenHeight = height;
	}

	/**
	 * Visible columns are viewW / 36 rounded up, plus two spare so a partly shown tile at each
	 * edge still fits while scrolling; for example viewW 176 gives 4, then 5, then 7.
	 */
	private void computeTileGrid()
	{
		int cols = this.viewW / 36;
		int rows = this.viewH / 36;
		if (this.viewW % 36 != 0)
		{
			cols++;
		}
		if (this.viewH % 36 != 0)
		{
			rows++;
		}
		cols += 2;
		rows += 2;
		this.tilesX = cols;
		this.tilesY = rows;
	}

	/**
	 * Must run before any tile is stored, since setTile and redrawing depend on tilesX and tilesY.
	 * Filling with -1 makes every tile differ from any value setTile writes, so the first write
	 * always lands.
	 */
	private void initMap(int cols, int rows, int reqW, int reqH)
	{
		this.mapCols = cols;
		this.mapRows = rows;
		this.worldW = this.mapCols * 36;
		this.worldH = this.mapRows * 36;
		this.requestW = reqW;
		this.requestH = reqH;
		layoutView(false);
		computeTileGrid();
		this.tileData = new byte[this.mapCols * this.mapRows];
		for (int i = 0; i < this.mapCols * this.mapRows; i++)
		{
			this.tileData[i] = -1;
		}
	}

	/**
	 * The image holds only the tiles around the view, not the whole map; centerCameraOn keeps it
	 * filled as the camera moves.
	 */
	private void createMapImage()
	{
		this.mapImage = Image.createImage(this.tilesX * 36, this.tilesY * 36);
	}

	/**
	 * topOffset is read from frames 32 and 33, so sprite loading (state 1) must come before any
	 * call. With the HUD, the view starts below the strip and loses that much height; without it,
	 * the view is centred on the screen both ways.
	 */
	private void layoutView(boolean withHud)
	{
		this.topOffset = this.frames[32].getHeight() + this.frames[33].getHeight();
		this.topOffset += 6;
		if (withHud)
		{
			this.viewW = this.requestW;
			this.viewH = this.requestH - this.topOffset;
			this.viewX = this.screenWidth - this.viewW >> 1;
			this.viewY = this.topOffset;
			return;
		}
		this.viewW = this.requestW;
		this.viewH = this.requestH;
		this.viewX = this.screenWidth - this.viewW >> 1;
		this.viewY = this.screenHeight - this.viewH >> 1;
	}

	/**
	 * Clearing mapImage during a load means setTile only stores bytes and draws nothing until the
	 * full redraw done when the level starts.
	 */
	private void releaseMap()
	{
		this.tileData = null;
		this.mapImage = null;
	}

	/**
	 * Masks the signed byte to 0–255; there is no bounds check, so callers must pass coordinates
	 * inside the map.
	 */
	private int tileAt(int tx, int ty)
	{
		return this.tileData[ty * this.mapCols + tx] & 0xFF;
	}

	/**
	 * Tiles 5–9 are stored as 5 and 10–14 as 10, so each of those groups shares one sprite. If the
	 * tile is within one tile of the current image area and the image exists, it is redrawn into
	 * its ring slot right away: the world's background first for blocked tiles, then the tile
	 * sprite unless it is 87.
	 */
	private void setTile(int tx, int ty, int tile)
	{
		if (tile >= 5 && tile <= 9)
		{
			tile = 5;
		}
		if (tile >= 10 && tile <= 14)
		{
			tile = 10;
		}
		if (tileAt(tx, ty) == tile)
		{
			return;
		}
		if (tx < 0 || tx >= this.mapCols || ty < 0 || ty >= this.mapRows)
		{
			return;
		}
		this.tileData[ty * this.mapCols + tx] = (byte) tile;
		Sprite worldSprite = this.tileSprites[levelOrder[this.worldIndex]];
		if (tx < this.viewTileX - 1 || tx >= this.viewTileX + this.tilesX + 1 || ty < this.viewTileY - 1 || ty >= this.viewTileY + this.tilesY + 1 ||
				this.mapImage == null)
		{
			return;
		}
		Graphics graphics = this.mapImage.getGraphics();
		int localX = tx % this.tilesX;
		int localY = ty % this.tilesY;
		if (isBlockedTile(tile))
		{
			worldSprite.draw(graphics, localX * 36 + 18, localY * 36 + 18);
		}
		if (tile != 87)
		{
			this.tileSprites[tile].draw(graphics, localX * 36 + 18, localY * 36 + 18);
		}
	}

	/**
	 * Places the view centre at the target, clamps the camera to the map, and updates mapImage. If
	 * the camera moved at most one tile on each axis and instant is false, only the row or column
	 * entering the view is redrawn; otherwise all tiles are redrawn.
	 */
	private void centerCameraOn(int targetX, int targetY, boolean instant)
	{
		this.cameraX = targetX - (this.viewW >> 1);
		this.cameraY = targetY - (this.viewH >> 1);
		if (this.cameraX < 0)
		{
			this.cameraX = 0;
		}
		if (this.cameraY < 0)
		{
			this.cameraY = 0;
		}
		if (this.cameraX > this.worldW - this.viewW)
		{
			this.cameraX = this.worldW - this.viewW;
		}
		if (this.cameraY > this.worldH - this.viewH)
		{
			this.cameraY = this.worldH - this.viewH;
		}
		int tileX = this.cameraX / 36;
		int tileY = this.cameraY / 36;
		int dx = tileX - this.viewTileX;
		int dy = tileY - this.viewTileY;
		// Example: viewTileX 10 moving to 11 redraws source column 10 + tilesX into destination
		// index 10. Both map to ring slot 10 % tilesX, so the column leaving on the left is
		// overwritten by the one entering on the right.
		if (dx <= 1 && dy <= 1 && dx >= -1 && dy >= -1 && !instant)
		{
			if (dx >= 1)
			{
				int edgeX = this.viewTileX + this.tilesX;
				int edgeY = tileY;
				redrawTiles(edgeX, edgeY, 1, this.tilesY, tileX - 1, tileY);
			}
			if (dx <= -1)
			{
				redrawTiles(tileX, tileY, 1, this.tilesY, tileX, tileY);
			}
			if (dy >= 1)
			{
				redrawTiles(tileX, this.viewTileY + this.tilesY, this.tilesX, 1, tileX, tileY - 1);
			}
			if (dy <= -1)
			{
				redrawTiles(tileX, tileY, this.tilesX, 1, tileX, tileY);
			}
			// With no tile change there is nothing to redraw and viewTileX and viewTileY stay as
			// they are.
			if (dx == 0 && dy == 0)
			{
				return;
			}
		}
		else
		{
			redrawTiles(tileX, tileY, this.tilesX, this.tilesY, tileX, tileY);
		}
		this.viewTileX = tileX;
		this.viewTileY = tileY;
	}

	/**
	 * Copies a block of map tiles starting at (tx0, ty0) into mapImage, placing each at ring slot
	 * (dstX + dx) % tilesX and (dstY + dy) % tilesY. Tiles outside the map are skipped and keep
	 * whatever pixels that slot held; sprites are drawn at the tile centre, 18 pixels in.
	 */
	private void redrawTiles(int tx0, int ty0, int cols, int rows, int dstX, int dstY)
	{
		Graphics graphics = this.mapImage.getGraphics();
		Sprite worldSprite = this.tileSprites[levelOrder[this.worldIndex]];
		for (int dy = 0; dy < rows; dy++)
		{
			int ty = ty0 + dy;
			for (int dx = 0; dx < cols; dx++)
			{
				int tx;
				if ((tx = tx0 + dx) < 0 || tx >= this.mapCols || ty < 0 || ty >= this.mapRows)
				{
					continue;
				}
				byte tile = this.tileData[ty * this.mapCols + tx];
				int localX = (dstX + dx) % this.tilesX * 36;
				int localY = (dstY + dy) % this.tilesY * 36;
				if (isBlockedTile(tile))
				{
					worldSprite.draw(graphics, localX + 18, localY + 18);
				}
				if (tile != 87)
				{
					this.tileSprites[tile].draw(graphics, localX + 18, localY + 18);
				}
			}
		}
	}

	/**
	 * When the view does not fill the screen, the margin is painted in two colour bands with a
	 * one-pixel line just above the view. The wrap-around image is then drawn four times, shifted
	 * by the camera position modulo its size, so the wrap seam is always covered; for example mapW
	 * 252 and cameraX 300 give copies at vx - 48 and vx + 204.
	 */
	private void drawMap(Graphics graphics)
	{
		int vw = this.viewW;
		int vh = this.viewH;
		int vx = this.viewX;
		int vy = this.viewY;
		if (this.viewW < this.screenWidth || this.viewH < this.screenHeight)
		{
			int colorTop;
			int colorBottom;
			if (this.mapMode == MODE_ARCADE)
			{
				colorTop = 8355711;
				colorBottom = 8355711;
			}
			else
			{
				colorTop = 7185408;
				colorBottom = 8633088;
			}
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(colorTop);
			graphics.fillRect(0, 0, this.screenWidth, this.viewY >> 1);
			graphics.setColor(colorBottom);
			graphics.fillRect(0, this.viewY >> 1, this.screenWidth, this.screenHeight - (this.viewY >> 1));
			graphics.setColor(796);
			graphics.fillRect(0, this.viewY - 1, this.screenWidth, 1);
		}
		graphics.setClip(vx, vy, vw, vh);
		int mapW = this.tilesX * 36;
		int mapH = this.tilesY * 36;
		int offX = this.cameraX % mapW;
		int offY = this.cameraY % mapH;
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at the
		// given point.
		graphics.drawImage(this.mapImage, -offX + vx, -offY + vy, 20);
		graphics.drawImage(this.mapImage, mapW - offX + vx, -offY + vy, 20);
		graphics.drawImage(this.mapImage, -offX + vx, mapH - offY + vy, 20);
		graphics.drawImage(this.mapImage, mapW - offX + vx, mapH - offY + vy, 20);
	}

	/**
	 * Angles use 256 steps per turn, so masking with 0xff wraps any angle, including negative
	 * ones; sin(a + 64) gives the cosine. Values are fractions scaled by 65536, which callers undo
	 * with a right shift of 16.
	 */
	public static int sin(int angle)
	{
		return sineTable[angle & 0xff];
	}

	/**
	 * The first half-cycle is produced by a fixed-point rotation recurrence, doubled to the 65536
	 * scale; the second half is the negated first half, because sin(a + 128) = -sin(a).
	 */
	private static void initSineTable()
	{
		if (sineTable != null)
		{
			return;
		}
		sineTable = new int[256];
		int value = 0;
		int velocity = 0x8000;
		int index;
		for (index = 0; index < 128; index++)
		{
			sineTable[index] = value << 1;
			velocity -= value * 804 >> 15;
			value += velocity * 804 >> 15;
		}
		while (index < 256)
		{
			if (index < 128)
			{
				sineTable[index] = sineTable[63 - (index - 64)];
			}
			else
			{
				sineTable[index] = -sineTable[index - 128];
			}
			index++;
		}
	}

	/**
	 * Multiply-add step whose result is shifted right by 16 and kept as the new seed; the returned
	 * value is 0–65535, so callers can take % n without getting negatives.
	 */
	private int nextRandom()
	{
		this.randomSeed = this.randomSeed * 0x19660d + 0x3c6ef35f;
		this.randomSeed >>= 16;
		return this.randomSeed & 0xffff;
	}

	/**
	 * 512 world units span one 36-pixel tile; for example 1024 units become 72 pixels, with
	 * integer division rounding toward zero.
	 */
	private static int tileToPixel(int worldUnits)
	{
		return worldUnits * 36 / 512;
	}

	/**
	 * Inverse of tileToPixel; for example 18 pixels become 256 units, half a tile.
	 */
	private static int pixelToTile(int pixels)
	{
		return pixels * 512 / 36;
	}

	/**
	 * Arcade only: other selections leave entities untouched. With initial, the fixed spots read
	 * from the level become stars or diamonds, with diamonds capped at LevelData.bonusLimits for
	 * the world. Otherwise rows from..to-1 get random tiles and the heart, bag or letter kind for
	 * their range.
	 */
	private void spawnEntities(boolean initial, int from, int to)
	{
		if (this.game.selection != 0)
		{
			return;
		}
		if (initial)
		{
			int bonusesGiven = 0;
			for (int idx = 0; idx < this.spawnCount; idx++)
			{
				int kind;
				// A diamond drawn after the cap is reached becomes a star instead, so the cap
				// limits diamonds without changing the number of fixed pickups.
				if ((kind = nextRandom() % 2) == 1)
				{
					if (bonusesGiven < LevelData.bonusLimits[this.worldIndex])
					{
						bonusesGiven++;
					}
					else
					{
						kind = 0;
					}
				}
				this.entities[idx][2] = kind;
				this.entities[idx][3] = 0;
			}
			return;
		}
		for (int idx = from; idx < to; idx++)
		{
			int tx = 0;
			int ty = 0;
			int retry = 1;
			while (retry != 0)
			{
				tx = nextRandom() % this.mapCols;
				ty = nextRandom() % this.mapRows;
				retry = 0;
				// A spot is rejected if it is not floor, lies within one tile of the start on both
				// axes, or shares a tile with any earlier row, including the fixed spots; each
				// rejection reseeds from the clock before trying again.
				if (!isWalkableTile(tx, ty) || Math.abs(tx - this.startX / 512) < 2 && Math.abs(ty - this.startY / 512) < 2)
				{
					retry = 1;
				}
				else
				{
					for (int j = 0; j < idx; j++)
					{
						int ox = this.entities[j][0] / 512;
						int oy = this.entities[j][1] / 512;
						if (tx == ox && ty == oy)
						{
							retry = 1;
							j = idx;
						}
					}
				}
				if (retry != 0)
				{
					this.randomSeed = (int) System.currentTimeMillis();
				}
			}
			int baseX = tx * 512;
			int baseY = ty * 512;
			int entityType = ENT_HEART;
			if (idx >= this.spawnCount + LevelData.pickupCounts[this.worldIndex][this.stageIndex * 3] + LevelData.pickupCounts[this.worldIndex][this.stageIndex * 3 + 1])
			{
				entityType = ENT_LETTER;
			}
			else if (idx >= this.spawnCount + LevelData.pickupCounts[this.worldIndex][this.stageIndex * 3])
			{
				entityType = ENT_BAG;
			}
			// Pickups sit at the centre of their tile, 256 units in on each axis.
			int cx = baseX + 256;
			int cy = baseY + 256;
			this.entities[idx][0] = cx;
			this.entities[idx][1] = cy;
			this.entities[idx][2] = entityType;
			this.entities[idx][3] = 0;
		}
	}

	/**
	 * Arcade only. Hidden pickups count back toward visibility, the combo expires, and every
	 * visible pickup the player's box overlaps is collected. Each kind has its own points, and
	 * stars and diamonds also show a banner.
	 */
	private void updateTargets(int dt)
	{
		if (this.mapMode != MODE_ARCADE)
		{
			return;
		}
		for (int i = 0; i < this.entities.length; i++)
		{
			// Diamonds are skipped here, so a collected diamond stays hidden for the rest of the
			// run, while other kinds return after 120000 ms.
			if (this.entities[i][2] != ENT_DIAMOND)
			{
				this.entities[i][3] += dt;
			}
		}
		if (this.comboCount > 1)
		{
			this.comboTimer -= dt;
			if (this.comboTimer <= 0)
			{
				this.comboTimer = 0;
				this.comboCount = 1;
			}
		}
		for (int i = 0; i < this.entities.length; i++)
		{
			int kind;
			if ((kind = this.entities[i][2]) == -1)
			{
				continue;
			}
			if (this.entities[i][3] < 0)
			{
				continue;
			}
			int spriteIdx = this.spriteIndexTable[kind];
			// The collision box is the pickup sprite's size converted to world units and centred
			// on the pickup.
			int bw = pixelToTile(this.frames[spriteIdx].getWidth());
			int bh = pixelToTile(this.frames[spriteIdx].getHeight());
			int bx = this.entities[i][0] - (bw >> 1);
			int by = this.entities[i][1] - (bh >> 1);
			if (!this.player.intersects(bx, by, bw, bh))
			{
				continue;
			}
			switch (kind)
			{
			case ENT_STAR:
				// Points are multiplied by the combo before comboCount rises: the first star
				// scores 50 and makes the combo 2, so a heart taken during the next 6000 ms scores
				// 200.
				awardPoints(50);
				this.comboCount++;
				this.comboTimer = 6000;
				this.popupLines = Menu.wrapText(new StringBuffer().append(this.bannerTexts[0]).append("\\nx").append(this.comboCount).toString(), DCWedding.fontSmall, this.screenWidth - 4);
				this.textTimer = 1500;
				this.comboText = new StringBuffer().append("x").append(this.comboCount).toString();
				break;
			case ENT_DIAMOND:
				// A diamond adds 5000 ms of energy, capped at maxEnergy, and starts the bar flash.
				this.energy += 5000;
				awardPoints(50);
				if (this.energy > this.maxEnergy)
				{
					this.energy = this.maxEnergy;
				}
				this.bonusTimer = 1000;
				this.popupLines = Menu.wrapText(this.bannerTexts[1], DCWedding.fontSmall, this.screenWidth - 4);
				this.textTimer = 1500;
				break;
			case ENT_HEART:
				awardPoints(100);
				break;
			case ENT_BAG:
				awardPoints(300);
				break;
			case ENT_LETTER:
				awardPoints(500);
				break;
			default:
				break;
			}
			// Hides the pickup until its timer climbs back to 0 in updateTargets.
			this.entities[i][3] = -120000;
		}
	}

	/**
	 * Arcade only. Draws each visible pickup whose centre is within half its sprite size of the
	 * view, layered as a shared base frame 12, a kind-specific frame for hearts (13), bags (14)
	 * and letters (15), and then the item itself.
	 */
	private void drawTargets(Graphics graphics)
	{
		if (this.mapMode != MODE_ARCADE)
		{
			return;
		}
		int originX = this.cameraFocus[0] - (this.viewW >> 1);
		int originY = this.cameraFocus[1] - (this.viewH >> 1);
		int vw = this.viewW;
		int vh = this.viewH;
		for (int idx = 0; idx < this.entities.length; idx++)
		{
			int kind;
			if ((kind = this.entities[idx][2]) == -1)
			{
				continue;
			}
			if (this.entities[idx][3] < 0)
			{
				continue;
			}
			int spriteIdx = this.spriteIndexTable[kind];
			int sw = this.frames[spriteIdx].getWidth();
			int sh = this.frames[spriteIdx].getHeight();
			int px = tileToPixel(this.entities[idx][0]);
			int py = tileToPixel(this.entities[idx][1]);
			if (px < originX - (sw >> 1) || px >= originX + vw + (sw >> 1))
			{
				continue;
			}
			if (py < originY - (sh >> 1) || py >= originY + vh + (sh >> 1))
			{
				continue;
			}
			int dx = (this.viewW >> 1) + (px - this.cameraFocus[0]) + this.viewX;
			int dy = (this.viewH >> 1) + (py - this.cameraFocus[1]) + this.viewY;
			this.frames[12].draw(graphics, dx, dy);
			if (kind == ENT_HEART)
			{
				this.frames[13].draw(graphics, dx, dy);
			}
			else if (kind == ENT_BAG)
			{
				this.frames[14].draw(graphics, dx, dy);
			}
			else if (kind == ENT_LETTER)
			{
				this.frames[15].draw(graphics, dx, dy);
			}
			this.frames[spriteIdx].draw(graphics, dx, dy);
		}
	}

	/**
	 * Never switches directly: it parks the screen in state 12 so the switch happens at the start
	 * of the next update, and render draws nothing for that frame.
	 */
	private void requestState(int next)
	{
		this.state = 12;
		this.pendingState = next;
	}

	/**
	 * Applies a pending state. A request for state 2 becomes the 3100 ms countdown state 10.
	 * Music, menu and soft keys are refreshed after state is assigned, since each of them reads
	 * the new state.
	 */
	private void changeState(int next)
	{
		this.pendingState = -1;
		if (next == 2)
		{
			next = 10;
			this.countdown = 3100;
		}
		this.transitionTimer = 800;
		this.state = next;
		this.game.updateMusic();
		setupMenu();
		setupCommands();
		this.stateTimer = 0;
		this.game.repaintNeeded = true;
		// Entering the intro removes every actor; i is stepped back after each removal so the same
		// slot is checked again.
		if (this.state == 9)
		{
			this.elapsed = 0;
			Actor[] all = this.actorList.actors;
			for (int i = 0; i < all.length; i++)
			{
				Actor actor;
				if ((actor = all[i]) != null)
				{
					this.actorList.remove(actor);
					i--;
				}
			}
			// Picks the intro car variant from the stored score: 0 gives 3 and 4 or more gives -1,
			// with world 0 in mode 1 forced to 1.
			this.actorKind = 3 - Math.min(4, this.game.scores[this.worldIndex][this.mode]);
			if (this.worldIndex == 0 && this.mode == 1)
			{
				this.actorKind = 1;
			}
			int[][][] shapes = readWallShapes(0);
			this.player = Actor.create(0, this.actorKind, 550, shapes);
			this.actorList.add(this.player);
			// Node 0 is never picked as a start; the random spot lies between 1 and
			// spawnPoints.length - 1.
			int spot = 1 + nextRandom() % (this.spawnPoints.length - 1);
			int[] pt = this.spawnPoints[spot];
			placeActor(this.player, pt[0], pt[1]);
			this.player.setAngle(0);
			this.player.lastNode = spot;
			assignPath(this.player, -1);
			this.dialog = new String[2][];
			// Wrapped to ten screen widths so the text stays on one long line, which
			// drawResultPanel scrolls as a marquee.
			this.dialog[0] = Menu.wrapText(Platform.getString(63), DCWedding.fontSmall, 10 * this.screenWidth);
			String text = "Do nothing";
			String arg1 = "0";
			String arg2 = "0";
			// The goal text depends on the selection and world; for arcade from stage 4 on, the
			// goal shown is the stored best score rather than a fixed goal.
			if (this.game.selection == 0)
			{
				text = Platform.getString(57);
				arg1 = new StringBuffer().append(LevelData.scoreGoals[this.worldIndex][this.stageIndex]).append("").toString();
				if (this.stageIndex >= 4)
				{
					arg1 = new StringBuffer().append(this.game.bestTimes[this.worldIndex]).append("").toString();
				}
			}
			else if (this.worldIndex == 1)
			{
				text = Platform.getString(58);
				arg1 = new StringBuffer().append(LevelData.collectTimes[this.stageIndex] / 1000).append("").toString();
				if (this.game.scores[this.worldIndex][1] >= 4)
				{
					arg2 = new StringBuffer().append(this.game.bestTimes[5] + 1).append("").toString();
				}
				else
				{
					arg2 = new StringBuffer().append(LevelData.collectGoals[this.stageIndex]).append("").toString();
				}
			}
			else if (this.worldIndex == 0)
			{
				text = Platform.getString(59);
				arg1 = new StringBuffer().append(LevelData.dodgeGoals[this.stageIndex] / 1000).append("").toString();
			}
			else if (this.worldIndex == 2)
			{
				text = Platform.getString(60);
				arg1 = new StringBuffer().append(LevelData.holdGoals[this.stageIndex] / 1000).append("").toString();
			}
			else if (this.worldIndex == 4)
			{
				text = Platform.getString(62);
				if (this.game.scores[this.worldIndex][1] >= 4)
				{
					arg1 = new StringBuffer().append(this.game.bestTimes[6] + 1).append("").toString();
				}
				else
				{
					arg1 = new StringBuffer().append(LevelData.hitGoals[this.stageIndex]).append("").toString();
				}
			}
			else if (this.worldIndex == 3)
			{
				text = Platform.getString(61);
				arg1 = new StringBuffer().append(LevelData.raceOpponents[this.stageIndex]).append("").toString();
			}
			// Both arguments are always passed; strings that use only one ignore the other.
			this.dialog[1] = Menu.wrapText(Platform.format(text, new String[]{arg1, arg2}), DCWedding.fontBig, this.screenWidth - 2);
		}
		// Clears any turning left over from key presses made before the switch.
		if (this.player != null)
		{
			this.player.setTurnRate(0);
		}
	}

	/**
	 * Applies the mode's rules to the player once per play frame: race checkpoint triggers and
	 * finishing, dodge survival and opponent recycling, checkpoint collection, tag holding time,
	 * or the arcade collision cooldown. In every non-arcade mode it then drains timeLeft and ends
	 * the level on timeout or goal.
	 */
	private void updateActors(int dt)
	{
		Actor[] all = this.actorList.actors;
		if (this.mapMode == MODE_RACE)
		{
			int node = this.pathOrder[this.player.checkpoint];
			int side;
			// side is 0 for the first node, 1 when this node's y differs from the previous node's
			// y, and 2 otherwise. The trigger box is widened by 1024 units across the direction of
			// travel (padA horizontally for side 1, padB vertically for side 2), or by 256 on all
			// sides at the first node.
			int padA = (side = this.player.checkpoint == 0 ? 0 : this.spawnPoints[node][1] != this.spawnPoints[this.pathOrder[this.player.checkpoint - 1]][1] ? 1 : 2) == 0 ? 256
					: side == 1 ? 1024 : 0;
			int padB = side == 0 ? 256 : side == 2 ? 1024 : 0;
			rankOf(this.player);
			if (overlapsRect(this.player, this.spawnPoints[node][1] * 512 - padB, this.spawnPoints[node][0] * 512 - padA, (this.spawnPoints[node][1] + 1) * 512 + padB,
					(this.spawnPoints[node][0] + 1) * 512 + padA))
			{
				this.player.checkpoint = this.player.checkpoint + 1;
			}
			// A finished race counts as won only if the player ranks first; timeLeft = -1 then
			// ends it on this frame.
			if (this.player.checkpoint >= this.maxTargets)
			{
				if (this.currentRank <= 1)
				{
					this.progress = this.targetCount;
				}
				this.timeLeft = -1;
			}
			else if (this.timeLeft < 10000)
			{
				this.timeLeft += 50000;
			}
		}
		else if (this.mapMode == MODE_DODGE)
		{
			this.progress += dt;
			int ptx = this.player.getX() / 512;
			int pty = this.player.getY() / 512;
			// Once 30 seconds pass, the first opponent found outside a window ahead of the player
			// is moved near the player on the side the car faces; resetting idleTimer stops the
			// rest of this scan, so at most one actor moves per 30 seconds.
			this.idleTimer += dt;
			for (int i = 0; i < all.length && all[i] != null; i++)
			{
				Actor actor;
				if ((actor = all[i]) != this.player && this.idleTimer > 30000)
				{
					int ax = actor.getX() / 512;
					int ay = actor.getY() / 512;
					int quadrant;
					// quadrant is the heading rounded to the nearest quarter turn: 0 faces +x, 1
					// faces +y, 2 faces -x and 3 faces -y, because angle + 32 shifts the
					// boundaries halfway between the axes.
					if ((quadrant = (this.player.getAngle() + 32) % 256 / 64) == 0)
					{
						if (ax + 7 < ptx || ax > ptx + 28 || Math.abs(ay - pty) > 14)
						{
							placeActor(actor, Math.min(ptx + 5, this.mapCols - 1), Math.min(pty + 3, this.mapRows - 1));
							this.idleTimer = 0;
						}
					}
					else if (quadrant == 1)
					{
						if (ay + 7 < pty || ay > pty + 28 || Math.abs(ax - ptx) > 14)
						{
							placeActor(actor, Math.min(ptx + 3, this.mapCols - 1), Math.min(pty + 5, this.mapRows - 1));
							this.idleTimer = 0;
						}
					}
					else if (quadrant == 2)
					{
						if (ax + 28 < ptx || ax > ptx + 7 || Math.abs(ay - pty) > 14)
						{
							placeActor(actor, Math.min(ptx - 5, this.mapCols - 1), Math.min(pty + 3, this.mapRows - 1));
							this.idleTimer = 0;
						}
					}
					else if (quadrant == 3 && (ay + 28 < pty || ay > pty + 7 || Math.abs(ax - ptx) > 14))
					{
						placeActor(actor, Math.min(ptx + 3, this.mapCols - 1), Math.min(pty - 5, this.mapRows - 1));
						this.idleTimer = 0;
					}
				}
			}
		}
		else if (this.mapMode == MODE_CHECKPOINTS)
		{
			// The current checkpoint is a tile index. Its box is padded by half a tile on every
			// side, with the row passed as top and the column as left, as overlapsRect expects.
			int tile = this.pathOrder[this.player.checkpoint];
			if (overlapsRect(this.player, tile / this.mapCols * 512 - 256, tile % this.mapCols * 512 - 256, (tile / this.mapCols + 1) * 512 + 256, (tile % this.mapCols + 1) * 512 + 256))
			{
				this.progress++;
				this.player.checkpoint = this.player.checkpoint + 1;
				// Near the end of the route it is rebuilt: the upcoming target becomes entry 0 and
				// a new chain follows, so checkpoints never run out while progress keeps counting.
				if (this.player.checkpoint > this.pathOrder.length - 2)
				{
					this.pathOrder[0] = this.pathOrder[this.player.checkpoint];
					for (int i = 1; i < this.pathOrder.length; i++)
					{
						this.pathOrder[i] = randomNearbyTile(this.pathOrder[i - 1] % this.mapCols, this.pathOrder[i - 1] / this.mapCols);
					}
					this.player.checkpoint = 0;
				}
			}
		}
		else if (this.mapMode == MODE_TAG)
		{
			if (this.focusTimer >= 0)
			{
				this.focusTimer -= dt;
			}
			// Tag progress is the time the player holds the tag.
			if (this.focusActor == this.player)
			{
				this.progress += dt;
			}
		}
		else if (this.mapMode == MODE_ARCADE && this.cooldown > 0)
		{
			this.cooldown -= dt;
		}
		if (this.mapMode != MODE_ARCADE)
		{
			this.timeLeft -= dt;
			if (this.timeLeft <= 0 || this.progress >= this.targetCount)
			{
				finishLevel();
			}
		}
	}

	/**
	 * Tiles below 15 are driveable; tiles with tileData -1 read as 255 and are not.
	 */
	private static boolean isFloorTile(int tile)
	{
		if (tile < 15)
		{
			return true;
		}
		return false;
	}

	/**
	 * Anything outside the map counts as wall, which keeps placement and path searches inside the
	 * map.
	 */
	private boolean isWalkableTile(int tx, int ty)
	{
		if (tx >= 0 && tx < this.mapCols && ty >= 0 && ty < this.mapRows)
		{
			int cx = Math.max(0, Math.min(this.mapCols - 1, tx));
			int cy = Math.max(0, Math.min(this.mapRows - 1, ty));
			return isFloorTile(this.tileData[cy * this.mapCols + cx] & 0xff);
		}
		return false;
	}

	/**
	 * Tiles above 4 get the world background drawn under their own sprite.
	 */
	private static boolean isBlockedTile(int tile)
	{
		if (tile > 4)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns true when it moved the actor. If the actor's centre tile is wall, it is pushed
	 * toward the nearest open side in steps of a quarter tile times the ring size; otherwise the
	 * four diagonal and then the four straight neighbours are tested, and the first contact found
	 * is resolved.
	 */
	private boolean slideActor(Actor actor)
	{
		boolean moved = false;
		int tx = actor.getX() / 512;
		int ty = actor.getY() / 512;
		if (!isWalkableTile(tx, ty))
		{
			// Push the actor out of a wall, searching in growing rings
			boolean found = false;
			int step = 1;
			while (!found)
			{
				if (isWalkableTile(tx - step, ty))
				{
					actor.setPosition(actor.getX() - 128 * step, actor.getY());
					found = true;
				}
				else if (isWalkableTile(tx + step, ty))
				{
					actor.setPosition(actor.getX() + 128 * step, actor.getY());
					found = true;
				}
				if (isWalkableTile(tx, ty + step))
				{
					actor.setPosition(actor.getX(), actor.getY() + 128 * step);
					found = true;
				}
				else if (isWalkableTile(tx, ty - step))
				{
					actor.setPosition(actor.getX(), actor.getY() - 128 * step);
					found = true;
				}
				// When no straight neighbour is open at this ring size, open diagonal tiles decide
				// which way to push on each axis.
				if (!found)
				{
					if (!isWalkableTile(tx - step, ty - step) && !isWalkableTile(tx - step, ty + step))
					{
						if (isWalkableTile(tx + step, ty - step) || isWalkableTile(tx + step, ty + step))
						{
							actor.setPosition(actor.getX() + 128 * step, actor.getY());
							found = true;
						}
					}
					else
					{
						actor.setPosition(actor.getX() - 128 * step, actor.getY());
						found = true;
					}
					if (!isWalkableTile(tx + step, ty + step) && !isWalkableTile(tx - step, ty + step))
					{
						if (isWalkableTile(tx + step, ty - step) || isWalkableTile(tx - step, ty - step))
						{
							actor.setPosition(actor.getX(), actor.getY() - 128 * step);
							found = true;
						}
					}
					else
					{
						actor.setPosition(actor.getX(), actor.getY() + 128 * step);
						found = true;
					}
				}
				step++;
			}
			moved = true;
		}
		else if (resolveDiagonal(actor, tx, ty, -1, -1, 32, 0, 64) || resolveDiagonal(actor, tx, ty, 1, -1, 96, 128, 64)
				|| resolveDiagonal(actor, tx, ty, -1, 1, 224, 0, 192) || resolveDiagonal(actor, tx, ty, 1, 1, 160, 128, 192) || resolveStraight(actor, tx, ty, 0, -1, 64)
				|| resolveStraight(actor, tx, ty, 0, 1, 192) || resolveStraight(actor, tx, ty, -1, 0, 0) || resolveStraight(actor, tx, ty, 1, 0, 128))
		{
			moved = true;
		}
		return moved;
	}

	/**
	 * Handles contact with the diagonal tile at (dx, dy). If both tiles next to it along the axes
	 * are open, it is a lone corner: the actor is deflected by cornerAngle and backed away 32
	 * units per step until it no longer touches it. Otherwise it is deflected against each closed
	 * side and snapped flush to it.
	 */
	private boolean resolveDiagonal(Actor actor, int tx, int ty, int dx, int dy, int cornerAngle, int angleX, int angleY)
	{
		boolean hit = false;
		int nx = tx + dx;
		int ny = ty + dy;
		if (!isWalkableTile(nx, ny) && touchesWall(actor, nx, ny))
		{
			hit = true;
			int x = actor.getX();
			int y = actor.getY();
			int[][] corners = actor.getCorners();
			boolean openX = isWalkableTile(nx, ty);
			boolean openY = isWalkableTile(tx, ny);
			if (openX && openY)
			{
				actor.deflect(cornerAngle);
				int cx;
				int cy;
				for (; !isWalkableTile(nx, ny) && touchesWall(actor, nx, ny); nx = cx + dx, ny = cy + dy)
				{
					x += -dx * 512 >> 4;
					y += -dy * 512 >> 4;
					actor.setPosition(x, y);
					cx = x / 512;
					cy = y / 512;
				}
			}
			else
			{
				if (!openX)
				{
					actor.deflect(angleX);
					// Corner offsets are used as top [0], right [1], bottom [2] and left [3]; the
					// left corner is placed on the right edge of a wall on the left, and the right
					// corner on the left edge of a wall on the right.
					if (dx == -1)
					{
						x = (nx + 1) * 512 - corners[3][0];
					}
					else if (dx == 1)
					{
						x = nx * 512 - corners[1][0];
					}
				}
				if (!openY)
				{
					actor.deflect(angleY);
					if (dy == -1)
					{
						y = (ny + 1) * 512 - corners[0][1];
					}
					else if (dy == 1)
					{
						y = ny * 512 - corners[2][1];
					}
				}
				actor.setPosition(x, y);
			}
		}
		return hit;
	}

	/**
	 * Deflects the actor by angle and places its facing corner on the wall tile's edge.
	 * overlapsRect uses strict comparisons, so a corner lying exactly on the edge no longer counts
	 * as touching and the loop can stop.
	 */
	private boolean resolveStraight(Actor actor, int tx, int ty, int dx, int dy, int angle)
	{
		boolean hit = false;
		int nx = tx + dx;
		int ny = ty + dy;
		if (!isWalkableTile(nx, ny) && touchesWall(actor, nx, ny))
		{
			hit = true;
			int x = actor.getX();
			int y = actor.getY();
			actor.deflect(angle);
			int[][] corners = actor.getCorners();
			while (touchesWall(actor, nx, ny))
			{
				if (dy == -1)
				{
					y = (ny + 1) * 512 - corners[0][1];
				}
				else if (dy == 1)
				{
					y = ny * 512 - corners[2][1];
				}
				else if (dx == -1)
				{
					x = (nx + 1) * 512 - corners[3][0];
				}
				else if (dx == 1)
				{
					x = nx * 512 - corners[1][0];
				}
				actor.setPosition(x, y);
			}
		}
		return hit;
	}

	/**
	 * Arguments are in the order top, left, bottom, right. Only the actor's corner points are
	 * tested, each needing to lie strictly inside.
	 */
	private static boolean overlapsRect(Actor actor, int top, int left, int bottom, int right)
	{
		boolean inside = false;
		int x = actor.getX();
		int y = actor.getY();
		int[][] corners = actor.getCorners();
		for (int k = 0; k < corners.length; k++)
		{
			int cx = x + corners[k][0];
			int cy = y + corners[k][1];
			inside |= cx > left && cx < right && cy > top && cy < bottom;
		}
		return inside;
	}

	/**
	 * One tile's box in world units; placeActor also uses this to see whether another actor
	 * already covers a candidate tile.
	 */
	private boolean touchesWall(Actor actor, int tx, int ty)
	{
		return overlapsRect(actor, ty * 512, tx * 512, (ty + 1) * 512, (tx + 1) * 512);
	}

	/**
	 * Outside the intro, the camera looks ahead 30 percent of the view in the car's heading,
	 * smoothed over frames with a weight that depends on dt: blend is 0 at dt 5 and 65536 at dt
	 * 100, so the weight moves from the 1310 term to the 9830 term as frames get longer. The focus
	 * is then clamped so the view stays inside the map.
	 */
	private void followCamera(Actor actor, int dt)
	{
		if (this.state != 9)
		{
			int x = actor.getX();
			int y = actor.getY();
			int angle;
			int cos = sin((angle = actor.getAngle()) + 64);
			int sn = sin(angle);
			int leadX = cos * this.viewW * 30 / 100;
			int leadY = sn * this.viewH * 30 / 100;
			int blend = (dt - 5 << 16) / 95;
			int weight = Actor.fixedMul(1310, 65536 - blend) + Actor.fixedMul(9830, blend);
			this.camOffsetX = Actor.fixedMul(leadX, weight) + Actor.fixedMul(this.camOffsetX, 65536 - weight);
			this.camOffsetY = Actor.fixedMul(leadY, weight) + Actor.fixedMul(this.camOffsetY, 65536 - weight);
			this.cameraFocus[0] = tileToPixel(x) + (this.camOffsetX >> 16);
			this.cameraFocus[1] = tileToPixel(y) + (this.camOffsetY >> 16);
		}
		else
		{
			this.cameraFocus[0] = tileToPixel(actor.getX());
			this.cameraFocus[1] = tileToPixel(actor.getY());
		}
		if (this.cameraFocus[0] < this.viewW >> 1)
		{
			this.cameraFocus[0] = this.viewW >> 1;
		}
		if (this.cameraFocus[1] < this.viewH >> 1)
		{
			this.cameraFocus[1] = this.viewH >> 1;
		}
		if (this.cameraFocus[0] > this.worldW - (this.viewW >> 1))
		{
			this.cameraFocus[0] = this.worldW - (this.viewW >> 1);
		}
		if (this.cameraFocus[1] > this.worldH - (this.viewH >> 1))
		{
			this.cameraFocus[1] = this.worldH - (this.viewH >> 1);
		}
	}

	private void centerOnFocus(boolean instant)
	{
		centerCameraOn(this.cameraFocus[0], this.cameraFocus[1], instant);
	}

	/**
	 * Advances the shared animations once per play frame; the waypoint arrows 19–23 move only in
	 * modes that draw them, and the hit marker in slot 41 stops once it has finished.
	 */
	private void updateFrames(int dt)
	{
		for (int i = 0; i < this.spriteIndexTable.length; i++)
		{
			Sprite sprite;
			if ((sprite = this.frames[this.spriteIndexTable[i]]) != null)
			{
				sprite.advance(dt);
			}
		}
		for (int i = 12; i <= 15; i++)
		{
			if (this.frames[i] != null)
			{
				this.frames[i].advance(dt);
			}
		}
		this.frames[24].advance(dt);
		this.frames[25].advance(dt);
		this.frames[26].advance(dt);
		this.frames[27].advance(dt);
		this.frames[37].advance(dt);
		this.frames[38].advance(dt);
		if (this.mapMode == MODE_RACE || this.mapMode == MODE_CHECKPOINTS)
		{
			this.frames[19].advance(dt);
			this.frames[20].advance(dt);
			this.frames[21].advance(dt);
			this.frames[22].advance(dt);
			this.frames[23].advance(dt);
		}
		if (this.frames[36] != null)
		{
			this.frames[36].advance(dt);
		}
		if (this.frames[41] != null && !this.frames[41].isFinished())
		{
			this.frames[41].advance(dt);
		}
	}

	/**
	 * Loads one sprite list entry: entries below 88 go to tileSprites and the rest to frames[index
	 * - 88], while -1 entries leave the slot empty. With ordered set, index is a position in
	 * drawOrder, so state 1 reads resources in rising id order. The garbage collector is run first
	 * to free memory before each load.
	 */
	private void loadSprite(int index, boolean ordered)
	{
		System.gc();
		// Entries 97–99 select a resource by worldIndex; all other entries are fixed.
		int[] ids = {393313, 393315, 393317, 393319, 393321, 393323, -1, -1, -1, -1, 393325, -1, -1, -1, -1, 393327,
				458753, 458755, 458757, 458759, 458761, 458763, 458765, 458767, 458769, 458772, 458775, 458776, 458777,
				458778, 458780, 458782, 458784, 458786, 458788, 458790, 458792, 458794, 458796, 458798, 458800, 458802,
				458804, 458806, 458808, 458811, 458813, 458815, 458817, 458819, 524289, 524291, 524293, 524296, 524298,
				524300, 524302, 524304, 524306, 524308, 524310, 524312, 524314, 524316, 524318, 524320, 524322, 524324,
				524326, 524329, 524331, 589825, 589827, 589829, 589831, 589833, 589835, 589837, 589839, 589841, 589843,
				589845, 589848, 589850, 589852, 589854, 589855, 393313, 262222, 327681, 327682, 327711, -1, -1, -1,
				393264, 393262, this.worldIndex == 0 ? 393223 : this.worldIndex == 1 ? 393229 : this.worldIndex == 2 ? 393235 : this.worldIndex == 3 ? 393242 : 393248,
				this.worldIndex == 0 ? 393225 : this.worldIndex == 1 ? 393231 : this.worldIndex == 2 ? 393238 : this.worldIndex == 3 ? 393244 : 393250,
				this.worldIndex == 0 ? 393227 : this.worldIndex == 1 ? 393233 : this.worldIndex == 2 ? 393240 : this.worldIndex == 3 ? 393246 : 393252, 393254, 393255, 393260,
				393261, 393301, 327795, -1, 327797, 393221, 393219, 393217, 327809, 327783, 327771, 327775, 327779,
				327791, 327787, 393273, 393295, 393275, 393288, 393291, 393266, 393272, 327740, 327745, 327750, 327757,
				327762, -1, -1, -1, -1, -1, -1};
		if (this.drawOrder == null)
		{
			// Order the slots by resource id so loading reads the resources sequentially
			this.drawOrder = new int[136];
			// Sort that steps back two after each swap so the moved element is compared again; the
			// i >= 0 guard skips the comparison after stepping back from the start.
			for (int i = 0; i < this.drawOrder.length; i++)
			{
				this.drawOrder[i] = i;
			}
			for (int i = 0; i < this.drawOrder.length - 1; i++)
			{
				if (i >= 0 && ids[this.drawOrder[i]] > ids[this.drawOrder[i + 1]])
				{
					int swap = this.drawOrder[i + 1];
					this.drawOrder[i + 1] = this.drawOrder[i];
					this.drawOrder[i] = swap;
					i -= 2;
				}
			}
		}
		if (ordered)
		{
			index = this.drawOrder[index];
		}
		int isTile = index < 88 ? 1 : 0;
		if (this.frames == null)
		{
			this.frames = new Sprite[48];
		}
		if (this.tileSprites == null)
		{
			this.tileSprites = new Sprite[88];
		}
		if (ids[index] != -1)
		{
			boolean animated = false;
			// Listed resources become looping animations started from frame 0; all others stay on
			// their first frame until a caller sets one.
			if (ids[index] == 393272 || ids[index] == 393223 || ids[index] == 393225 || ids[index] == 393227 || ids[index] == 393229
					|| ids[index] == 393231 || ids[index] == 393233 || ids[index] == 393235 || ids[index] == 393238 || ids[index] == 393240
					|| ids[index] == 393242 || ids[index] == 393244 || ids[index] == 393246 || ids[index] == 393248 || ids[index] == 393250
					|| ids[index] == 393252 || ids[index] == 393254 || ids[index] == 393255 || ids[index] == 393260 || ids[index] == 393261
					|| ids[index] == 393262 || ids[index] == 393264 || ids[index] == 327783 || ids[index] == 327771 || ids[index] == 327775
					|| ids[index] == 327779 || ids[index] == 327745 || ids[index] == 327740 || ids[index] == 327797 || ids[index] == 393221
					|| ids[index] == 393219 || ids[index] == 393217 || ids[index] == 327809)
			{
				animated = true;
			}
			if (isTile == 0)
			{
				this.frames[index - 88] = new Sprite(Sprite.loadFrames(ids[index]), animated);
			}
			else if (isTile == 1)
			{
				this.tileSprites[index] = new Sprite(Sprite.loadFrames(ids[index]), animated);
			}
			if (animated)
			{
				if (isTile == 0)
				{
					this.frames[index - 88].setAnimation(0, -1, false);
					return;
				}
				if (isTile == 1)
				{
					this.tileSprites[index].setAnimation(0, -1, false);
				}
			}
		}
	}

	/**
	 * Builds per-frame outlines from a sprite's raw data: the count at data[4] is the number of
	 * frames, and each frame's block holds a point count followed by five shorts per point, of
	 * which the second and third are x and y. Points are converted from pixels to world units,
	 * giving shapes[frame][point] = {x, y} for Actor.create.
	 */
	private int[][][] readWallShapes(int index)
	{
		Sprite sprite;
		short[] data;
		short count;
		int[][][] shapes = new int[count = (data = (sprite = this.frames[index]).getData())[4]][][];
		for (int i = 0; i < count; i++)
		{
			sprite.setFrame(i);
			int pos = sprite.getFrameOffset();
			short pointCount;
			int[][] points = new int[pointCount = data[pos++]][];
			for (int j = 0; j < pointCount; j++)
			{
				pos++;
				short px = data[pos++];
				short py = data[pos++];
				pos += 2;
				points[j] = new int[]{px * 512 / 36, py * 512 / 36};
			}
			shapes[i] = points;
		}
		return shapes;
	}

	/**
	 * Any read error stops the load where it failed; the map and spawn data keep whatever was read
	 * up to that point.
	 */
	private void loadLevelQuietly(DataInputStream stream, int index)
	{
		try
		{
			loadLevel(stream, index);
			stream.close();
			return;
		} catch (IOException e)
		{
			return;
		}
	}

	/**
	 * Multiplies by the combo, adds to score, and spawns between 1 and 5 rising number effects
	 * (points / 100 clamped): 50 points show one and 600 show five, all from the player's
	 * position.
	 */
	private void awardPoints(int value)
	{
		int points = value * this.comboCount;
		for (int k = 0; k < Math.max(1, Math.min(5, points / 100)); k++)
		{
			spawnEffect(this.player.getX(), this.player.getY(), points, 700, 0);
		}
		this.score += points;
	}

	/**
	 * Each particle turns a random amount between -64 and 63 from the previous one, so the burst
	 * fans out around the starting angle.
	 */
	private void spawnBurst(int angle, int count, int x, int y)
	{
		for (int k = 0; k < count; k++)
		{
			angle += nextRandom() % 128 - 64;
			spawnEffect(x, y, angle, 700, 2);
		}
	}

	/**
	 * Registers the soft keys for the current state. Command 9, which handleKey turns into
	 * quitRequested, exists in states 2, 3, 10 and 11. Command 1 exists in 2, 9, 11 and after a
	 * new record in state 4; otherwise state 4 offers 13 and 23, and states 7 and 8 offer 13 and
	 * 15.
	 */
	private void setupCommands()
	{
		Platform.clearSoftKeys();
		if (this.state != -1 && this.state != 0 && this.state != 1 && this.state != 5 && this.state != 9 && this.state != 6 && this.state != 8 && this.state != 4 && this.state != 7)
		{
			Platform.addCommand(9, 0);
		}
		if (this.state != 2 && this.state != 9 && this.state != 11)
		{
			if (this.state == 4)
			{
				if (this.newRecord)
				{
					Platform.addCommand(1, 0);
					return;
				}
				Platform.addCommand(13, 0);
				Platform.addCommand(23, 0);
				return;
			}
			if (this.state == 8 || this.state == 7)
			{
				Platform.addCommand(13, 0);
				Platform.addCommand(15, 0);
			}
			return;
		}
		Platform.addCommand(1, 0);
	}

	/**
	 * Builds the menu content for the new state and sizes it. Entering state 4 also records the
	 * result, advancing the stage, scores and bests, and saving when saveNeeded is still set.
	 */
	private void setupMenu()
	{
		if (this.menu == null)
		{
			this.menu = new Menu();
			this.menu.init(1, 2, 0, -1);
		}
		if (this.state == 2)
		{
			this.menu.clear();
			String text = "Do nothing";
			String arg1 = "0";
			String arg2 = "0";
			if (this.game.selection == 0)
			{
				text = Platform.getString(57);
				arg1 = new StringBuffer().append(LevelData.scoreGoals[this.worldIndex][this.stageIndex]).append("").toString();
				if (this.stageIndex >= 4)
				{
					arg1 = new StringBuffer().append(this.game.bestTimes[this.worldIndex]).append("").toString();
				}
			}
			else if (this.worldIndex == 1)
			{
				text = Platform.getString(58);
				arg1 = new StringBuffer().append(LevelData.collectTimes[this.stageIndex] / 1000).append("").toString();
				if (this.game.scores[this.worldIndex][1] >= 4)
				{
					arg2 = new StringBuffer().append(this.game.bestTimes[5] + 1).append("").toString();
				}
				else
				{
					arg2 = new StringBuffer().append(LevelData.collectGoals[this.stageIndex]).append("").toString();
				}
			}
			else if (this.worldIndex == 0)
			{
				text = Platform.getString(59);
				arg1 = new StringBuffer().append(LevelData.dodgeGoals[this.stageIndex] / 1000).append("").toString();
			}
			else if (this.worldIndex == 2)
			{
				text = Platform.getString(60);
				arg1 = new StringBuffer().append(LevelData.holdGoals[this.stageIndex] / 1000).append("").toString();
			}
			else if (this.worldIndex == 4)
			{
				text = Platform.getString(62);
				if (this.game.scores[this.worldIndex][1] >= 4)
				{
					arg1 = new StringBuffer().append(this.game.bestTimes[6] + 1).append("").toString();
				}
				else
				{
					arg1 = new StringBuffer().append(LevelData.hitGoals[this.stageIndex]).append("").toString();
				}
			}
			else if (this.worldIndex == 3)
			{
				text = Platform.getString(61);
				arg1 = new StringBuffer().append(LevelData.raceOpponents[this.stageIndex]).append("").toString();
			}
			String goal = Platform.format(text, new String[]{arg1, arg2});
			String body = new StringBuffer().append(goal).append("\\n\\n").append(Platform.getString(63)).toString();
			this.menu.addItem(1, 1, body, null, -1);
		}
		else if (this.state == 7)
		{
			this.menu.clear();
			if (this.game.scores[this.worldIndex][2] == 4)
			{
				int[] worldNames = {37, 38, 39, 40, 41};
				String text = Platform.format(Platform.getString(67), new String[]{Platform.getString(worldNames[this.worldIndex + 1])});
				if (this.worldIndex == 3)
				{
					text = new StringBuffer().append(text).append("\\n\\n").append(Platform.getString(68)).toString();
				}
				this.menu.addItem(0, 1, text, null, -1);
			}
			if (this.game.scores[this.worldIndex][2] == 8)
			{
				this.menu.addItem(0, 1, Platform.getString(69), null, -1);
			}
		}
		else if (this.state == 4)
		{
			this.menu.clear();
			this.newRecord = false;
			if (this.mapMode == MODE_ARCADE)
			{
				// Arcade stages 0–3 are passed by beating the score goal, which counts a win in
				// column 0 and advances the stage up to 4. From stage 4 on, a result counts only
				// when it beats the stored best.
				if (this.stageIndex < 4 && this.score > LevelData.scoreGoals[this.worldIndex][this.stageIndex])
				{
					this.menu.addItem(0, 1, Platform.getString(64), null, -1);
					this.game.bestTimes[this.worldIndex] = this.score;
					this.game.scores[this.worldIndex][0]++;
					this.stageIndex = Math.min(this.stageIndex + 1, 4);
					this.newRecord = true;
				}
				else if (this.stageIndex < 4 && this.score <= LevelData.scoreGoals[this.worldIndex][this.stageIndex])
				{
					this.menu.addItem(0, 1, Platform.getString(65), null, -1);
					this.saveNeeded = false;
				}
				else if (this.stageIndex >= 4 && this.score > this.game.bestTimes[this.worldIndex])
				{
					this.menu.addItem(0, 1, Platform.getString(64), null, -1);
					this.game.bestTimes[this.worldIndex] = this.score;
					this.newRecord = true;
				}
				else if (this.stageIndex >= 4 && this.score <= this.game.bestTimes[this.worldIndex])
				{
					this.menu.addItem(0, 1, Platform.getString(65), null, -1);
					this.saveNeeded = false;
				}
			}
			else if (this.progress >= this.targetCount)
			{
				this.menu.addItem(0, 1, Platform.getString(64), null, -1);
				// Mode wins are counted in column 1 up to 4; after that, only a new best for
				// checkpoints (bestTimes[5]) or targets (bestTimes[6]) triggers a save, and those
				// bests plus one become the next goals.
				if (this.game.scores[this.worldIndex][1] < 4)
				{
					this.game.scores[this.worldIndex][1]++;
				}
				else
				{
					this.saveNeeded = false;
				}
				if (this.mapMode == MODE_CHECKPOINTS && this.game.bestTimes[5] < this.progress)
				{
					this.game.bestTimes[5] = this.progress;
					this.saveNeeded = true;
				}
				if (this.mapMode == MODE_TARGET && this.game.bestTimes[6] < this.progress)
				{
					this.game.bestTimes[6] = this.progress;
					this.saveNeeded = true;
				}
				// Mode stages stop advancing at 3, while arcade stages can reach 4.
				this.stageIndex = Math.min(this.stageIndex + 1, 3);
				this.newRecord = true;
			}
			else
			{
				int textId = this.mapMode == MODE_RACE ? 66 : 65;
				this.menu.addItem(0, 1, Platform.getString(textId), null, -1);
				this.saveNeeded = false;
			}
			if (this.saveNeeded)
			{
				this.game.saveScores();
				// Arcade scores go to the owner's list panel only when the cheat keys are not
				// unlocked.
				if (!this.game.cheatUnlocked && this.mapMode == MODE_ARCADE)
				{
					this.game.listPanel.submit(0, new int[]{this.score}, null);
				}
				this.saveNeeded = false;
			}
		}
		else if (this.state == 8)
		{
			this.menu.clear();
			this.menu.addItem(0, 1, "", null, -1);
			// The board panel is sized like the menu for state 8, and its rows are rebuilt each
			// time the state is entered.
			this.game.initBoard(19 * this.screenWidth / 20, 3 * this.screenHeight / 4);
			this.game.refreshRows();
			this.game.resetBoardState();
		}
		if (this.state == 8)
		{
			this.menu.setSize(19 * this.screenWidth / 20, 3 * this.screenHeight / 4);
		}
		else if (this.state == 7)
		{
			this.menu.setSize(19 * this.screenWidth / 20, 5 * (this.screenHeight - Platform.getCommandBarHeight()) / 6);
		}
		else
		{
			this.menu.setSize(4 * this.screenWidth / 5, 2 * this.screenHeight / 3);
		}
		this.menu.layout();
	}

	/**
	 * Resets the run: energy from the world's table, arcade mode, zero score, combo 1, fresh
	 * effects and a clock-based seed. The sine table is built here, before any code that calls sin
	 * can run.
	 */
	private void startGame()
	{
		setScreenSize(Platform.getWidth(), Platform.getHeight());
		this.maxEnergy = LevelData.maxEnergy[this.worldIndex];
		this.energy = this.maxEnergy;
		this.mapMode = MODE_ARCADE;
		this.score = 0;
		this.comboTimer = 0;
		this.comboCount = 1;
		this.bannerTexts = new String[2];
		this.bannerTexts[0] = Platform.getString(71);
		this.bannerTexts[1] = Platform.format(Platform.getString(72), new String[]{"5"});
		this.saveNeeded = true;
		this.steering = false;
		this.displayedScore = 0;
		this.bonusTimer = 0;
		this.textTimer = 0;
		resetEffects();
		initSineTable();
		this.randomSeed = (int) System.currentTimeMillis();
	}

	/**
	 * Starts a level by replaying the whole chain from state -1. When no sprites exist yet,
	 * introDone is cleared so state 1 loads the full set.
	 */
	public final void enterLevel(int world, int stage)
	{
		this.stageIndex = stage;
		this.mode = this.game.selection;
		this.worldIndex = world;
		this.resourcesLoaded = false;
		if (this.frames == null)
		{
			this.introDone = false;
		}
		requestState(-1);
	}

	/**
	 * True in states that show the map; false while loading, in the state 12 gap, or in state 6.
	 */
	public final boolean isPlaying()
	{
		if (this.state != 2 && this.state != 3 && this.state != 4 && this.state != 7 && this.state != 8 && this.state != 9 && this.state != 10 && this.state != 11)
		{
			return false;
		}
		return true;
	}

	/**
	 * Draws a countdown digit 1, 2 or 3 from filled rectangles and quarter arcs, with strokes one
	 * seventh of the height thick. With highlight, every piece grows by 2 pixels in a second
	 * colour to form an outline, which the normal pass then fills over; any other shape value
	 * draws nothing.
	 */
	private static void drawShape(Graphics graphics, int shape, int x1, int y1, int x2, int y2, boolean highlight)
	{
		int midX = x1 + x2 >> 1;
		int midY = y1 + y2 >> 1;
		int height;
		int unit = (height = y2 - y1) / 7;
		int inset;
		if (highlight)
		{
			inset = 2;
			graphics.setColor(796);
		}
		else
		{
			inset = 0;
			graphics.setColor(16774880);
		}
		if (shape == 1)
		{
			graphics.fillRect(x1 + unit - inset,
					y2 - unit - inset,
					x2 - x1 - (unit << 1) + (inset << 1),
					unit + (inset << 1));
			graphics.fillRect(midX - (unit >> 1) - inset,
					y1 - inset,
					unit + (inset << 1),
					y2 - y1 + (inset << 1));
			graphics.fillRect(midX - (unit >> 1) - unit - inset,
					y1 - inset,
					unit + (inset << 1),
					unit + (inset << 1));
			return;
		}
		if (shape == 2)
		{
			graphics.fillRect(x1 - inset, y1 - inset, x2 - x1 - unit + (inset << 1) + 1, unit + (inset << 1));
			graphics.fillArc(x2 - (unit << 1) - inset,
					y1 - inset,
					(unit << 1) + (inset << 1),
					(unit << 1) + (inset << 1),
					0,
					90);
			graphics.fillRect(x2 - unit - inset,
					y1 + unit - inset - 0,
					unit + (inset << 1),
					midY - y1 - unit - (unit >> 1) + (inset << 1) + 1 + 0);
			graphics.fillArc(x2 - (unit << 1) - inset,
					midY - (unit >> 1) - unit - inset,
					(unit << 1) + (inset << 1),
					(unit << 1) + (inset << 1),
					270,
					90);
			graphics.fillRect(x1 + unit - inset,
					midY - (unit >> 1) - inset,
					x2 - x1 - (unit << 1) + (inset << 1) + 1,
					unit + (inset << 1));
			graphics.fillArc(x1 - inset,
					midY - (unit >> 1) - inset,
					(unit << 1) + (inset << 1),
					(unit << 1) + (inset << 1),
					90,
					90);
			graphics.fillRect(x1 - inset,
					midY + (unit >> 1) - inset - 0,
					unit + (inset << 1),
					y2 - midY - (unit >> 1) + (inset << 1) + 0);
			graphics.fillRect(x1 - inset, y2 - unit - inset, x2 - x1 + (inset << 1), unit + (inset << 1));
			return;
		}
		if (shape == 3)
		{
			graphics.fillRect(x1 - inset, y1 - inset, x2 - x1 - unit + (inset << 1) + 1, unit + (inset << 1));
			graphics.fillArc(x2 - (unit << 1) - inset,
					y1 - inset,
					(unit << 1) + (inset << 1),
					(unit << 1) + (inset << 1),
					0,
					90);
			graphics.fillRect(x2 - unit - inset,
					y1 + unit - inset - 0,
					unit + (inset << 1),
					midY - y1 - unit - (unit >> 1) + (inset << 1) + 1 + 0);
			graphics.fillRect(x1 - inset,
					midY - (unit >> 1) - inset,
					x2 - x1 + (inset << 1),
					unit + (inset << 1));
			graphics.fillRect(x2 - unit - inset,
					midY - inset,
					unit + (inset << 1),
					y2 - midY - unit + (inset << 1) + 1);
			graphics.fillRect(x1 - inset,
					y2 - unit - inset,
					x2 - x1 - unit + (inset << 1) + 1,
					unit + (inset << 1));
			graphics.fillArc(x2 - (unit << 1) - inset,
					y2 - (unit << 1) - inset,
					(unit << 1) + (inset << 1),
					(unit << 1) + (inset << 1),
					270,
					90);
		}
	}

	/**
	 * Draws the current state. Loading states show a progress bar: 0 and 5 percent for the first
	 * two, 10–69 percent during sprite loading and 70–100 during level building. Play states draw
	 * the map first, then markers, pickups, effects and actors, and then the HUD with the clip
	 * reset to the full screen.
	 */
	public final void render(Graphics graphics)
	{
		if (this.state == 12)
		{
			return;
		}
		if (this.state == -1)
		{
			this.game.drawProgress(graphics, 0);
			return;
		}
		if (this.state == 0)
		{
			this.game.drawProgress(graphics, 5);
			return;
		}
		if (this.state == 1)
		{
			this.game.drawProgress(graphics, 10 + this.stateTimer * 60 / 137);
			return;
		}
		if (this.state == 5)
		{
			this.game.drawProgress(graphics, 70 + this.stateTimer * 30 / 6);
			return;
		}
		if (this.state == 3)
		{
			drawMap(graphics);
			drawWaypoint(graphics);
			drawTargets(graphics);
			drawEffects(graphics, 0);
			drawActors(graphics, true);
			drawEffects(graphics, 1);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			drawHud(graphics);
			return;
		}
		if (this.state == 10)
		{
			drawMap(graphics);
			drawWaypoint(graphics);
			drawActors(graphics, false);
			drawTargets(graphics);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			drawHud(graphics);
			// Countdown 3100 gives digit 4, which drawShape ignores, so nothing shows for the
			// first 100 ms; from 2999 down to 0 the digits are 3, 2 and 1. Each digit grows from
			// half to full size as its second passes, since (1000 - frac) rises as countdown
			// falls.
			int frac = this.countdown % 1000;
			int kind = this.countdown / 1000 + 1;
			int side;
			int sideH;
			if (this.screenWidth > this.screenHeight)
			{
				sideH = (side = this.screenHeight / 4) * 3 >> 1;
			}
			else
			{
				sideH = (side = this.screenWidth / 4) * 3 >> 1;
			}
			int w = (side >> 1) + (side >> 1) * (1000 - frac) / 1000;
			int h = (sideH >> 1) + (sideH >> 1) * (1000 - frac) / 1000;
			int cx = this.screenWidth >> 1;
			int cy = this.screenHeight >> 1;
			int left = cx - (w >> 1);
			int top = cy - (h >> 1);
			int right = cx + (w >> 1);
			int bottom = cy + (h >> 1);
			drawShape(graphics, kind, left, top, right, bottom, true);
			drawShape(graphics, kind, left, top, right, bottom, false);
			return;
		}
		if (this.state == 9)
		{
			drawMap(graphics);
			drawEffects(graphics, 0);
			drawActors(graphics, true);
			drawEffects(graphics, 1);
			drawResultPanel(graphics);
			return;
		}
		if (this.state == 8)
		{
			drawMap(graphics);
			this.game.drawBoardPanel(graphics, (this.screenWidth - this.game.panelWidthPx) / 2,
					(this.screenHeight - this.game.panelHeightPx) / 2);
			return;
		}
		if (this.state == 7)
		{
			drawMap(graphics);
			if (this.menu != null)
			{
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				int top = (this.screenHeight - Platform.getCommandBarHeight() - this.menu.getHeight()) / 2;
				this.menu.draw(graphics, (this.screenWidth - this.menu.getWidth()) / 2, top);
				return;
			}
		}
		else if (this.state == 2 || this.state == 4 || this.state == 11)
		{
			drawMap(graphics);
			drawWaypoint(graphics);
			drawTargets(graphics);
			drawActors(graphics, true);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			if (this.menu != null)
			{
				// The menu is centred but never placed above the HUD strip.
				int top = Math.max(this.topOffset, (this.screenHeight - this.menu.getHeight()) / 2);
				this.menu.draw(graphics, (this.screenWidth - this.menu.getWidth()) / 2, top);
			}
			if (this.state != 2)
			{
				drawHud(graphics);
			}
		}
	}

	/**
	 * Sorts the chosen actor list in place by compareDepth, stepping back after each swap so an
	 * actor can move several places in one pass, then draws it in order. Kind 0 actors are always
	 * drawn and kind 1 only when visible, followed by the boss-hit marker while its animation
	 * runs.
	 */
	private void drawActors(Graphics graphics, boolean useAltList)
	{
		Actor[] actors = useAltList ? this.actorList.drawActors : this.actorList.activeActors;
		// Sort by depth so nearer actors are drawn last
		for (int i = 0; i < actors.length - 1 && actors[i + 1] != null; i++)
		{
			Actor actor = actors[i];
			Actor next = actors[i + 1];
			if (actor.compareDepth(next) > 0)
			{
				actors[i] = next;
				actors[i + 1] = actor;
				if (i > 0)
				{
					i -= 2;
				}
			}
		}
		for (int i = 0; i < actors.length && actors[i] != null; i++)
		{
			Actor actor = actors[i];
			switch (actor.kind)
			{
			case 0:
				drawActor(graphics, actor);
				break;
			case 1:
				if (actor.visible)
				{
					drawActor(graphics, actor);
				}
				break;
			default:
				break;
			}
		}
		if (this.frames[41] != null && !this.frames[41].isFinished() && this.pointerX > 0 && this.pointerY > 0)
		{
			int px = tileToPixel(this.pointerX);
			int py = tileToPixel(this.pointerY);
			int sx = (this.viewW >> 1) + (px - this.cameraFocus[0]) + this.viewX;
			int sy = (this.viewH >> 1) + (py - this.cameraFocus[1]) + this.viewY;
			this.frames[41].draw(graphics, sx, sy);
		}
	}

	/**
	 * In race and checkpoint play, marks the current target with an arrow pointing along the
	 * larger axis toward the following target, or with frame 23 at the last target; the marker is
	 * skipped when it lies off the view.
	 */
	private void drawWaypoint(Graphics graphics)
	{
		int originX = this.cameraFocus[0] - (this.viewW >> 1);
		int originY = this.cameraFocus[1] - (this.viewH >> 1);
		int vw = this.viewW;
		int vh = this.viewH;
		if ((this.mapMode == MODE_RACE || this.mapMode == MODE_CHECKPOINTS) && this.state == 3)
		{
			int targetX = 0;
			int targetY = 0;
			if (this.mapMode == MODE_CHECKPOINTS)
			{
				int tile;
				// Checkpoint targets are tile indices: % mapCols gives the column and / mapCols
				// the row, centred 256 units into the tile.
				targetX = (tile = this.pathOrder[this.player.checkpoint]) % this.mapCols * 512 + 256;
				targetY = tile / this.mapCols * 512 + 256;
			}
			else if (this.mapMode == MODE_RACE)
			{
				int node = this.pathOrder[this.player.checkpoint];
				targetX = this.spawnPoints[node][0] * 512 + 256;
				targetY = this.spawnPoints[node][1] * 512 + 256;
			}
			int nextIdx = this.player.checkpoint + 1;
			int spriteIdx;
			if (this.mapMode == MODE_RACE && nextIdx < this.pathOrder.length || this.mapMode == MODE_CHECKPOINTS && this.progress < this.targetCount - 1)
			{
				int nextTile = this.pathOrder[nextIdx];
				int nx = 0;
				int ny = 0;
				if (this.mapMode == MODE_CHECKPOINTS)
				{
					nx = nextTile % this.mapCols * 512 + 256;
					ny = nextTile / this.mapCols * 512 + 256;
				}
				else if (this.mapMode == MODE_RACE)
				{
					nx = this.spawnPoints[nextTile][0] * 512 + 256;
					ny = this.spawnPoints[nextTile][1] * 512 + 256;
				}
				if (Math.abs(nx - targetX) > Math.abs(ny - targetY))
				{
					if (nx - targetX < 0)
					{
						spriteIdx = 22;
					}
					else
					{
						spriteIdx = 20;
					}
				}
				else if (ny - targetY < 0)
				{
					spriteIdx = 19;
				}
				else
				{
					spriteIdx = 21;
				}
			}
			else
			{
				spriteIdx = 23;
			}
			int sw = this.frames[spriteIdx].getWidth();
			int sh = this.frames[spriteIdx].getHeight();
			int px = tileToPixel(targetX);
			int py = tileToPixel(targetY);
			if (px >= originX - (sw >> 1) && px < originX + vw + (sw >> 1) && py >= originY - (sh >> 1) && py < originY + vh + (sh >> 1))
			{
				int dx = (this.viewW >> 1) + (px - this.cameraFocus[0]) + this.viewX;
				int dy = (this.viewH >> 1) + (py - this.cameraFocus[1]) + this.viewY;
				this.frames[spriteIdx].draw(graphics, dx, dy);
			}
		}
	}

	/**
	 * Draws one car at its screen position: a mode overlay under opponents, the body, then the
	 * face frame from the same base frame. The face uses the hit set (+48) after a collision and
	 * otherwise a four-step cycle.
	 */
	private void drawActor(Graphics graphics, Actor actor)
	{
		int px = tileToPixel(actor.getX());
		int py = tileToPixel(actor.getY());
		int sx = (this.viewW >> 1) + (px - this.cameraFocus[0]) + this.viewX;
		int sy = (this.viewH >> 1) + (py - this.cameraFocus[1]) + this.viewY;
		// The base frame comes from the actor, and the face sprites lay their sets out 16 frames
		// apart.
		int baseFrame = actor.frameBase;
		int overlay = -1;
		if (this.mapMode != MODE_ARCADE && actor.kind == 1)
		{
			if (actor.mode == MODE_RACE)
			{
				overlay = 38;
			}
			else if (actor.mode == MODE_TAG)
			{
				if (this.focusActor.kind == 0)
				{
					overlay = 37;
				}
				else if (this.focusActor == actor)
				{
					overlay = 38;
				}
			}
			else if (actor.mode == MODE_TARGET)
			{
				if (this.focusActor == actor)
				{
					overlay = 38;
				}
			}
			else if (actor.mode == MODE_DODGE)
			{
				overlay = 37;
			}
			if (overlay != -1)
			{
				this.frames[overlay].draw(graphics, sx, sy);
			}
		}
		int bodyIdx;
		int faceIdx;
		if (actor.kind == 0 && this.state != 9)
		{
			if (this.frames[1] != null && this.comboTimer > 0 && this.comboCount > 1)
			{
				bodyIdx = 1;
			}
			else
			{
				bodyIdx = 0;
			}
			faceIdx = 2;
		}
		else
		{
			bodyIdx = 0;
			faceIdx = 3;
		}
		this.frames[bodyIdx].setFrame(baseFrame);
		this.frames[bodyIdx].draw(graphics, sx, sy);
		// If slot 3 is empty, opponents reuse the player's face set in slot 2.
		if (this.frames[faceIdx] == null)
		{
			faceIdx = 2;
		}
		this.frames[faceIdx].setFrame(baseFrame);
		if (actor.hitTime > 0)
		{
			this.frames[faceIdx].setFrame(baseFrame + 48);
		}
		else
		{
			int phase;
			// The phase counts time in 125 ms steps and maps 0, 1, 2, 3 to 0, 1, 0, 2, so the face
			// runs 0, 1, 0, 2 and repeats. The clock is elapsed in the intro, energy in arcade and
			// timeLeft otherwise.
			if ((phase = (this.state == 9 ? this.elapsed : this.mapMode == MODE_ARCADE ? this.energy : this.timeLeft) / 125 % 4) == 2)
			{
				phase = 0;
			}
			else if (phase == 3)
			{
				phase = 2;
			}
			this.frames[faceIdx].setFrame(baseFrame + phase * 16);
		}
		this.frames[faceIdx].draw(graphics, sx, sy);
		if (actor.mode == MODE_TAG && this.focusActor == actor)
		{
			this.frames[17].draw(graphics, sx, sy);
		}
	}

	/**
	 * When the point is off the view, draws a marker clamped inside the view edges, below the HUD
	 * strip when the view fills the screen. Markers near the command bar are also kept within the
	 * HUD limits on each side. Kind 0 draws an arrow; other kinds draw a ring whose frame shows
	 * how far away the point is.
	 */
	private void drawOffscreenMarker(Graphics graphics, int worldX, int worldY, int kind)
	{
		int px = tileToPixel(worldX);
		int py = tileToPixel(worldY);
		int sx = (this.viewW >> 1) + (px - this.cameraFocus[0]) + this.viewX;
		int sy = (this.viewH >> 1) + (py - this.cameraFocus[1]) + this.viewY;
		if (sx < this.viewX || sx > this.viewX + this.viewW || sy < this.viewY || sy > this.viewY + this.viewH)
		{
			int panelTop = 2 + this.frames[32].getHeight() + this.frames[33].getHeight() + 2;
			int minX;
			int minY;
			int maxX;
			int maxY;
			if (this.viewH < this.screenHeight)
			{
				minX = this.viewX + 0;
				minY = this.viewY;
				maxX = this.viewX + this.viewW - 0;
				maxY = this.viewY + this.viewH - 0;
			}
			else
			{
				minX = this.viewX + 0;
				minY = this.viewY + panelTop;
				maxX = this.viewX + this.viewW - 0;
				maxY = this.viewY + this.viewH - 0;
			}
			int ex = sx;
			int ey = sy;
			int ew;
			int eh;
			if (kind == 0)
			{
				ew = this.frames[24].getWidth();
				eh = this.frames[24].getHeight();
			}
			else
			{
				this.frames[28].setFrame(2);
				ew = this.frames[28].getWidth();
				eh = this.frames[28].getHeight();
			}
			int offX = 0;
			int offY = 0;
			if (sx < minX + (ew >> 1))
			{
				ex = minX + (ew >> 1);
				offX = sx - (minX + (ew >> 1));
			}
			else if (sx > maxX - (ew >> 1))
			{
				ex = maxX - (ew >> 1);
				offX = sx - (maxX - (ew >> 1));
			}
			if (sy < minY + (eh >> 1))
			{
				ey = minY + (eh >> 1);
				offY = sy - (minY + (eh >> 1));
			}
			else if (sy > maxY - (eh >> 1))
			{
				ey = maxY - (eh >> 1);
				offY = sy - (maxY - (eh >> 1));
			}
			if (ey >= this.screenHeight - Platform.getCommandBarHeight() - (eh >> 1))
			{
				if (ex < this.hudLeft + (ew >> 1))
				{
					ex = this.hudLeft + (ew >> 1);
				}
				else if (ex >= this.screenWidth - this.hudWidth - (ew >> 1))
				{
					ex = this.screenWidth - this.hudWidth - (ew >> 1);
				}
			}
			// The arrow follows the larger overshoot: a mostly vertical miss picks up (24) or down
			// (26), and a mostly horizontal one picks left (27) or right (25).
			if (kind == 0)
			{
				int arrow;
				if (offX < 0)
				{
					if (Math.abs(offX) < Math.abs(offY))
					{
						if (offY < 0)
						{
							arrow = 24;
						}
						else
						{
							arrow = 26;
						}
					}
					else
					{
						arrow = 27;
					}
				}
				else if (Math.abs(offX) < Math.abs(offY))
				{
					if (offY < 0)
					{
						arrow = 24;
					}
					else
					{
						arrow = 26;
					}
				}
				else
				{
					arrow = 25;
				}
				this.frames[arrow].draw(graphics, ex, ey);
				return;
			}
			int radius;
			// Distance bands compare the squared distance from the view centre with 5 and 3 times
			// the squared half screen; for example on a 240 by 320 screen the radius is 160, so
			// beyond 128000 is band 0 and beyond 76800 is band 1.
			int radiusSq = (radius = this.screenWidth > this.screenHeight ? this.screenWidth >> 1 : this.screenHeight >> 1) * radius;
			int dxr = sx - (this.viewX + (this.viewW >> 1));
			int dyr = sy - (this.viewY + (this.viewH >> 1));
			int dist;
			int band;
			if ((dist = dxr * dxr + dyr * dyr) > radiusSq * 5)
			{
				band = 0;
			}
			else if (dist > radiusSq * 3)
			{
				band = 1;
			}
			else
			{
				band = 2;
			}
			int ringIdx;
			if (kind == 1)
			{
				ringIdx = 28;
			}
			else
			{
				ringIdx = 29;
			}
			this.frames[ringIdx].setFrame(band);
			this.frames[ringIdx].draw(graphics, ex, ey);
		}
	}

	/**
	 * Draws the HUD for the current mode: arcade score digits and energy bar, race rank, a
	 * progress bar or a row of target icons, the mode timer, popup and combo text, and off-screen
	 * markers for targets and opponents.
	 */
	private void drawHud(Graphics graphics)
	{
		if (this.mapMode == MODE_ARCADE)
		{
			int cellW = this.frames[32].getWidth();
			int cellH = this.frames[32].getHeight();
			int scoreX = this.screenWidth - 7 * cellW - 2;
			int shown = this.displayedScore;
			// Seven digits are drawn right to left from displayedScore, so scores above 9999999
			// lose their top digits.
			for (int digit = 0; digit < 7; digit++)
			{
				int dig = shown % 10;
				shown /= 10;
				int dx = scoreX + cellW * (6 - digit);
				this.frames[32].setFrame(dig);
				this.frames[32].draw(graphics, dx + (cellW >> 1), 2 + (cellH >> 1));
			}
			int halfMax = this.maxEnergy >> 1;
			int fifth = this.maxEnergy / 5;
			int tenth = this.maxEnergy / 10;
			int barRight = this.screenWidth - 2;
			int barY = 2 + cellH + 2;
			int barW = this.frames[34].getWidth();
			int barH = this.frames[34].getHeight();
			int barLeft = barRight - this.frames[34].getAnchorX();
			int barTop = barY - this.frames[34].getAnchorY();
			// The bar sprite is clipped to fillW, at least 2 pixels while any energy is left.
			// Below a tenth of maxEnergy it blinks every 100 ms during play; for example maxEnergy
			// 60000 and energy 5000 blink and use the low frame 2.
			int fillW = barW * this.energy / this.maxEnergy;
			boolean showBar = true;
			if (this.energy < tenth && this.energy % 200 > 100 && this.state == 3)
			{
				showBar = false;
			}
			if (showBar)
			{
				this.frames[33].draw(graphics, barRight, barY);
			}
			if (fillW < 2 && this.energy > 0)
			{
				fillW = 2;
			}
			int frame;
			if (this.energy < fifth)
			{
				frame = 2;
			}
			else if (this.energy < halfMax)
			{
				frame = 1;
			}
			else
			{
				frame = 0;
			}
			// During the diamond flash the frame alternates between 0 and 3 every 100 ms of
			// energy.
			if (this.bonusTimer > 0)
			{
				if (this.energy % 200 > 100)
				{
					frame = 0;
				}
				else
				{
					frame = 3;
				}
			}
			if (showBar)
			{
				graphics.setClip(barLeft, barTop, fillW, barH);
				this.frames[34].setFrame(frame);
				this.frames[34].draw(graphics, barRight, barY);
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
		}
		else if (this.mapMode != MODE_CHECKPOINTS && this.mapMode != MODE_TARGET)
		{
			if (this.mapMode != MODE_DODGE && this.mapMode != MODE_TAG)
			{
				if (this.mapMode == MODE_RACE)
				{
					// Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the rank text ends 2 pixels
					// from the right edge.
					DCWedding.fontSmall.drawString(graphics, this.rankText, this.screenWidth - 2, 2, 24);
				}
			}
			else
			{
				this.frames[30].setFrame(0);
				this.frames[30].draw(graphics, this.screenWidth - 2 - this.frames[30].getWidth() / 2, 2 + this.frames[30].getHeight() / 2);
				int barW = this.screenWidth / 5;
				int barH = 2 * this.frames[30].getHeight() / 3;
				graphics.setColor(0);
				graphics.fillRect(this.screenWidth - 4 - this.frames[30].getWidth() - barW, 2 + this.frames[30].getHeight() / 2 - barH / 2, barW, barH);
				// The white fill grows leftward from the icon in proportion to progress /
				// targetCount, inset by one pixel inside the black bar.
				int fill = (barW - 2) * this.progress / this.targetCount;
				barH -= 2;
				graphics.setColor(16777215);
				graphics.fillRect(this.screenWidth - 4 - this.frames[30].getWidth() - fill - 1, 2 + this.frames[30].getHeight() / 2 - barH / 2, fill, barH);
			}
		}
		else
		{
			int total = this.targetCount;
			int done = this.progress;
			// More than five targets use two rows with (total + 1) / 2 columns; target k goes to
			// column k / 2 and row k % 2, and reached targets use frame 2.
			int twoRows = total > 5 ? 1 : 0;
			int cellW = this.frames[30].getWidth();
			int cellH = this.frames[30].getHeight();
			int cols = twoRows != 0 ? (total + 1) / 2 : total;
			int baseX = this.screenWidth - 2 - (cellW + 1) * cols;
			int rowY = 4 + (cellH >> 1);
			for (int k = 0; k < total; k++)
			{
				if (k < done)
				{
					this.frames[30].setFrame(2);
				}
				else
				{
					this.frames[30].setFrame(1);
				}
				if (twoRows != 0)
				{
					this.frames[30].draw(graphics,
							baseX + (cellW + 1) * (k / 2) + (cellW >> 1),
							(1 + k % 2) * (1 + this.frames[30].getHeight()) - this.frames[30].getHeight() / 2);
				}
				else
				{
					this.frames[30].draw(graphics, baseX + (cellW + 1) * k + (cellW >> 1), rowY);
				}
			}
		}
		if (this.mapMode != MODE_ARCADE)
		{
			int cellW = this.frames[36].getWidth();
			this.frames[36].draw(graphics, 2, 2);
			this.frames[35].setFrame(this.worldIndex);
			this.frames[35].draw(graphics, 2, 2);
			if (this.mapMode != MODE_RACE)
			{
				int digitW = this.frames[31].getWidth();
				int digitX = 2 + cellW + 2 - this.frames[35].getAnchorX();
				int digitY = 2 + this.frames[35].getHeight() / 2 - this.frames[35].getAnchorY();
				// The timer shows only the last two whole-second digits of timeLeft; for example
				// 125000 ms shows 25.
				int value = this.timeLeft / 1000;
				for (int k = 0; k < 2; k++)
				{
					int digit = value % 10;
					value /= 10;
					int dx = digitX + digitW * (1 - k);
					this.frames[31].setFrame(digit);
					this.frames[31].draw(graphics, dx + (digitW >> 1), digitY);
				}
			}
		}
		if (this.textTimer > 0 && this.state == 3)
		{
			for (int i = 0; i < this.popupLines.length; i++)
			{
				// Anchor 17 is Graphics.TOP | Graphics.HCENTER, so each popup line is centred on
				// the screen.
				DCWedding.fontSmall.drawString(graphics, this.popupLines[i],
						this.screenWidth / 2,
						this.screenHeight / 4 + i * (2 + DCWedding.fontSmall.getHeight()),
						17);
			}
		}
		if (this.state == 3 && this.comboCount > 1 && this.textTimer <= 0)
		{
			DCWedding.fontSmall.drawString(graphics, this.comboText, this.screenWidth / 2, this.screenHeight / 4, 17);
		}
		if (this.state == 3)
		{
			if ((this.mapMode == MODE_RACE || this.mapMode == MODE_CHECKPOINTS) && this.player.checkpoint < this.pathOrder.length)
			{
				int tx = 0;
				int ty = 0;
				if (this.mapMode == MODE_CHECKPOINTS)
				{
					int tile;
					tx = (tile = this.pathOrder[this.player.checkpoint]) % this.mapCols * 512 + 256;
					ty = tile / this.mapCols * 512 + 256;
				}
				else if (this.mapMode == MODE_RACE)
				{
					int node = this.pathOrder[this.player.checkpoint];
					tx = this.spawnPoints[node][0] * 512 + 256;
					ty = this.spawnPoints[node][1] * 512 + 256;
				}
				drawOffscreenMarker(graphics, tx, ty, 0);
			}
			Actor[] all = this.actorList.actors;
			if (this.mapMode == MODE_TAG || this.mapMode == MODE_DODGE)
			{
				if (this.focusActor == this.player)
				{
					for (int i = 0; i < all.length && all[i] != null; i++)
					{
						Actor actor;
						if ((actor = all[i]).kind == 1 && actor.mode == this.mapMode)
						{
							drawOffscreenMarker(graphics, actor.getX(), actor.getY(), 1);
						}
					}
				}
				else
				{
					drawOffscreenMarker(graphics, this.focusActor.getX(), this.focusActor.getY(), 2);
				}
			}
			if (this.mapMode == MODE_TARGET)
			{
				drawOffscreenMarker(graphics, this.focusActor.getX(), this.focusActor.getY(), 2);
			}
		}
	}

	/**
	 * Rolls displayedScore toward score at a rate that depends on the gap: 5 per ms when more than
	 * 1000 behind, 1 per ms above 100, and dt / 5 otherwise, at least 1 and never past score. For
	 * example a gap of 50 at dt 40 moves 8.
	 */
	private void updateScore(int dt)
	{
		if (this.displayedScore < this.score)
		{
			int diff;
			int step;
			if ((diff = this.score - this.displayedScore) > 1000)
			{
				step = dt * 5;
			}
			else if (diff > 100)
			{
				step = dt;
			}
			else
			{
				step = dt / 5;
			}
			if (step < 1)
			{
				step = 1;
			}
			this.displayedScore += step;
			if (this.displayedScore > this.score)
			{
				this.displayedScore = this.score;
			}
		}
	}

	/**
	 * Handles a key for the current state. kind 0 is a press and kind 1 a release of a mapped key;
	 * kind 3 carries command ids that match those setupCommands registers (1, 9, 13, 15, 23). For
	 * 800 ms after a state change, keys are ignored outside play, except the command-9 key.
	 */
	public final void handleKey(int code, int kind)
	{
		if (this.transitionTimer > 0 && this.state != 3 && (kind != 3 || code != 9))
		{
			return;
		}
		int mapped = Platform.getNumKey(code);
		int slot = Platform.getDigit(code);
		if (kind == 3 && code == 9)
		{
			this.quitRequested = true;
			return;
		}
		if (this.state == 9)
		{
			// Leaving the intro clears its actors, picks arcade or the world's mode, spawns the
			// real player and roaming cars, and lets setMode swap those cars for the mode's own
			// actors before the countdown.
			if ((kind == 0 && mapped == 53) || (kind == 3 && code == 1))
			{
				Actor[] all = this.actorList.actors;
				for (int i = 0; i < all.length; i++)
				{
					Actor actor;
					if ((actor = all[i]) != null)
					{
						this.actorList.remove(actor);
						i--;
					}
				}
				if (this.game.selection == 0)
				{
					this.mapMode = MODE_ARCADE;
					if (this.progress != 0)
					{
						this.progress = 0;
					}
				}
				else
				{
					this.mapMode = this.worldIndex;
					if (this.progress != 0)
					{
						this.progress = 0;
					}
				}
				if (this.mapMode == MODE_ARCADE)
				{
					spawnPlayer();
				}
				else
				{
					spawnPlayer();
					setMode(this.mapMode);
				}
				requestState(2);
				return;
			}
		}
		else if (this.state == 2)
		{
			if ((this.menu.isReady() && kind == 0 && mapped == 53) || (kind == 3 && code == 1))
			{
				requestState(3);
				if (this.game.selection == 0)
				{
					this.mapMode = MODE_ARCADE;
				}
				else
				{
					this.mapMode = this.worldIndex;
				}
				if (this.mapMode == MODE_ARCADE)
				{
					return;
				}
				setMode(this.mapMode);
				return;
			}
			this.menu.keyEvent(code, kind);
			return;
		}
		else if (this.state == 4)
		{
			if ((this.menu.isReady() && kind == 0 && mapped == 53) || (kind == 3 && (code == 23 || code == 1)))
			{
				// Confirming a result restores the full-screen view; after a new record the board
				// (state 8) comes next, otherwise resumeGame restarts the level.
				layoutView(false);
				if (this.newRecord)
				{
					requestState(8);
					return;
				}
				resumeGame();
				return;
			}
			if (kind == 3 && code == 13)
			{
				requestState(6);
				return;
			}
			this.menu.keyEvent(code, kind);
			return;
		}
		else if (this.state == 8)
		{
			if ((this.menu.isReady() && kind == 0 && mapped == 53) || (kind == 3 && code == 15))
			{
				// Leaving the board shows the clear message (state 7) only when checkLevelClear
				// reports a world milestone.
				if (checkLevelClear())
				{
					requestState(7);
					return;
				}
				resumeGame();
				return;
			}
			if (kind == 3 && code == 13)
			{
				requestState(6);
				return;
			}
			this.game.handleNavKey(kind, mapped);
			return;
		}
		else if (this.state == 7)
		{
			if ((this.menu.isReady() && kind == 0 && mapped == 53) || (kind == 3 && code == 15))
			{
				resumeGame();
				return;
			}
			if (kind == 3 && code == 13)
			{
				requestState(6);
				return;
			}
			this.menu.keyEvent(code, kind);
			return;
		}
		else if (this.state == 3)
		{
			// With direct steering, four mapped keys each set a fixed heading (192, 128, 0 or 64);
			// releasing the key that set the current heading stops steering and turning. Otherwise
			// two keys rotate while held.
			if (this.game.controls == 1)
			{
				if (kind == 0)
				{
					switch (mapped)
					{
					case 50:
						this.steerAngle = 192;
						this.steering = true;
						break;
					case 52:
						this.steerAngle = 128;
						this.steering = true;
						break;
					case 54:
						this.steerAngle = 0;
						this.steering = true;
						break;
					case 56:
						this.steerAngle = 64;
						this.steering = true;
						break;
					default:
						break;
					}
				}
				else if (this.steering && kind == 1)
				{
					switch (mapped)
					{
					case 50:
						if (this.steerAngle == 192)
						{
							this.steering = false;
						}
						break;
					case 52:
						if (this.steerAngle == 128)
						{
							this.steering = false;
						}
						break;
					case 54:
						if (this.steerAngle == 0)
						{
							this.steering = false;
						}
						break;
					case 56:
						if (this.steerAngle == 64)
						{
							this.steering = false;
						}
						break;
					default:
						break;
					}
					if (!this.steering)
					{
						this.player.setTurnRate(0);
						this.steerAngle = -1;
					}
				}
			}
			else if (kind == 0)
			{
				switch (mapped)
				{
				case 52:
					if (this.comboCount > 1 && this.comboTimer > 0)
					{
						this.player.setTurnRate(-8846);
						break;
					}
					this.player.setTurnRate(-6553);
					break;
				case 54:
					if (this.comboCount > 1 && this.comboTimer > 0)
					{
						this.player.setTurnRate(8846);
						break;
					}
					this.player.setTurnRate(6553);
					break;
				default:
					break;
				}
			}
			else if (kind == 1)
			{
				switch (mapped)
				{
				case 52:
				case 54:
					this.player.setTurnRate(0);
					break;
				default:
					break;
				}
			}
			// Unlocked debug keys set energy or time to 3000, add 5000, add 1000 points or a
			// quarter of the goal (at least 1), or open every level.
			if (this.game.cheatUnlocked && kind == 0)
			{
				if (slot == 7)
				{
					if (this.mapMode == MODE_ARCADE)
					{
						this.energy = 3000;
					}
					else
					{
						this.timeLeft = 3000;
					}
				}
				if (slot == 9)
				{
					if (this.mapMode == MODE_ARCADE)
					{
						this.energy += 5000;
					}
					else
					{
						this.timeLeft += 5000;
					}
				}
				if (slot == 3)
				{
					if (this.mapMode == MODE_ARCADE)
					{
						this.score += 1000;
					}
					else
					{
						this.progress += Math.max(this.targetCount / 4, 1);
					}
				}
				if (slot == 1)
				{
					this.game.maxLevel = LEVEL_COUNT;
				}
			}
		}
	}

	/**
	 * Reads one level from a shared stream: one leading byte is skipped, then index * 4 more
	 * bytes, to reach a 4-byte offset, and the stream skips that many bytes to the level data. The
	 * level holds size bytes, row-major tile bytes, node and fixed-spot counts, and a 16-bit
	 * object count followed by typed objects.
	 */
	private void loadLevel(DataInputStream stream, int index) throws IOException
	{
		stream.read();
		stream.skip(index * 4);
		stream.skip(stream.readInt());
		int cols = stream.read();
		int rows = stream.read();
		releaseMap();
		System.gc();
		// The map is rebuilt at full screen size; layoutView(true) later shrinks it for mode play.
		initMap(cols, rows, this.screenWidth - 0, this.screenHeight - 0);
		for (int y = 0; y < rows; y++)
		{
			for (int x = 0; x < cols; x++)
			{
				setTile(x, y, stream.readByte());
			}
		}
		int pointCount = stream.read();
		this.spawnCount = stream.read();
		// The entities table gets one row per fixed spot plus one per random pickup of the stage.
		this.totalSpawns = LevelData.pickupCounts[this.worldIndex][this.stageIndex * 3] + LevelData.pickupCounts[this.worldIndex][this.stageIndex * 3 + 1] + LevelData.pickupCounts[this.worldIndex][this.stageIndex * 3 + 2];
		if (pointCount > 0)
		{
			this.spawnPoints = new int[pointCount][6];
		}
		int pointIdx = 0;
		this.entities = new int[this.spawnCount + this.totalSpawns][4];
		short objectCount = stream.readShort();
		for (int i = 0; i < objectCount; i++)
		{
			int type;
			switch (type = stream.read())
			{
			// Type 0 is the player start: a counted run of bytes is skipped, then the tile x and y
			// follow.
			case 0:
			{
				for (int count = stream.read(); count > 0; count--)
				{
					stream.read();
				}
				this.startX = stream.read() * 512;
				this.startY = stream.read() * 512;
				break;
			}
			case 2:case 3:case 4:case 5:case 6:case 7:case 8:case 9:case 10:case 11:case 12:case 13:case 14:case 15:case 16:case 17:case 18:case 19:case 20:
			{
				stream.skip(4L);
				break;
			}
			// Type 21 is a path node: position, 1-based number and up to four 1-based neighbour
			// numbers, where 0 repeats the first one; all are stored 0-based.
			case 21:
			{
				int spawnX = stream.read();
				int spawnY = stream.read();
				int pointNo = stream.read() - 1;
				int base = stream.read();
				int l = stream.read();
				int m = stream.read();
				int n = stream.read();
				if (l == 0)
				{
					l = base;
				}
				if (m == 0)
				{
					m = base;
				}
				if (n == 0)
				{
					n = base;
				}
				this.spawnPoints[pointNo][0] = spawnX;
				this.spawnPoints[pointNo][1] = spawnY;
				this.spawnPoints[pointNo][2] = base - 1;
				this.spawnPoints[pointNo][3] = l - 1;
				this.spawnPoints[pointNo][4] = m - 1;
				this.spawnPoints[pointNo][5] = n - 1;
				break;
			}
			// Type 22 fills the next fixed pickup spot, centred in its tile.
			case 22:
			{
				int ex = stream.read() * 512;
				int ey = stream.read() * 512;
				int cx = ex + 256;
				int cy = ey + 256;
				this.entities[pointIdx][0] = cx;
				this.entities[pointIdx][1] = cy;
				pointIdx++;
				break;
			}
			default:
				// Any other type stops the load with an exception.
				throw new IllegalArgumentException(new StringBuffer().append("objectType == ").append(type).append(" not supported").toString());
			}
		}
		// Sort each node's links into up, right, down and left neighbours
		for (int i = 0; i < this.spawnPoints.length; i++)
		{
			int[] links;
			(links = new int[4])[0] = -1;
			links[1] = -1;
			links[2] = -1;
			links[3] = -1;
			for (int j = 0; j < 4; j++)
			{
				if (this.spawnPoints[i][2 + j] == -1)
				{
					continue;
				}
				int k = this.spawnPoints[i][2 + j];
				int dx = this.spawnPoints[k][0] - this.spawnPoints[i][0];
				int dy;
				if ((dy = this.spawnPoints[k][1] - this.spawnPoints[i][1]) < 0)
				{
					if (links[0] == -1)
					{
						links[0] = k;
					}
					else if (this.spawnPoints[links[0]][1] > this.spawnPoints[k][1])
					{
						links[0] = k;
					}
				}
				else if (dy > 0)
				{
					if (links[2] == -1)
					{
						links[2] = k;
					}
					else if (this.spawnPoints[links[2]][1] < this.spawnPoints[k][1])
					{
						links[2] = k;
					}
				}
				if (dx < 0)
				{
					if (links[3] == -1)
					{
						links[3] = k;
					}
					else if (this.spawnPoints[links[3]][0] > this.spawnPoints[k][0])
					{
						links[3] = k;
					}
				}
				else if (dx > 0)
				{
					if (links[1] == -1)
					{
						links[1] = k;
					}
					else if (this.spawnPoints[links[1]][0] < this.spawnPoints[k][0])
					{
						links[1] = k;
					}
				}
			}
			this.spawnPoints[i][2] = links[0];
			this.spawnPoints[i][3] = links[1];
			this.spawnPoints[i][4] = links[2];
			this.spawnPoints[i][5] = links[3];
		}
	}

	/**
	 * Freezes input effects without leaving the state: soft keys are rebuilt, the car stops
	 * turning, held menu keys are released, and music and repaint are refreshed.
	 */
	public final void pauseGame()
	{
		setupCommands();
		if (this.player != null)
		{
			this.player.setTurnRate(0);
		}
		if (this.menu != null)
		{
			this.menu.releaseKeys();
		}
		this.game.updateMusic();
		this.game.repaintNeeded = true;
	}

	/**
	 * Once a level has loaded, restarts it from state -1 through enterLevel with music stopped;
	 * during loading it only pauses.
	 */
	public final void resumeGame()
	{
		if (this.state != -1 && this.state != 0 && this.state != 1 && this.state != 5)
		{
			this.game.stopMusic();
			enterLevel(this.worldIndex, this.stageIndex);
			layoutView(false);
			return;
		}
		pauseGame();
	}

	/**
	 * Life 0 marks a slot as idle for updateEffects and drawEffects.
	 */
	private void resetEffects()
	{
		this.effects = new int[32][6];
		for (int i = 0; i < 32; i++)
		{
			this.effects[i][4] = 0;
		}
	}

	/**
	 * Writes the oldest ring slot. Kind 0 (score numbers) rises at 1024 units per second, kind 1
	 * moves at 256, kind 2 (burst particles) at a random 1536–2559, and kinds 3–5 stay still.
	 */
	private void spawnEffect(int x, int y, int value, int life, int kind)
	{
		int slot = this.effectIndex;
		this.effects[slot][0] = x;
		this.effects[slot][1] = y;
		this.effects[slot][2] = value;
		this.effects[slot][3] = kind;
		this.effects[slot][4] = life;
		int speed = 0;
		if (kind == 1)
		{
			speed = 256;
		}
		else if (kind == 0)
		{
			speed = 1024;
		}
		else if (kind == 2)
		{
			speed = nextRandom() % 1024 + 1536;
		}
		else if (kind == 3 || kind == 4 || kind == 5)
		{
			speed = 0;
		}
		this.effects[slot][5] = speed;
		this.effectIndex++;
		this.effectIndex %= 32;
	}

	/**
	 * Ages each live effect by dt; kind 0 moves straight up, and other kinds move along the angle
	 * in field 2. For example speed 2048 at dt 50 steps 102 units, all of it along x at angle 0.
	 */
	private void updateEffects(int dt)
	{
		for (int slot = 0; slot < 32; slot++)
		{
			if (this.effects[slot][4] > 0)
			{
				this.effects[slot][4] -= dt;
				if (this.effects[slot][3] == 0)
				{
					int drop = this.effects[slot][5] * dt / 1000;
					this.effects[slot][1] -= drop;
				}
				else
				{
					int angle = this.effects[slot][2];
					int step = this.effects[slot][5] * dt / 1000;
					int mx = sin(angle + 64) * step;
					int my = sin(angle) * step;
					this.effects[slot][0] += mx >> 16;
					this.effects[slot][1] += my >> 16;
				}
			}
		}
	}

	/**
	 * Pass 0 draws only kind 5 and pass 1 every other kind, so trails go under the cars and bursts
	 * over them. Animated effects are reset to frame 0 and advanced by their age on each draw,
	 * which lets one shared sprite show every slot at its own point in the animation.
	 */
	private void drawEffects(Graphics graphics, int pass)
	{
		for (int slot = 0; slot < 32; slot++)
		{
			int life = this.effects[slot][4];
			int kind;
			if (((kind = this.effects[slot][3]) != 5 || pass != 0) && (kind == 5 || pass != 1) || life <= 0)
			{
				continue;
			}
			int px = tileToPixel(this.effects[slot][0]);
			int py = tileToPixel(this.effects[slot][1]);
			int sx = (this.viewW >> 1) + (px - this.cameraFocus[0]) + this.viewX;
			int sy = (this.viewH >> 1) + (py - this.cameraFocus[1]) + this.viewY;
			int frameIdx = 0;
			int extra = 0;
			if (kind == 2)
			{
				frameIdx = 39;
				extra = 700 - life;
			}
			else if (kind == 5)
			{
				frameIdx = 40;
				extra = 500 - life;
			}
			int ew = this.frames[frameIdx].getWidth();
			int eh = this.frames[frameIdx].getHeight();
			if (sx + (ew >> 1) < this.viewX || sx - (ew >> 1) > this.viewX + this.viewW || sy + (eh >> 1) < this.viewY || sy - (eh >> 1) > this.viewY + this.viewH)
			{
				continue;
			}
			if (kind == 0)
			{
				int value = this.effects[slot][2];
				// Score numbers are drawn only in arcade mode; in other modes they are still aged
				// but never shown.
				if (this.mapMode == MODE_ARCADE)
				{
					drawPoints(graphics, sx, sy, value);
				}
				continue;
			}
			this.frames[frameIdx].setAnimation(0, 1, false);
			this.frames[frameIdx].setFrame(0);
			this.frames[frameIdx].advance(extra);
			this.frames[frameIdx].draw(graphics, sx, sy);
		}
	}

	/**
	 * Draws value centred on x, one frame per digit, right to left. For example 250 has three
	 * digits: 0 is drawn at x + w, 5 at x and 2 at x - w; a value of 0 draws nothing.
	 */
	private void drawPoints(Graphics graphics, int x, int y, int value)
	{
		int digits = 0;
		if (value > 0)
		{
			digits++;
		}
		if (value >= 10)
		{
			digits++;
		}
		if (value >= 100)
		{
			digits++;
		}
		if (value >= 1000)
		{
			digits++;
		}
		for (int rest = value / 10000; rest > 0; rest /= 10)
		{
			digits++;
		}
		this.frames[16].setFrame(0);
		int digitW;
		int dx = x + ((digitW = this.frames[16].getWidth()) * digits >> 1) - (digitW >> 1);
		for (int k = 0; k < digits; k++)
		{
			int digit = value % 10;
			value /= 10;
			this.frames[16].setFrame(digit);
			this.frames[16].draw(graphics, dx, y);
			dx -= digitW;
		}
	}

	/**
	 * Switches play to a mode: the player becomes focusActor, every other actor is gathered first
	 * and then removed, the mode's own actors are spawned, every actor is tagged with the mode,
	 * and the view shrinks below the HUD strip.
	 */
	private void setMode(int newMode)
	{
		this.mapMode = newMode;
		this.focusActor = this.player;
		this.secondaryActor = null;
		this.focusTimer = 1500;
		this.progress = 0;
		Actor[] all = this.actorList.actors;
		this.actorBuffer = new Actor[all.length];
		this.actorBufferCount = 0;
		for (int i = 0; i < all.length && all[i] != null; i++)
		{
			Actor actor;
			if ((actor = all[i]) != this.player)
			{
				this.actorBuffer[this.actorBufferCount] = actor;
				this.actorBufferCount++;
			}
		}
		for (int i = 0; i < this.actorBufferCount; i++)
		{
			this.actorList.remove(this.actorBuffer[i]);
		}
		if (newMode == MODE_RACE)
		{
			spawnRacers();
		}
		else if (newMode == MODE_CHECKPOINTS)
		{
			spawnCheckpoints();
		}
		else if (newMode == MODE_TARGET)
		{
			spawnTarget();
		}
		else if (newMode == MODE_TAG)
		{
			spawnTagCars();
		}
		else if (newMode == MODE_DODGE)
		{
			spawnBlockers();
		}
		for (int i = 0; i < all.length && all[i] != null; i++)
		{
			Actor actor;
			(actor = all[i]).mode = newMode;
		}
		layoutView(true);
	}

	/**
	 * Arcade runs end only through energy, so this returns early there; other modes show the
	 * result state with the full-screen view.
	 */
	private void finishLevel()
	{
		if (this.mapMode == MODE_ARCADE)
		{
			return;
		}
		requestState(4);
		layoutView(false);
	}

	/**
	 * The route visits nodes in index order for the stage's lap count and returns to node 0: 3
	 * laps over 4 nodes gives 13 entries, 0 1 2 3 0 … 0. Each actor is placed on successive nodes
	 * in list order, faces the next node, and starts with that node as its checkpoint.
	 */
	private void spawnRacers()
	{
		this.maxTargets = LevelData.raceLaps[this.stageIndex] * this.spawnPoints.length + 1;
		this.lapCount = LevelData.raceOpponents[this.stageIndex];
		this.pathOrder = new int[this.maxTargets];
		for (int i = 0; i < this.maxTargets; i++)
		{
			this.pathOrder[i] = i % this.spawnPoints.length;
		}
		int[][][] shapes = readWallShapes(0);
		for (int i = 0; i < this.lapCount; i++)
		{
			Actor actor = Actor.create(1, 0, 600, shapes);
			this.actorList.add(actor);
		}
		Actor[] all = this.actorList.actors;
		for (int i = 0; i < all.length && all[i] != null; i++)
		{
			int[] pt = this.spawnPoints[this.pathOrder[i]];
			Actor actor = all[i];
			placeActor(actor, pt[0], pt[1]);
			// Facing follows the larger step between adjacent nodes, checked x first: 0 toward +x,
			// 128 toward -x, 64 toward +y and 192 toward -y.
			if (this.spawnPoints[this.pathOrder[i]][0] < this.spawnPoints[this.pathOrder[i + 1]][0])
			{
				actor.setAngle(0);
			}
			else if (this.spawnPoints[this.pathOrder[i]][0] > this.spawnPoints[this.pathOrder[i + 1]][0])
			{
				actor.setAngle(128);
			}
			else if (this.spawnPoints[this.pathOrder[i]][1] < this.spawnPoints[this.pathOrder[i + 1]][1])
			{
				actor.setAngle(64);
			}
			else if (this.spawnPoints[this.pathOrder[i]][1] > this.spawnPoints[this.pathOrder[i + 1]][1])
			{
				actor.setAngle(192);
			}
			actor.checkpoint = i + 1;
			assignPath(actor, this.pathOrder[actor.checkpoint]);
			actor.heading = actor.getAngle();
			actor.syncHeading();
		}
		this.targetCount = 1;
		this.timeLimit = LevelData.raceTimes[this.stageIndex];
		this.timeLeft = this.timeLimit;
		this.currentRank = -1;
		rankOf(this.player);
	}

	/**
	 * Rank is 1 plus the number of actors ahead: those with more checkpoints, and for the player
	 * also any racer that has finished. A tie on checkpoints is broken by who is further along the
	 * travel direction, read from the heading of the other actor when ranking the player.
	 */
	private int rankOf(Actor actor)
	{
		int myPos = actor.checkpoint;
		Actor[] all = this.actorList.actors;
		int rank = 1;
		for (int i = 0; i < all.length && all[i] != null; i++)
		{
			if (actor == this.player && actor != all[i] && all[i].checkpoint >= this.pathOrder.length)
			{
				rank++;
			}
			else if (actor != all[i] && all[i].checkpoint > myPos)
			{
				rank++;
			}
			else if (actor != all[i] && all[i].checkpoint == myPos)
			{
				Actor other = actor;
				if (actor == this.player)
				{
					other = all[i];
				}
				if (other.heading == 0)
				{
					if (all[i].getX() > actor.getX())
					{
						rank++;
					}
				}
				else if (other.heading == 128)
				{
					if (all[i].getX() < actor.getX())
					{
						rank++;
					}
				}
				else if (other.heading == 192)
				{
					if (all[i].getY() < actor.getY())
					{
						rank++;
					}
				}
				else if (other.heading == 64 && all[i].getY() > actor.getY())
				{
					rank++;
				}
			}
		}
		// The rank text shows rank over opponents plus one, rebuilt only when the player's rank
		// changes.
		if (actor == this.player && this.currentRank != rank)
		{
			this.rankText = new StringBuffer().append(rank).append("/").append(this.lapCount + 1).toString();
			this.currentRank = rank;
		}
		return rank;
	}

	/**
	 * Opponents start within four tiles of the map centre and the player at the centre; the
	 * opponent whose index equals stageIndex starts with the tag if there is one. The time gets
	 * 500 ms extra so the HUD timer, which truncates to whole seconds, starts at the full value.
	 */
	private void spawnTagCars()
	{
		int[][][] shapes = readWallShapes(0);
		for (int i = 0; i < LevelData.holdNpcs[this.stageIndex]; i++)
		{
			Actor actor = Actor.create(1, 0, 600, shapes);
			placeActor(actor,
					this.mapCols / 2 - 4 + nextRandom() % 8,
					this.mapRows / 2 - 4 + nextRandom() % 8);
			if (i == this.stageIndex)
			{
				this.focusActor = actor;
			}
			this.actorList.add(actor);
		}
		placeActor(this.player, this.mapCols / 2, this.mapRows / 2);
		this.targetCount = LevelData.holdGoals[this.stageIndex];
		this.timeLimit = LevelData.holdTimes[this.stageIndex] + 500;
		this.timeLeft = this.timeLimit;
	}

	/**
	 * Builds a chain of ten checkpoints, each 4 to 10 tiles from the previous on both axes. Once
	 * the mode has been won four times, the goal becomes the stored best plus one.
	 */
	private void spawnCheckpoints()
	{
		this.timeLimit = LevelData.collectTimes[this.stageIndex] + 500;
		this.timeLeft = this.timeLimit;
		this.maxTargets = 10;
		this.pathOrder = new int[this.maxTargets];
		this.pathOrder[0] = randomNearbyTile(this.player.getX() / 512, this.player.getY() / 512);
		for (int i = 1; i < this.pathOrder.length; i++)
		{
			this.pathOrder[i] = randomNearbyTile(this.pathOrder[i - 1] % this.mapCols, this.pathOrder[i - 1] / this.mapCols);
		}
		this.player.checkpoint = 0;
		if (this.game.scores[this.worldIndex][1] >= 4)
		{
			this.targetCount = this.game.bestTimes[5] + 1;
			return;
		}
		this.targetCount = LevelData.collectGoals[this.stageIndex];
	}

	/**
	 * Returns a row-major tile index of a floor tile at least 4 and at most range tiles from the
	 * origin on each axis. The first guess spans -10 to +9; range widens by one after every 20
	 * misses, so crowded spots still find a tile.
	 */
	private int randomNearbyTile(int originX, int originY)
	{
		int ox = originX;
		int oy = originY;
		int range = 10;
		int tx = ox - 10 + nextRandom() % 20;
		int ty;
		int tile = (ty = oy - 10 + nextRandom() % 20) * this.mapCols + tx;
		int tries = 0;
		while (!isWalkableTile(tx, ty) || Math.abs(ox - tx) < 4 || Math.abs(oy - ty) < 4 || Math.abs(ox - tx) > range
				|| Math.abs(oy - ty) > range || tx < 0 || ty < 0 || tx >= this.mapCols || ty >= this.mapRows)
		{
			tx = ox - range + nextRandom() % (range * 2);
			tile = (ty = oy - range + nextRandom() % (range * 2)) * this.mapCols + tx;
			tries++;
			if (tries % 20 == 19)
			{
				range++;
			}
		}
		return tile;
	}

	private void spawnTarget()
	{
		this.timeLimit = LevelData.hitTimes[this.stageIndex] + 500;
		this.timeLeft = this.timeLimit;
		if (this.game.scores[this.worldIndex][1] >= 4)
		{
			this.targetCount = this.game.bestTimes[6] + 1;
		}
		else
		{
			this.targetCount = LevelData.hitGoals[this.stageIndex];
		}
		placeBoss();
	}

	/**
	 * Places a new boss on a floor tile 2 to 4 tiles from the player on each axis, widening the
	 * range by one every 20 misses, and makes it the target.
	 */
	private void placeBoss()
	{
		Actor actor = Actor.create(1, 0, 600, readWallShapes(0));
		int pxTile = this.player.getX() / 512;
		int pyTile = this.player.getY() / 512;
		int range = 4;
		int tx = pxTile - 4 + nextRandom() % 8;
		int ty = pyTile - 4 + nextRandom() % 8;
		int tries = 0;
		while (
				!isWalkableTile(tx, ty)
				|| Math.abs(pxTile - tx) < 2
				|| Math.abs(pyTile - ty) < 2
				|| Math.abs(pxTile - tx) > range
				|| Math.abs(pyTile - ty) > range
				|| tx < 0
				|| ty < 0
				|| tx >= this.mapCols
				|| ty >= this.mapRows)
		{
			tx = pxTile - range + nextRandom() % (range * 2);
			ty = pyTile - range + nextRandom() % (range * 2);
			tries++;
			if (tries % 20 == 19)
			{
				range++;
			}
		}
		placeActor(actor, tx, ty);
		actor.mode = MODE_TARGET;
		this.focusActor = actor;
		this.actorList.add(actor);
	}

	/**
	 * Opponents start on random tiles, and placeActor moves each to the nearest free floor tile.
	 * aiTimer starts at 2000 so each one starts chasing on its first AI update.
	 */
	private void spawnBlockers()
	{
		int[][][] shapes = readWallShapes(0);
		for (int i = 0; i < LevelData.dodgeNpcs[this.stageIndex]; i++)
		{
			Actor actor = Actor.create(1, 0, 600, shapes);
			placeActor(actor,
					nextRandom() % this.mapCols,
					nextRandom() % this.mapRows);
			actor.aiTimer = 2000;
			this.actorList.add(actor);
		}
		this.targetCount = LevelData.dodgeGoals[this.stageIndex];
		this.timeLimit = LevelData.dodgeTimes[this.stageIndex] + 500;
		this.timeLeft = this.timeLimit;
	}

	/**
	 * Picks the actor's next node (a random linked direction when target is -1) and sets its
	 * target point. The point starts at the node tile's centre and is nudged half a tile away from
	 * any wall around the node, then moved to one side of the lane for the travel direction, using
	 * a shorter offset near walls.
	 */
	private void assignPath(Actor actor, int target)
	{
		if (target == -1)
		{
			// Repeats until it hits a direction with a link, so every node must have at least one
			// neighbour.
			do
			{
				actor.nextNode = this.spawnPoints[actor.lastNode][2 + nextRandom() % 4];
			}
			while (actor.nextNode == -1);
		}
		else
		{
			actor.nextNode = target;
		}
		actor.setTarget(this.spawnPoints[actor.nextNode][0] * 512, this.spawnPoints[actor.nextNode][1] * 512);
		actor.setTarget(actor.targetX + 256, actor.targetY + 256);
		int startKx = actor.targetX;
		int startKy = actor.targetY;
		boolean blocked = false;
		int tx = this.spawnPoints[actor.nextNode][0];
		int ty = this.spawnPoints[actor.nextNode][1];
		if (!isWalkableTile(tx - 1, ty - 1) || !isWalkableTile(tx, ty - 1) || !isWalkableTile(tx + 1, ty - 1))
		{
			blocked = true;
			actor.setTarget(actor.targetX, actor.targetY + 256);
		}
		if (!isWalkableTile(tx - 1, ty + 1) || !isWalkableTile(tx, ty + 1) || !isWalkableTile(tx + 1, ty + 1))
		{
			blocked = true;
			actor.setTarget(actor.targetX, actor.targetY - 256);
		}
		if (!isWalkableTile(tx - 1, ty - 1) || !isWalkableTile(tx - 1, ty) || !isWalkableTile(tx - 1, ty + 1))
		{
			blocked = true;
			actor.setTarget(actor.targetX + 256, actor.targetY);
		}
		if (!isWalkableTile(tx + 1, ty - 1) || !isWalkableTile(tx + 1, ty) || !isWalkableTile(tx + 1, ty + 1))
		{
			blocked = true;
			actor.setTarget(actor.targetX - 256, actor.targetY);
		}
		int ox = this.spawnPoints[actor.lastNode][0];
		int oy = this.spawnPoints[actor.lastNode][1];
		for (int dy = -1; dy <= 1; dy++)
		{
			for (int dx = -1; dx <= 1; dx++)
			{
				blocked |= !isWalkableTile(ox + dx, oy + dy);
			}
		}
		int offA = !blocked ? 512 : 256;
		int offB = !blocked ? 512 : 128;
		// The lane offset depends on direction; for example moving to a lower node (+y) sets
		// heading 64 and shifts the target left by offA and up by offB. rankOf uses the heading
		// set here.
		if (this.spawnPoints[actor.nextNode][1] > this.spawnPoints[actor.lastNode][1])
		{
			actor.heading = 64;
			actor.setTarget(actor.targetX - offA, actor.targetY - offB);
		}
		else if (this.spawnPoints[actor.nextNode][1] < this.spawnPoints[actor.lastNode][1])
		{
			actor.heading = 192;
			actor.setTarget(actor.targetX + offA, actor.targetY + offB);
		}
		else if (this.spawnPoints[actor.nextNode][0] > this.spawnPoints[actor.lastNode][0])
		{
			actor.heading = 0;
			actor.setTarget(actor.targetX - offB, actor.targetY + offA);
		}
		else if (this.spawnPoints[actor.nextNode][0] < this.spawnPoints[actor.lastNode][0])
		{
			actor.heading = 128;
			actor.setTarget(actor.targetX + offB, actor.targetY - offA);
		}
		// Racers ignore the wall and lane adjustments and aim at the node tile's centre.
		if (actor.mode == MODE_RACE)
		{
			actor.setTarget(startKx, startKy);
		}
		actor.detourLine = -1;
		actor.detourDir = -1;
	}

	/**
	 * Tries tile (tx, ty) first, since a radius of 0 leaves no random offset, then random tiles in
	 * squares growing by one each try, until it finds a floor tile no other actor's corners cover.
	 * The actor is centred on that tile.
	 */
	private void placeActor(Actor actor, int tx, int ty)
	{
		int baseX = tx;
		int baseY = ty;
		int radius = 0;
		int cx;
		int cy;
		boolean occupied;
		do
		{
			cx = baseX - radius + nextRandom() % (2 * radius + 1);
			cy = baseY - radius + nextRandom() % (2 * radius + 1);
			radius++;
			occupied = false;
			Actor[] all = this.actorList.actors;
			for (int k = 0; k < all.length && all[k] != null; k++)
			{
				Actor other;
				if ((other = all[k]) != actor)
				{
					occupied |= touchesWall(other, cx, cy);
				}
			}
		}
		while (occupied | !isWalkableTile(cx, cy));
		actor.setPosition(cx * 512 + 256, cy * 512 + 256);
		actor.detourLine = -1;
		actor.detourDir = -1;
	}

	/**
	 * AI steering for one kind 1 actor, run each frame: on reaching its target it picks the next
	 * node, then applies the mode's chase, flee or wander rule, then picks a direction. The
	 * direction comes from a detour in progress, or heads for the target diagonally or straight,
	 * starting a detour when walls block the way, and the actor turns toward it.
	 */
	private void updateActor(Actor actor, int dt)
	{
		if (actor.stunTime > 0)
		{
			return;
		}
		int range = actor.mode == MODE_RACE ? 384 : 256;
		if (actor.lastNode == -1)
		{
			actor.lastNode = 0;
			assignPath(actor, -1);
		}
		// Arrival counts within 384 units on both axes for racers and 256 otherwise.
		if (Math.abs(actor.targetX - actor.getX()) < range && Math.abs(actor.targetY - actor.getY()) < range)
		{
			if (actor.mode == MODE_RACE)
			{
				// Racers follow pathOrder and roam the graph at random once past the end; other
				// actors pick random neighbours, retrying up to ten times to avoid going straight
				// back.
				actor.checkpoint++;
				actor.lastNode = actor.nextNode;
				if (actor.checkpoint >= this.maxTargets)
				{
					assignPath(actor, -1);
				}
				else
				{
					assignPath(actor, this.pathOrder[actor.checkpoint]);
				}
			}
			else
			{
				int prevTarget = actor.lastNode;
				actor.lastNode = actor.nextNode;
				assignPath(actor, -1);
				for (int tries = 0; tries < 10 && actor.nextNode == prevTarget; tries++)
				{
					assignPath(actor, -1);
				}
				if (actor.mode != MODE_ARCADE)
				{
					actor.aiTimer = 2000;
				}
			}
			actor.detourLine = -1;
			actor.detourDir = -1;
		}
		int dir = actor.heading;
		int tx = actor.getX() / 512;
		int ty = actor.getY() / 512;
		if (actor.mode == MODE_TAG)
		{
			actor.aiTimer += dt;
			// In tag mode, while the player holds the tag, other cars chase the player every 2
			// seconds or whenever within 1536 units on both axes. Without the tag they head to
			// random central tiles every 2 seconds, and the holder flees to a far corner.
			if (actor != this.focusActor && this.focusActor == this.player
					&& (actor.aiTimer >= 2000 || Math.abs(actor.getX() - this.player.getX()) < 1536 && Math.abs(actor.getY() - this.player.getY()) < 1536))
			{
				chaseActor(actor);
			}
			else if (actor != this.focusActor)
			{
				if (actor.aiTimer >= 2000)
				{
					respawnActor(actor);
				}
			}
			else if (actor.aiTimer >= 2000)
			{
				wanderActor(actor);
			}
		}
		else if (actor.mode == MODE_TARGET)
		{
			actor.aiTimer += dt;
			if (actor.aiTimer >= 2000)
			{
				wanderActor(actor);
			}
		}
		else if (actor.mode == MODE_DODGE)
		{
			// Dodge opponents count time at half rate, so they retarget every 4 seconds unless the
			// player comes close.
			actor.aiTimer += dt / 2;
			if (actor.aiTimer >= 2000 || Math.abs(actor.getX() - this.player.getX()) < 1536 && Math.abs(actor.getY() - this.player.getY()) < 1536)
			{
				chaseActor(actor);
			}
		}
		// Detour directions 0 and 2 end when the actor reaches column detourLine, 1 and 3 when it
		// reaches row detourLine; while one runs, a blocked way can switch it to another direction
		// and line.
		if (actor.detourDir != -1 && actor.detourLine != -1)
		{
			// Follow a detour around an obstacle until the given row or column is reached
			if (actor.detourDir == 0)
			{
				if (tx == actor.detourLine)
				{
					dir = actor.getAngle();
					actor.detourDir = -1;
					actor.detourLine = -1;
				}
				else if (tx == actor.detourLine - 1 && isWalkableTile(tx + 1, ty))
				{
					dir = 0;
				}
				else if (tx < actor.detourLine - 1 && isWalkableTile(tx + 1, ty))
				{
					dir = 0;
				}
				else if (tx < actor.detourLine && isWalkableTile(tx, ty - 1))
				{
					dir = 192;
				}
				else if (tx < actor.detourLine && isWalkableTile(tx, ty + 1))
				{
					dir = 64;
					actor.detourDir = 2;
				}
				else if (tx == actor.detourLine + 1 && isWalkableTile(tx - 1, ty))
				{
					dir = 128;
				}
				else if (tx > actor.detourLine + 1 && isWalkableTile(tx - 1, ty))
				{
					dir = 128;
				}
				else if (tx > actor.detourLine && isWalkableTile(tx, ty - 1))
				{
					dir = 192;
				}
				else if (tx > actor.detourLine && isWalkableTile(tx, ty + 1))
				{
					dir = 64;
					actor.detourDir = 2;
				}
			}
			else if (actor.detourDir == 2)
			{
				if (tx == actor.detourLine)
				{
					dir = actor.getAngle();
					actor.detourDir = -1;
					actor.detourLine = -1;
				}
				else if (tx == actor.detourLine - 1 && isWalkableTile(tx + 1, ty))
				{
					dir = 0;
				}
				else if (tx < actor.detourLine - 1 && isWalkableTile(tx + 1, ty))
				{
					dir = 0;
				}
				else if (tx < actor.detourLine && isWalkableTile(tx, ty + 1))
				{
					dir = 64;
				}
				else if (tx < actor.detourLine && isWalkableTile(tx - 1, ty))
				{
					dir = 128;
					actor.detourDir = 3;
					actor.detourLine = ty + 2;
				}
				else if (tx == actor.detourLine + 1 && isWalkableTile(tx - 1, ty))
				{
					dir = 128;
				}
				else if (tx > actor.detourLine + 1 && isWalkableTile(tx - 1, ty))
				{
					dir = 128;
				}
				else if (tx > actor.detourLine && isWalkableTile(tx, ty + 1))
				{
					dir = 64;
				}
				else if (tx > actor.detourLine && isWalkableTile(tx + 1, ty))
				{
					dir = 0;
					actor.detourDir = 1;
					actor.detourLine = ty + 2;
				}
			}
			else if (actor.detourDir == 1)
			{
				if (ty == actor.detourLine)
				{
					dir = actor.getAngle();
					actor.detourDir = -1;
					actor.detourLine = -1;
				}
				else if (ty == actor.detourLine - 1 && isWalkableTile(tx, ty + 1))
				{
					dir = 64;
				}
				else if (ty < actor.detourLine - 1 && isWalkableTile(tx, ty + 1))
				{
					dir = 64;
				}
				else if (ty < actor.detourLine && isWalkableTile(tx + 1, ty))
				{
					dir = 0;
				}
				else if (ty < actor.detourLine && isWalkableTile(tx - 1, ty))
				{
					dir = 128;
					actor.detourDir = 3;
				}
				else if (ty == actor.detourLine + 1 && isWalkableTile(tx, ty - 1))
				{
					dir = 192;
				}
				else if (ty > actor.detourLine + 1 && isWalkableTile(tx, ty - 1))
				{
					dir = 192;
				}
				else if (ty > actor.detourLine && isWalkableTile(tx + 1, ty))
				{
					dir = 0;
				}
				else if (ty > actor.detourLine && isWalkableTile(tx - 1, ty))
				{
					dir = 128;
					actor.detourDir = 3;
				}
			}
			else if (actor.detourDir == 3)
			{
				if (ty == actor.detourLine)
				{
					dir = actor.getAngle();
					actor.detourDir = -1;
					actor.detourLine = -1;
				}
				else if (ty == actor.detourLine - 1 && isWalkableTile(tx, ty + 1))
				{
					dir = 64;
				}
				else if (ty < actor.detourLine - 1 && isWalkableTile(tx, ty + 1))
				{
					dir = 64;
				}
				else if (ty < actor.detourLine && isWalkableTile(tx - 1, ty))
				{
					dir = 128;
				}
				else if (ty < actor.detourLine && isWalkableTile(tx, ty - 1))
				{
					dir = 192;
					actor.detourDir = 0;
					actor.detourLine = tx - 2;
				}
				else if (ty == actor.detourLine + 1 && isWalkableTile(tx, ty - 1))
				{
					dir = 192;
				}
				else if (ty > actor.detourLine + 1 && isWalkableTile(tx, ty - 1))
				{
					dir = 192;
				}
				else if (ty > actor.detourLine && isWalkableTile(tx - 1, ty))
				{
					dir = 128;
				}
				else if (ty > actor.detourLine && isWalkableTile(tx, ty + 1))
				{
					dir = 0;
					actor.detourDir = 2;
					actor.detourLine = tx - 2;
				}
			}
		}
		else if (actor.getX() > actor.targetX + range && actor.getY() > actor.targetY + range)
		{
			if (isWalkableTile(tx, ty - 1) && isWalkableTile(tx - 1, ty) && isWalkableTile(tx - 1, ty - 1))
			{
				dir = 160;
			}
			else if (!isWalkableTile(tx, ty - 1) && isWalkableTile(tx - 1, ty))
			{
				dir = 128;
			}
			else if (isWalkableTile(tx, ty - 1) && !isWalkableTile(tx - 1, ty))
			{
				dir = 192;
			}
			else if (actor.detourToggle == 0)
			{
				actor.detourLine = tx - 2;
				actor.detourDir = 2;
				actor.detourToggle = 1;
			}
			else
			{
				actor.detourDir = 1;
				actor.detourLine = ty - 2;
				actor.detourToggle = 0;
			}
		}
		else if (actor.getX() > actor.targetX + range && actor.getY() < actor.targetY - range)
		{
			if (isWalkableTile(tx, ty + 1) && isWalkableTile(tx - 1, ty) && isWalkableTile(tx - 1, ty + 1))
			{
				dir = 96;
			}
			else if (!isWalkableTile(tx, ty + 1) && isWalkableTile(tx - 1, ty))
			{
				dir = 128;
			}
			else if (isWalkableTile(tx, ty + 1) && !isWalkableTile(tx - 1, ty))
			{
				dir = 64;
			}
			else if (actor.detourToggle == 0)
			{
				actor.detourLine = tx - 2;
				actor.detourDir = 0;
				actor.detourToggle = 1;
			}
			else
			{
				actor.detourDir = 1;
				actor.detourLine = ty + 2;
				actor.detourToggle = 0;
			}
		}
		else if (actor.getX() < actor.targetX - range && actor.getY() > actor.targetY + range)
		{
			if (isWalkableTile(tx, ty - 1) && isWalkableTile(tx + 1, ty) && isWalkableTile(tx + 1, ty - 1))
			{
				dir = 224;
			}
			else if (!isWalkableTile(tx, ty - 1) && isWalkableTile(tx + 1, ty))
			{
				dir = 0;
			}
			else if (isWalkableTile(tx, ty - 1) && !isWalkableTile(tx + 1, ty))
			{
				dir = 192;
			}
			else
			{
				actor.detourLine = ty - 2;
				actor.detourDir = 3;
				if (actor.detourToggle == 0)
				{
					actor.detourLine = tx + 2;
					actor.detourDir = 2;
					actor.detourToggle = 1;
				}
				else
				{
					actor.detourDir = 3;
					actor.detourLine = ty - 2;
					actor.detourToggle = 0;
				}
			}
		}
		else if (actor.getX() < actor.targetX - range && actor.getY() < actor.targetY - range)
		{
			if (isWalkableTile(tx, ty + 1) && isWalkableTile(tx + 1, ty) && isWalkableTile(tx + 1, ty + 1))
			{
				dir = 32;
			}
			else if (!isWalkableTile(tx, ty + 1) && isWalkableTile(tx + 1, ty))
			{
				dir = 0;
			}
			else if (isWalkableTile(tx, ty + 1) && !isWalkableTile(tx + 1, ty))
			{
				dir = 64;
			}
			else if (actor.detourToggle == 0)
			{
				actor.detourLine = tx + 2;
				actor.detourDir = 0;
				actor.detourToggle = 1;
			}
			else
			{
				actor.detourDir = 3;
				actor.detourLine = ty + 2;
				actor.detourToggle = 0;
			}
		}
		else if (actor.getX() > actor.targetX + range)
		{
			if (!isWalkableTile(tx - 1, ty))
			{
				if (isWalkableTile(tx, ty - 1) && isWalkableTile(tx, ty - 2))
				{
					actor.detourLine = tx - 1;
					actor.detourDir = 0;
				}
				else if (isWalkableTile(tx, ty + 1) && isWalkableTile(tx, ty + 2))
				{
					actor.detourLine = tx - 1;
					actor.detourDir = 2;
				}
				else
				{
					actor.detourLine = ty + 2;
					actor.detourDir = 3;
				}
			}
			else
			{
				dir = 128;
			}
		}
		else if (actor.getX() < actor.targetX - range)
		{
			if (!isWalkableTile(tx + 1, ty))
			{
				if (isWalkableTile(tx, ty - 1) && isWalkableTile(tx, ty - 2))
				{
					actor.detourLine = tx + 1;
					actor.detourDir = 0;
				}
				else if (isWalkableTile(tx, ty + 1) && isWalkableTile(tx, ty + 2))
				{
					actor.detourLine = tx + 1;
					actor.detourDir = 2;
				}
				else
				{
					actor.detourLine = ty - 2;
					actor.detourDir = 3;
				}
			}
			else
			{
				dir = 0;
			}
		}
		else if (actor.getY() < actor.targetY - range)
		{
			if (!isWalkableTile(tx, ty + 1))
			{
				if (isWalkableTile(tx + 1, ty) && isWalkableTile(tx + 2, ty))
				{
					actor.detourLine = ty + 1;
					actor.detourDir = 1;
				}
				else if (isWalkableTile(tx - 1, ty) && isWalkableTile(tx - 2, ty))
				{
					actor.detourLine = ty + 1;
					actor.detourDir = 3;
				}
				else
				{
					actor.detourLine = tx + 2;
					actor.detourDir = 0;
				}
			}
			else
			{
				dir = 64;
			}
		}
		else if (actor.getY() > actor.targetY + range)
		{
			if (!isWalkableTile(tx, ty - 1))
			{
				if (isWalkableTile(tx + 1, ty) && isWalkableTile(tx + 2, ty))
				{
					actor.detourLine = ty - 1;
					actor.detourDir = 1;
				}
				else if (isWalkableTile(tx - 1, ty) && isWalkableTile(tx - 2, ty))
				{
					actor.detourLine = ty - 1;
					actor.detourDir = 3;
				}
				else
				{
					actor.detourLine = tx + 2;
					actor.detourDir = 2;
				}
			}
			else
			{
				dir = 192;
			}
		}
		// In arcade mode an error under 4 units, counting the wrap past 252, stops the turning;
		// other modes always keep some turn rate.
		if (this.mapMode == MODE_ARCADE && (Math.abs(dir - actor.getAngle()) < 4 || Math.abs(dir - actor.getAngle()) > 252))
		{
			actor.setTurnRate(0);
			return;
		}
		// Turns positive when the wanted direction is up to half a turn ahead in rising angle,
		// wrapping included, and negative otherwise; for example angle 250 and dir 10 turn
		// positive.
		if (dir > actor.getAngle() && dir - actor.getAngle() < 128 || dir < actor.getAngle() && actor.getAngle() - dir > 128)
		{
			actor.setTurnRate(6553);
			return;
		}
		actor.setTurnRate(-6553);
	}

	/**
	 * Sends the actor toward the far side of the map on each axis from the player, switching to
	 * the near side when the player is within 3 tiles of the far edge.
	 */
	private void wanderActor(Actor actor)
	{
		actor.aiTimer = 0;
		int ax = actor.getX() / 512;
		int ay = actor.getY() / 512;
		int px = this.player.getX() / 512;
		int py = this.player.getY() / 512;
		int tx = 0;
		int ty = 0;
		if (ax > px)
		{
			if (px >= this.mapCols - 3)
			{
				tx = 1;
			}
			else
			{
				tx = this.mapCols - 2;
			}
		}
		else if (ax <= px)
		{
			if (px > 3)
			{
				tx = 1;
			}
			else
			{
				tx = this.mapCols - 2;
			}
		}
		if (ay > py)
		{
			if (py >= this.mapRows - 3)
			{
				ty = 1;
			}
			else
			{
				ty = this.mapRows - 2;
			}
		}
		else if (ay <= py)
		{
			if (py > 3)
			{
				ty = 1;
			}
			else
			{
				ty = this.mapRows - 2;
			}
		}
		actor.setTarget(tx * 512 + 256, ty * 512 + 256);
		actor.detourLine = -1;
		actor.detourDir = -1;
	}

	/**
	 * Targets a random floor tile in a square around the map centre whose half-width is mapCols /
	 * 2 - 1; for example 20 columns give a range from 9 left of centre to 8 right of it.
	 */
	private void respawnActor(Actor actor)
	{
		int cx = this.mapCols >> 1;
		int cy = this.mapRows >> 1;
		int radius = 2 * this.mapCols / 4 - 1;
		int tx = cx - radius + nextRandom() % (2 * radius);
		int ty = cy - radius + nextRandom() % (2 * radius);
		while (!isWalkableTile(tx, ty))
		{
			tx = cx - radius + nextRandom() % (2 * radius);
			ty = cy - radius + nextRandom() % (2 * radius);
		}
		actor.setTarget(tx * 512 + 256, ty * 512 + 256);
		actor.detourLine = -1;
		actor.detourDir = -1;
		actor.aiTimer = 0;
	}

	/**
	 * Aims at the player's position plus the player's velocity times 200, shifted right by 16, so
	 * chasers lead the player.
	 */
	private void chaseActor(Actor actor)
	{
		actor.setTarget(this.player.getX() + (this.player.velX * 200 >> 16),
				this.player.getY() + (this.player.velY * 200 >> 16));
		actor.detourLine = -1;
		actor.detourDir = -1;
		actor.aiTimer = 0;
	}

	/**
	 * Collision callback; valueA and valueB are compared to decide which car is marked hit. A
	 * player hit where valueB beats valueA stuns the other car for 1000 + 10 * valueB ms. In the
	 * intro only the burst and hit faces apply; in play the mode rules follow: boss hits, tag
	 * passing, dodge penalty or arcade bump points.
	 */
	public final void onActorHit(Actor hitter, Actor other, int valueA, int valueB)
	{
		if (hitter == this.player && other.kind == 1 && valueB > valueA)
		{
			other.stunTime = 1000 + valueB * 10;
			other.setTurnRate(0);
		}
		if (this.state == 9)
		{
			if (hitter.kind == 0)
			{
				int hx = hitter.getX();
				int hy = hitter.getY();
				// Burst size is a fifth of valueB; for example 50 gives 10 particles.
				spawnBurst(hitter.getAngle(), valueB * 20 / 100, hx, hy);
				if (valueA > valueB)
				{
					hitter.hitTime = 1000;
					return;
				}
				other.hitTime = 1000;
			}
			return;
		}
		if (hitter.kind == 0)
		{
			int hx = hitter.getX();
			int hy = hitter.getY();
			spawnBurst(hitter.getAngle(), valueB * 20 / 100, hx, hy);
			if (valueA > valueB)
			{
				hitter.hitTime = 1000;
			}
			else
			{
				other.hitTime = 1000;
			}
		}
		if (this.mapMode == MODE_TARGET)
		{
			// A boss hit counts only when valueB exceeds 10; the hit point is kept for the marker
			// animation and a new boss is placed.
			if (hitter == this.player && other == this.focusActor && valueB > 10)
			{
				this.progress++;
				this.pointerX = other.getX();
				this.pointerY = other.getY();
				this.frames[41].setFrame(0);
				this.actorList.remove(other);
				placeBoss();
				return;
			}
		}
		else if (this.mapMode == MODE_TAG && (other.kind == 0 || other.kind == 1))
		{
			// The tag passes when the holder's side of the hit exceeds 25, unless it would go
			// straight back to the previous holder within the 1500 ms protection.
			if (hitter == this.focusActor && valueA > 25 && (this.focusTimer <= 0 || other != this.secondaryActor))
			{
				this.focusActor = other;
				this.secondaryActor = hitter;
				hitter.aiTimer = 2000;
				other.aiTimer = 2000;
				this.focusTimer = 1500;
				return;
			}
			if (other == this.focusActor && valueB > 25 && (this.focusTimer <= 0 || hitter != this.secondaryActor))
			{
				this.focusActor = hitter;
				this.secondaryActor = other;
				hitter.aiTimer = 2000;
				other.aiTimer = 2000;
				this.focusTimer = 1500;
				return;
			}
		}
		else if (this.mapMode == MODE_DODGE)
		{
			if (hitter == this.player)
			{
				// A player collision in dodge mode rounds survival time down to whole 5-second
				// steps; for example 12345 becomes 10000.
				this.progress = this.progress / 5000 * 5000;
				return;
			}
		}
		else if (this.mapMode == MODE_ARCADE && hitter == this.player && this.cooldown <= 0 && valueB > 25)
		{
			this.cooldown = 1000;
			// Arcade bumps score 200 * valueB / 100 points, times the combo, at most once per
			// second.
			awardPoints(200 * valueB / 100);
		}
	}

	/**
	 * Creates the player at the level start facing angle 0, plus the world's count of roaming cars
	 * on random nodes other than node 0, each sent toward a random neighbour.
	 */
	private void spawnPlayer()
	{
		int[][][] shapes = readWallShapes(0);
		this.player = Actor.create(0, 0, 550, shapes);
		this.actorList.add(this.player);
		this.player.setPosition(this.startX, this.startY);
		this.player.setAngle(0);
		int count = LevelData.npcCounts[this.worldIndex];
		for (int k = 0; k < count; k++)
		{
			Actor actor = Actor.create(1, 0, 600, shapes);
			int spot = 1 + nextRandom() % (this.spawnPoints.length - 1);
			int[] pt = this.spawnPoints[spot];
			placeActor(actor, pt[0], pt[1]);
			actor.lastNode = spot;
			assignPath(actor, -1);
			this.actorList.add(actor);
		}
	}

	/**
	 * Draws the intro panel: a bottom band two big-font lines tall plus the command bar, edged
	 * with a repeated icon, a marquee line at one third of the height, and the goal text.
	 */
	private void drawResultPanel(Graphics graphics)
	{
		graphics.setColor(13690822);
		int barH = 2 * (DCWedding.fontBig.getHeight() + 1) + Math.max(2, Platform.getCommandBarHeight());
		graphics.fillRect(0, this.screenHeight - barH, this.screenWidth, barH);
		for (int bx = 0; bx < this.screenWidth; bx += Menu.icons[6].getWidth())
		{
			Menu.icons[4].draw(graphics, bx, this.screenHeight - barH);
		}
		int textW;
		if ((textW = DCWedding.fontSmall.stringWidth(this.dialog[0][0])) > this.screenWidth - 4)
		{
			int tx = 2;
			// After 2 seconds, a line wider than the screen scrolls left one pixel per 40 ms,
			// wrapped by its width, with copies repeated across the screen.
			if (this.elapsed > 2000)
			{
				for (tx = -(this.elapsed - 2000) / 40; tx + textW < 0; tx += textW)
				{
				}
			}
			for (; tx < this.screenWidth; tx += textW + 4)
			{
				DCWedding.fontSmall.drawString(graphics, this.dialog[0][0], tx, 1 * this.screenHeight / 3, 20);
			}
		}
		else
		{
			DCWedding.fontSmall.drawString(graphics, this.dialog[0][0], this.screenWidth / 2, 1 * this.screenHeight / 3, 17);
		}
		int textY = this.screenHeight - barH + 1;
		int firstRow = 0;
		if (this.elapsed > 2000)
		{
			int rowCount = 1 + (this.dialog[1].length - 1) / 2;
			firstRow = 2 * ((this.elapsed - 2000) / 3000 % rowCount);
		}
		for (int row = firstRow; row < firstRow + 2; row++)
		{
			if (row < this.dialog[1].length)
			{
				DCWedding.fontBig.drawString(graphics, this.dialog[1][row], 2, textY, 20);
			}
			textY += 1 + DCWedding.fontBig.getHeight();
		}
	}

	/**
	 * Returns whether a clear message should follow. The first milestone, when mode and arcade
	 * wins together reach 4 for worlds 0–3, unlocks the next world. The second requires four wins
	 * of each kind in all five worlds. Column 2 then stores the sum, which setupMenu reads to pick
	 * the message.
	 */
	private boolean checkLevelClear()
	{
		boolean cleared = false;
		if (this.game.scores[this.worldIndex][2] < 4)
		{
			if (this.worldIndex < 4 && this.game.scores[this.worldIndex][0] + this.game.scores[this.worldIndex][1] >= 4)
			{
				cleared = true;
				this.game.maxLevel = this.worldIndex + 1;
			}
		}
		else if (this.game.scores[this.worldIndex][2] < 8)
		{
			cleared = true;
			for (int i = 0; i < 5; i++)
			{
				if (this.game.scores[i][0] < 4 || this.game.scores[i][1] < 4)
				{
					cleared = false;
				}
			}
		}
		this.game.scores[this.worldIndex][2] = this.game.scores[this.worldIndex][0] + this.game.scores[this.worldIndex][1];
		return cleared;
	}
}
