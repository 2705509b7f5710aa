/*
 * Runs the whole game inside one SurfaceView. initScreen reads the display size, draws a splash
 * bitmap and starts LoadViewTask; loadBitmaps then decodes every bitmap, font, sound and stored
 * setting and moves gameState to 1, the title screen. onTouchEvent and onKeyDown/onKeyUp write
 * finger positions into the touchX/touchY arrays, and each updateFrame call turns them into
 * actions for the current gameState. In state 2 (playing), state 8 (shop) and state 28,
 * updateFrame also advances every object pool, runs updateCollisions and steps the waveState
 * machine in updateWaveState. The code shares state through static GameState fields and the static
 * pools of Bullet, Asteroid, EnemyList, Turret, Crystal and the other sprite classes.
 * inputConsumed limits each press to one action and is cleared when a finger lifts.
 */
package com.calrolix.SinisterPlanet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * The two-argument constructor registers this view as its own SurfaceHolder callback, so
 * surfaceCreated can start the DrawThread once the surface exists. The static fields instance and
 * appContext let other classes reach the live view and its context without being handed a
 * reference.
 */
public class MainView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Only the two-argument constructor sets this field; the three-argument constructor leaves it
	 * unchanged.
	 */
	public static MainView instance;
	public static Context appContext;
	/**
	 * startNewGame spawns the 300 star particles only while this is false. No code in this class
	 * sets it.
	 */
	public static boolean starsSpawned = false;
	static boolean showBackdrop = false;
	/**
	 * When true, handleWaveDamage leaves health unchanged, and startNewGame skips straight to the
	 * shop at wave 4 with 150000 cash.
	 */
	private static boolean cheatInvulnerable = false;
	/**
	 * Both sizes keep these defaults only until initScreen replaces them with the display metrics,
	 * swapped if needed so that width is the larger side.
	 */
	private static int screenWidth = 480;
	private static int screenHeight = 320;

	//Hints
	private static boolean[] hintShown = new boolean[22];
	/**
	 * loadBitmaps replaces this array with the game_hints string array. The hint index fields
	 * below are positions in both this array and hintShown.
	 */
	private static String[] gameHints = new String[20];
	/**
	 * Hint indexes passed to showHint. hintShown is static and this class never resets it, so each
	 * hint appears at most once while the class stays loaded.
	 */
	private static int hintIndexTutorial = 0;
	private static int hintIndexControl = 1;
	static int ufoAttackEvent = 2;
	private static int hintIndexEcmTouch = 3;
	private static int hintIndexRepair = 4;
	private static int hintIndexPowerup = 5;
	private static int hintIndexGem = 6;
	private static int hintIndexBonus = 7;
	private static int hintIndexBase = 8;
	private static int hintIndexEcm = 9;

	Bitmap[] alien4Parts;
	Bitmap[] alien5Parts;
	Bitmap[] alien6Parts;
	Bitmap hudBitmap;
	Bitmap splashBitmap;
	Bitmap[] arrowBitmaps;
	Bitmap surfaceBitmap;
	Bitmap starBitmap;
	Bitmap lockBitmap;
	Bitmap bannerBitmap;
	/**
	 * Milliseconds between Swarm spawns. Each wave starts at 60000, and each spawn multiplies it
	 * by 0.8 down to a floor of 8000: 60000, 48000, 38400, 30720 and so on.
	 */
	private long swarmInterval;
	private boolean waveActive;
	/**
	 * Set when Crystal.quota reaches 0 and cleared at the start of every fifth wave. It shortens
	 * the spawn phases to 5 s, lets a wave end without the crystal quota, stops asteroid refills
	 * and is passed to each new Alien and WormEnemy.
	 */
	private boolean witchspaceActive;
	/**
	 * Score at which arcade mode adds 20 health. It starts at 10000, then goes to 20000, then
	 * rises by 20000 each time: 10000, 20000, 40000, 60000.
	 */
	private long nextExtraLifeScore;
	/**
	 * Challenge difficulty, max(1, wave / 3). spawnWavePattern receives (challengeLevel - 1) * 4 +
	 * phase, so each level takes its own group of four patterns modulo 12.
	 */
	private int challengeLevel;
	/**
	 * Float so that waveKills / waveTotalEnemies gives a fraction for the kill-rate percentage.
	 * This class only resets waveKills and adds to the total.
	 */
	private float waveTotalEnemies;
	/**
	 * Time in ms before which no turret pod may drop. Arcade small-asteroid kills and witchspace
	 * alien kills check it, then push it 60 s (asteroids) or 30 to 60 s (aliens) further ahead.
	 */
	private long nextTurretSpawnTime;
	private int textRowX;
	/**
	 * Layout values for the title backdrop, set once at the end of loadBitmaps from the size of
	 * the blurred background.
	 */
	float backgroundScale, backgroundScaleStart, floatingScale, shipLayerX, shipLayerY;
	float shipLayerScale;
	Bitmap backgroundNoShip;
	Bitmap backgroundShip;
	MenuView menu;
	/**
	 * True for a DOWN, POINTER_DOWN or MOVE event, so a held finger that moves still counts as
	 * pressing.
	 */
	boolean touchDown;
	public int reserved;
	private Bitmap powerupShieldsBitmap, powerupPodsBitmap, powerupEcmBitmap, powerupEnginesBitmap, powerupTurretsBitmap, powerupHealthBitmap, powerupBorderBitmap;
	private Bitmap nextWaveBitmap, cashBitmap, cashTotalBitmap;
	private Bitmap[] powerupBoxes, priceFrames, scoreDigits, smallDigits;
	private Bitmap dollarBitmap, starEmptyBitmap, facebookBitmap, spaceChickHeadBitmap, advertBitmap, crossBitmap;
	Resources resources;
	private PlanetSprite currentPlanet;
	private Bitmap[] shipFrames, thrustFrames, asteroid64Frames, asteroid32Frames, goldAsteroidFrames, alien7Frames, gunnerFrames, alien7Parts;
	private Bitmap[] crystalOffFrames, crystalOnFrames, turretFrames, flagsFrames, shipsLeftFrames;
	private Bitmap scannerBitmap;
	private Bitmap[] scannerReadout;
	private Bitmap fireButton, ecmButton, menuStrip, healthBitmap;
	private Bitmap[] baseFrames;
	private Bitmap powerupCannonsBitmap;
	private int hallColorG, hallColorB, hallStepR, hallStepG, hallStepB;
	private int lastTouchIndex;
	private Bitmap titleBitmap, touchscreenBitmap;
	private float scrollX, scrollY, scrollTargetX, scrollTargetY, driftX, driftY;
	private boolean touchUp;
	private int hallColorR;
	/**
	 * Set to 44 alongside each return to the title or to play; this class never reads it.
	 */
	int pendingScreen;
	float waveKills;
	Activity activity;
	PlayerShip playerShip;
	Bitmap[] explosionFrames, alien1Frames, alien2Frames, alien3Frames, alien4Frames, alien5Frames, alien6Frames, crystalFrames, alien1Parts, alien2Parts, alien3Parts;
	/**
	 * Created once by startDrawThread and kept across pauses. clearDrawThread drops it so that the
	 * next surface creation builds a new thread.
	 */
	public DrawThread drawThread = null;         // the drawing thread
	/**
	 * 7 is the value held while LoadViewTask runs; no updateFrame branch handles it. loadBitmaps
	 * ends by setting 1. See the file overview for the other values.
	 */
	int gameState = 7;
	long scrollDeadline = 0;
	/**
	 * loadBitmaps adds 10 at ten checkpoints, so the value runs from 0 to 100 as loading proceeds.
	 */
	int loadProgress = 0;
	/**
	 * Step of the wave script in updateWaveState. 12 is the idle value used outside play and in
	 * the shop, and it also suppresses Swarm spawns.
	 */
	private int waveState = 0;
	/**
	 * stateDeadline ends the timed phases of updateWaveState, nextSpawnTime schedules the next
	 * Swarm, and nextWaveTimeout lets a wave end after two minutes if fewer than three enemies
	 * remain.
	 */
	private long stateDeadline = 0, nextSpawnTime = 0, nextWaveTimeout = 0;
	private long unusedTime = 0;
	private long stateTimer = 0;
	private int unusedCount = 0;

	//Powerups / items
	private boolean smartBombEnabled = false;
	private boolean smartBombCharged = false;
	boolean flash = false;
	/**
	 * Grows by GameState.ecmChargeRate on every updated frame. useSmartBomb needs at least 30; at
	 * the level-1 rate of 0.05 that takes 600 frames from zero.
	 */
	private float smartBombCharge = 0;
	private boolean shieldPickup = false;
	private boolean unusedFlagV = false;
	private long frameInterval = 10;
	private long lastFrameMillis = 0;
	private int ticksSinceFire = 0;

	//Signals
	private boolean thrusting = false, shotQueued = false;

	//Fonts & Paints
	Typeface fontSmirnof = null, fontJoystix = null, fontPinhole = null;
	/**
	 * One Paint shared by every draw method. Several of them leave alpha, colour, style or text
	 * size changed, so each caller sets what it needs before drawing.
	 */
	final Paint paint = new Paint();
	final Matrix matrix = new Matrix();

	Bitmap[] modeArcadeBitmaps = new Bitmap[2];
	Bitmap[] modeBattleBitmaps = new Bitmap[2];
	Bitmap[] chooserBitmaps = new Bitmap[5];
	Bitmap[] planetTitleBitmaps = new Bitmap[5];
	/**
	 * Hit-test centres of the seven shop items plus the next-wave button in slot 7.
	 * drawPowerupShop fills them and the state 8 touch handler reads them, so the shop must be
	 * drawn before a tap there can register.
	 */
	private int[] slotX = new int[8];
	private int[] slotY = new int[8];
	/**
	 * Centres of the starting-planet and game-mode buttons, used by the touch handlers for states
	 * 9 and 10; this class does not fill them.
	 */
	int[] planetChoiceX = new int[5];
	int[] planetChoiceY = new int[5];
	int[] modeX = new int[2];
	int[] modeY = new int[2];
	float modeChoiceAlpha = 255;
	/**
	 * Border flash alpha per shop slot. A tap sets it to 255 and each shop draw subtracts 8, so a
	 * flash fades out over 32 draws.
	 */
	private float[] slotFlash = new float[8];
	/**
	 * Price shown for each slot on the last shop draw. A tap charges this stored value, and 0
	 * marks an item at its top level that cannot be bought.
	 */
	private long[] slotPrice = new long[8];
	private int hold = 0;
	/**
	 * Frame index into scannerReadout, advanced 0.1 per HUD draw and wrapped at 8, so each of the
	 * eight frames stays up for ten draws.
	 */
	private float scannerFrame = 0;
	/**
	 * Counts touch samples since the last shot. Once it passes 20, the fire button shoots even
	 * between fireInterval frames.
	 */
	private int fireCounter = 0;
	float wavePhase = 0;
	public float fadeAlpha = 0;
	/**
	 * Earliest time the next hint may appear, 6 s after the previous one.
	 */
	private long nextHintTime = 0;
	/**
	 * Defaults built from GameState sizes when the object is created. loadBitmaps recomputes them
	 * from the HUD bitmap, and drawHud repositions the fire and ECM buttons on every draw.
	 */
	int joystickX = 64;
	int joystickY = GameState.screenHeight - 64;
	int fireButtonX = GameState.screenWidth - 64;
	int ecmButtonX = GameState.screenWidth - 128;
	int ecmButtonY = 64;
	int fireButtonY = 64;
	float arrowLeftX = 0.0f;
	float arrowLeftY = 0.0f;
	float arrowRightX = 0.0f;
	float arrowRightY = 0.0f;
	boolean scrollPrev = false, scrollNext = false;
	private String[] unusedLabels = new String[20];
	private long unusedTime2 = 0;
	double frameTally = 0;
	private boolean unusedFlag = true;
	float floatingScaleStep = -0.00005f;
	private Bitmap[] spareFrames = new Bitmap[4];
	private boolean spareFlag = false;
	/**
	 * Up to 20 touch points per frame, with -1 in x marking an empty slot. onKeyDown uses slot 10
	 * and autofire uses slot 9 to press the fire button without a finger there.
	 */
	float[] touchX = new float[20];
	float[] touchY = new float[20];
	private int unusedA = 0;
	private int unusedB = 1;
	/**
	 * Frames since the view was created. A shot can fire only when frameCount is a multiple of
	 * GameState.fireInterval, unless fireCounter overrides this.
	 */
	private long frameCount = 0;
	private boolean touching = false;
	/**
	 * Menu label under the finger, recorded while touching in states 5 and 6 and acted on by
	 * handleMenuSelection when the finger lifts.
	 */
	private String pendingMenuItem = "";
	private double unusedDouble = 0;
	/**
	 * When true, the next drawHallOfFame call chooses fresh random base colours and steps and then
	 * clears the flag.
	 */
	boolean hallOfFameColorsInit = true;
	private float titleSize = 24;
	private float titleColorR = 0, titleColorG = 0, titleColorB = 0;
	private float titleStepR = 0.01f, titleStepG = 0.008f, titleStepB = 0.0011f;
	/**
	 * An empty title tells drawNameEntry to start a new entry, so resetting it to "" after OK
	 * makes the next name entry start clean.
	 */
	private String entryTitle = "";
	private boolean entryFirst = true;
	/**
	 * Name typed on the on-screen keyboard, cut to 20 characters after each key.
	 */
	private String enteredName = "";
	private int[] keyX = new int[29];
	private int[] keyY = new int[29];
	/**
	 * Keyboard characters by key index. Indexes 0 to 26 append their character (26 is a space), 27
	 * deletes the last character and 28 saves the score, so the characters at 27 and 28 are never
	 * typed.
	 */
	private char[] keyChars = {'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P', 'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L',
			'Z', 'X', 'C', 'V', 'B', 'N', 'M', ' ', '<', '#'};
	/**
	 * Draw scale per key. A press sets it to 2.0 and each draw lowers it by 0.02 while above 1.0,
	 * so a pressed key shrinks back over about fifty draws.
	 */
	private float[] keyScales = {1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
			1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
	/**
	 * Set when a press has produced its action and cleared on finger-up, so holding a finger down
	 * never repeats a key, menu choice or purchase.
	 */
	private boolean inputConsumed = false;
	private char[] unusedDigits = {'0', '0', '0', '0', '0', '0'};
	/**
	 * Stops surfaceCreated from starting the thread again until surfaceDestroyed has reset it.
	 */
	boolean surfaceReady;

	/**
	 * Values of Asteroid.type. Large asteroids split into three medium ones, medium into three
	 * small, and gold ones are picked up for cash rather than shot.
	 */
	private final static int ASTEROID_SMALL = 3;
	private final static int ASTEROID_MEDIUM = 2;
	private final static int ASTEROID_LARGE = 1;
	private final static int ASTEROID_GOLD = 4;
	/**
	 * Turret kind passed to the Turret constructor. Turret.state is also compared with
	 * TURRET_SHIELD (3) to find pods attached to the player; the pickup code sets that state when
	 * the ship touches a pod.
	 */
	private static int TURRET_EW = 0;
	private static int TURRET_NS = 1;
	private static int TURRET_GUNNER = 2;
	private static int TURRET_SHIELD = 3;
	/**
	 * Values of Bullet.type: player bullets hit enemies and base ships, and enemy bullets hit the
	 * player.
	 */
	private final static int OWNER_PLAYER = 0;
	private final static int OWNER_ENEMY = 1;

	/**
	 * Registers the surface callback before initScreen starts the background loading, so a surface
	 * created during loading still starts the DrawThread.
	 */
	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceReady = false;
		MainView.instance = this;
		getHolder().addCallback(this);
		setFocusable(true);
		initScreen();
	}

	/**
	 * Unlike the two-argument form, this only calls initScreen; it does not set instance or
	 * register the surface callback.
	 */
	public MainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScreen();
	}

	/**
	 * Uniform value in [a, b); for example, randomRange(2, 3) gives an explosion scale between 2
	 * and 3.
	 */
	private static float randomRange(float a, float b) { return (float) Math.random() * (b - a) + a; }

	/**
	 * Rasterises the drawable at its intrinsic size into a new bitmap of the given config. Callers
	 * pass RGB_565 for full-screen backgrounds and ARGB_8888 for sprites and HUD parts.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, Bitmap.Config config) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Applies damage from an enemy bullet (15) or a ramming enemy (20). Challenge waves ignore it.
	 * Damage is scaled by damageFactor: at shields level 2 (0.85), a ram costs 17 health. The ship
	 * gets a 200-alpha flash and state 7 for 100 ticks, and at zero health it switches to state 3
	 * and waveState 10 starts the game-over sequence.
	 */
	private void handleWaveDamage(float amount) {
		if (!GameState.challengeWave) {
			if (GameState.arcadeMode) {
				// In arcade mode each hit also destroys every attached shield pod in slots 2 to 0,
				// though the damage still applies.
				for (int i = 2; i >= 0; i--)
					if (Turret.pool[i] != null) {
						if (Turret.pool[i].state == TURRET_SHIELD) {
							Turret.pool[i].explode();
						}
					}
			}

			if (!cheatInvulnerable) GameState.health -= GameState.damageFactor * amount;
			Achievements.damagedThisWave = true;
			playerShip.flashAlpha = 200;
			playerShip.state = 7;
			playerShip.stateTicks = 100;
			if (GameState.health <= 0) {
				SoundManager.play(R.raw.slow_explode, 2000);
				playerShip.state = 3;
				waveState = 10;
			}
		}
	}

	/**
	 * Gives each particle a random velocity in [-spread/2, spread/2) on each axis; a spread of 2
	 * gives -1 to 1.
	 */
	public static void spawnParticles(float x, float y, int amount, float spread, float r, float g, float b, float fade, int frames) {
		for (int i = 0; i < amount; i++)
			new Particle(x, y, r, g, b, (float) (Math.random() * spread) - spread / 2.0f, (float) (Math.random() * spread) - spread / 2.0f, 0.0f, 0.0f, 255.0f, fade, 1.0f, frames, true);
	}

	/**
	 * Draws a key cap 32 by 36 units, scaled by density and GameState.scale, centred on (x, y).
	 * Brightness follows keyScale: at 1.0 the fill is half-transparent grey 64, and a pressed key
	 * at 1.5 is opaque grey 192. It leaves the paint in white STROKE style, which the key letter
	 * drawn next uses.
	 */
	private static void drawKey(int x, int y, Canvas canvas, Paint paint, float keyScale) {
		if (keyScale > 1) {
			paint.setARGB(255, (int) (keyScale * 8 * 16), (int) (keyScale * 8 * 16), (int) (keyScale * 8 * 16));
		}
		else {
			paint.setARGB(128, (int) (keyScale * 8 * 8), (int) (keyScale * 8 * 8), (int) (keyScale * 8 * 8));
		}
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(new RectF(x - GameState.density * 16 * GameState.scale, y - GameState.density * GameState.scale * 18, x + GameState.density * 16 * GameState.scale, y + GameState.density * 18 * GameState.scale), 2, 2, paint);

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(new RectF(x - GameState.density * 16 * GameState.scale, y - GameState.density * 18 * GameState.scale, x + GameState.density * 16 * GameState.scale, y + GameState.density * 18 * GameState.scale), 2, 2, paint);
	}

	/**
	 * Draws one shop item at 96 alpha when unaffordable, else opaque. It stores the price into
	 * slotPrice, where the touch handler reads what to charge. The border flash shows only when
	 * cash is strictly above the price. The price label uses frame price / 1000, so 4000 shows
	 * frame 4. itemType picks the first level-box frame: type 3 at level 2 draws box 9, and type 0
	 * draws no box. slotY[index] must be set before the call.
	 */
	private void drawPowerupSlot(int index, Bitmap slotBitmap, int price, int x, int y, int itemType, int itemLevel, Canvas canvas, Paint paint) {
		int opacity = 96;
		slotPrice[index] = price;
		if (GameState.cash >= slotPrice[index]) opacity = 255;
		paint.setAlpha(opacity);
		canvas.drawBitmap(slotBitmap, x, y, paint);

		if (GameState.cash > slotPrice[index]) {
			paint.setAlpha((int) slotFlash[index]);
			canvas.drawBitmap(powerupBorderBitmap, x, y, paint);
		}
		paint.setAlpha(opacity);
		canvas.drawBitmap(priceFrames[price / 1000], x + 4 * GameState.density, slotY[index] - 28, paint);
		//First box frame for the item type, no boxes for type 0
		int firstBox;
		switch (itemType) {
			case 1: {firstBox = 12; break;}
			case 2: {firstBox = 0; break;}
			case 3: {firstBox = 3; break;}
			case 4: {firstBox = 7; break;}
			default: {firstBox = -1; break;}
		}
		if (firstBox >= 0) canvas.drawBitmap(powerupBoxes[firstBox + itemLevel], x + 48 * GameState.density, slotY[index] - 32, paint);
	}

	/**
	 * Builds the top menu or the options menu. With rebuild true it creates a new MenuView; with
	 * false it only swaps the labels on the existing menu, which is how a toggled setting shows
	 * its new label in place. The options labels come from the GameState label fields, so those
	 * must be updated first.
	 */
	private void buildMenu(String menuName, boolean rebuild) {
		if (menuName == "top") {
			String[] strMenu = {getResources().getString(R.string.menu_instructions), getResources().getString(R.string.menu_options), getResources().getString(R.string.menu_download_scores), getResources().getString(R.string.menu_resume), getResources().getString(R.string.menu_exit)};
			if (rebuild) {
				menu = new MenuView(menuStrip, strMenu, fontJoystix, getContext());
			}
			else {
				menu.labels = strMenu;
			}
		}
		if (menuName == getResources().getString(R.string.menu_options)) {
			String[] strMenu = {GameState.soundLabel, GameState.fireButtonLabel, getResources().getString(R.string.menu_mode) + ": " + GameState.modeLabel, GameState.autoFireLabel, GameState.ixriliaLabel, getResources().getString(R.string.menu_back)};
			if (rebuild) {
				menu = new MenuView(menuStrip, strMenu, fontJoystix, getContext());
			}
			else {
				menu.labels = strMenu;
			}
		}
	}

	/**
	 * Starts one challenge formation and returns how many aliens it added. Patterns 0 to 3 and 8
	 * to 11 launch 20 aliens each, and patterns 4 to 7 launch 10. Inside each group of four, only
	 * the start corner and initial heading change. Alien i waits i*10+30 ticks (or i*20+30), so
	 * the aliens leave in a line: the first after 30 ticks and the 20th after 220. The script
	 * strings are handed to Alien unchanged.
	 */
	private int spawnWavePattern(int index) {
		int count;
		switch (index % 12) {
		case 0: {
				for (int i = 0; i < 20; i++)
					new Alien(612, 0, alien6Frames, alien6Parts, witchspaceActive, this, "WAIT " + (i * 10 + 30) + "; SPEED 40;ROTATION 180;DIRECTION 180;WAIT 80;LOOP 9; DIRADD 10; ROTADD 10; ENDLOOP; LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;LOOP 36; DIRADD 10; ROTADD 10; ENDLOOP;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;LOOP 9; DIRADD 10; ROTADD 10; ENDLOOP; WAIT 80; STOP");
				count = 20;
				break;
			}
		case 1: {
				for (int i = 0; i < 20; i++)
					new Alien(412, GameState.worldHeight, alien6Frames, alien6Parts, witchspaceActive, this, "WAIT " + (i * 10 + 30) + "; SPEED 40;ROTATION 0;DIRECTION 0;WAIT 80;LOOP 9; DIRADD 10; ROTADD 10; ENDLOOP; LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;LOOP 36; DIRADD 10; ROTADD 10; ENDLOOP;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;LOOP 9; DIRADD 10; ROTADD 10; ENDLOOP; WAIT 80; STOP");
				count = 20;
				break;
			}
		case 2: {
				for (int i = 0; i < 20; i++)
					new Alien(0, 412, alien6Frames, alien6Parts, witchspaceActive, this, "WAIT " + (i * 10 + 30) + "; SPEED 40;ROTATION 90;DIRECTION 90;WAIT 80;LOOP 9; DIRADD 10; ROTADD 10; ENDLOOP; LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;LOOP 36; DIRADD 10; ROTADD 10; ENDLOOP;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;LOOP 9; DIRADD 10; ROTADD 10; ENDLOOP; WAIT 80; STOP");
				count = 20;
				break;
			}
		case 3: {
				for (int i = 0; i < 20; i++)
					new Alien(GameState.worldWidth, 612, alien6Frames, alien6Parts, witchspaceActive, this, "WAIT " + (i * 10 + 30) + "; SPEED 40;ROTATION 270;DIRECTION 270;WAIT 80;LOOP 9; DIRADD 10; ROTADD 10; ENDLOOP; LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;LOOP 36; DIRADD 10; ROTADD 10; ENDLOOP;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;LOOP 9; DIRADD 10; ROTADD 10; ENDLOOP; WAIT 80; STOP");
				count = 20;
				break;
			}
		case 4: {
			for (int i = 0; i < 10; i++)
				new Alien(612, 0, alien6Frames, alien6Parts, witchspaceActive, this, "WAIT " + (i * 20 + 30) + "; SPEED 40;ROTATION 180;DIRECTION 180;WAIT 120;SPEED 60; LOOP 36;DIRADD 10;ROTADD 10;ENDLOOP;WAIT 140; STOP;");
			count = 10;
			break;
		}
		case 5: {
			for (int i = 0; i < 10; i++)
				new Alien(412, GameState.worldWidth, alien6Frames, alien6Parts, witchspaceActive, this, "WAIT " + (i * 20 + 30) + "; SPEED 40;ROTATION 0;DIRECTION 0;WAIT 120;SPEED 60; LOOP 36;DIRADD 10;ROTADD 10;ENDLOOP;WAIT 140; STOP;");
			count = 10;
			break;
		}
		case 6: {
			for (int i = 0; i < 10; i++)
				new Alien(0, 412, alien6Frames, alien6Parts, witchspaceActive, this, "WAIT " + (i * 20 + 30) + "; SPEED 40;ROTATION 90;DIRECTION 90;WAIT 120;SPEED 60; LOOP 36;DIRADD 10;ROTADD 10;ENDLOOP;WAIT 140; STOP;");
			count = 10;
			break;
		}
		case 7: {
			for (int i = 0; i < 10; i++)
				new Alien(GameState.worldWidth, 612, alien6Frames, alien6Parts, witchspaceActive, this, "WAIT " + (i * 20 + 30) + "; SPEED 40;ROTATION 270;DIRECTION 270;WAIT 120;SPEED 60; LOOP 36;DIRADD 10;ROTADD 10;ENDLOOP;WAIT 140; STOP;");
			count = 10;
			break;
		}
		case 8: {
				for (int i = 0; i < 20; i++)
					new Alien(412, 0, alien6Frames, alien6Parts, witchspaceActive, this, "WAIT " + (i * 10 + 30) + "; SPEED 40;ROTATION 180;DIRECTION 180;WAIT 80;LOOP 9; DIRADD 350; ROTADD 350; ENDLOOP; ROTADD 180; DIRADD 180;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;ROTADD 180; DIRADD 180;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;ROTADD 180; DIRADD 180;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;ROTADD 180; DIRADD 180;LOOP 9; DIRADD 350; ROTADD 350; ENDLOOP;WAIT 80; STOP");
				count = 20;
				break;
			}
		case 9: {
				for (int i = 0; i < 20; i++)
					new Alien(612, GameState.worldHeight, alien6Frames, alien6Parts, witchspaceActive, this, "WAIT " + (i * 10 + 30) + "; SPEED 40;ROTATION 0;DIRECTION 0;WAIT 80;LOOP 9; DIRADD 350; ROTADD 350; ENDLOOP; ROTADD 180; DIRADD 180;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;ROTADD 180; DIRADD 180;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;ROTADD 180; DIRADD 180;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;ROTADD 180; DIRADD 180;LOOP 9; DIRADD 350; ROTADD 350; ENDLOOP;WAIT 80; STOP");
				count = 20;
				break;
			}
		case 10: {
				for (int i = 0; i < 20; i++)
					new Alien(0, 612, alien6Frames, alien6Parts, witchspaceActive, this, "WAIT " + (i * 10 + 30) + "; SPEED 40;ROTATION 90;DIRECTION 90;WAIT 80;LOOP 9; DIRADD 350; ROTADD 350; ENDLOOP; ROTADD 180; DIRADD 180;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;ROTADD 180; DIRADD 180;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;ROTADD 180; DIRADD 180;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;ROTADD 180; DIRADD 180;LOOP 9; DIRADD 350; ROTADD 350; ENDLOOP;WAIT 80; STOP");
				count = 20;
				break;
			}
		case 11: {
				for (int i = 0; i < 20; i++)
					new Alien(GameState.worldWidth, 412, alien6Frames, alien6Parts, witchspaceActive, this, "WAIT " + (i * 10 + 30) + "; SPEED 40;ROTATION 270;DIRECTION 270;WAIT 80;LOOP 9; DIRADD 350; ROTADD 350; ENDLOOP; ROTADD 180; DIRADD 180;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;ROTADD 180; DIRADD 180;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;ROTADD 180; DIRADD 180;LOOP 18; DIRADD 350; ROTADD 350; ENDLOOP;ROTADD 180; DIRADD 180;LOOP 9; DIRADD 350; ROTADD 350; ENDLOOP;WAIT 80; STOP");
				count = 20;
				break;
			}
		default: {
				count = 20;
				break;
			}
		}
		return count;
	}

	/**
	 * Replaces the current planet and surface bitmap, choosing the pair by planetNumber 0 to 4.
	 * Size grows with the wave within its group of five: on wave 6 it is 0.2 + 0.15 = 0.35 and
	 * alpha is 255 - 0.65 * 200 = 125. The planet sits within 100 units of the world centre.
	 */
	private void loadPlanet(int planetNumber) {
		int planetResource;
		int backgroundResource;
		switch (planetNumber) {
			case 0: {backgroundResource = R.drawable.surface1; planetResource = R.drawable.planet1; break;}
			case 1: {backgroundResource = R.drawable.surface2; planetResource = R.drawable.planet2; break;}
			case 2: {backgroundResource = R.drawable.surface3; planetResource = R.drawable.planet3; break;}
			case 3: {backgroundResource = R.drawable.surface4; planetResource = R.drawable.planet4; break;}
			case 4: {backgroundResource = R.drawable.surface5; planetResource = R.drawable.planet5; break;}
			default: {backgroundResource = 0; planetResource = 0; break;}
		}
		float size = (float) (GameState.wave % 5 * 0.2f + 0.15);
		int alpha = (int) (255.0f - (1.0f - size) * 200.0f);
		// Drops the old planet and surface and requests a collection before decoding the
		// replacements, so both sets of large bitmaps are not referenced at once.
		currentPlanet = null;
		surfaceBitmap = null;
		System.gc();
		currentPlanet = new PlanetSprite(GameState.worldWidth / 2 - RandomUtil.randomInt(-100, 100), GameState.worldHeight / 2 - RandomUtil.randomInt(-100, 100), alpha, resources.getDrawable(planetResource), size, size);
		surfaceBitmap = drawableToBitmap(resources.getDrawable(backgroundResource), Bitmap.Config.RGB_565);
		currentPlanet.maxScale = size + 0.2f;
		currentPlanet.alpha = alpha;
	}

	public static Bundle newBundle() {
		return new Bundle();
	}

	/**
	 * Clear all pools. Called between games.
	 */
	static void clearAllPools() {
		// Does not touch PlanetSprite.sprites, FloatingText or ParticleBurst. Star particles live
		// in the Particle pool, so they are cleared too.
		for (int i = 0; i < Particle.capacity; i++) Particle.particles[i] = null;
		for (int i = 0; i < AnimatedSprite.maxCount; i++) AnimatedSprite.instances[i] = null;
		for (int i = 0; i < EnemyList.poolSize; i++) EnemyList.pool[i] = null;
		for (int i = 0; i < BaseShip.maxInstances; i++) BaseShip.instances[i] = null;
		for (int i = 0; i < Asteroid.poolSize; i++) Asteroid.pool[i] = null;
		for (int i = 0; i < Bullet.MAX_BULLETS; i++) Bullet.pool[i] = null;
		for (int i = 0; i < Turret.MAX_TURRETS; i++) Turret.pool[i] = null;
		for (int i = 0; i < Crystal.maxInstances; i++) Crystal.instances[i] = null;
	}

	/**
	 * Forces landscape numbers: a display reported as 480x800 is stored as 800x480. Widths above
	 * 900 switch to hi-res with a scale of 1.5. The splash bitmap is decoded here, before
	 * LoadViewTask starts, so it is ready before the rest of the assets.
	 */
	private void initScreen() {
		gameState = 7;
		setFocusable(true);
		resources = getContext().getResources();
		appContext = getContext();

		DisplayMetrics metrics = resources.getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		GameState.density = metrics.density;

		//Ensure width is larger than height
		if (screenWidth < screenHeight) {
			int a = screenWidth;
			screenWidth = screenHeight;
			screenHeight = a;
		}
		// Also copies the height into GameState.highScore and the width into GameState.credits.
		GameState.screenHeight = GameState.highScore = screenHeight;
		GameState.screenWidth = GameState.credits = screenWidth;

		if (screenWidth > 900) {
			GameState.hiRes = true;
			GameState.scale = 1.5f;
		}
		else {
			GameState.hiRes = false;
			GameState.scale = 1.0f;
		}

		splashBitmap = drawableToBitmap(resources.getDrawable(R.drawable.neolithic), Bitmap.Config.ARGB_8888);
		gameState = 7;

		new LoadViewTask(this).execute(this);
	}

	/**
	 * Resets score, cash, health, upgrades, crystal counters and all pools for a fresh game,
	 * creates the player ship, and moves to mode selection (state 10). Handler message 3 is sent
	 * to the activity first.
	 */
	private void startNewGame() {
		((Program) activity).handler.sendEmptyMessage(3);
		System.gc();
		clearAllPools();

		GameState.scrollX = 0; GameState.scrollY = 0;
		GameState.wave = 1;
		GameState.score = 0; GameState.cash = 0;
		nextExtraLifeScore = 10000;
		GameState.health = 100;
		Crystal.collected = 0;
		Crystal.quota = 5;
		Crystal.spawned = 0;
		GameState.speedBonus = 0;
		playerShip = new PlayerShip(screenWidth / 2, screenHeight / 2, resources.getDrawable(R.drawable.ships), thrustFrames);
		playerShip.x = GameState.worldWidth / 2;
		playerShip.y = GameState.worldHeight / 2;
		playerShip.state = 0;
		playerShip.thrust = 0;
		GameState.fireInterval = 6;
		GameState.bulletSpeed = 12;
		for (int i = 0; i < 8; i++) slotFlash[i] = 0;
		GameState.cannonsLevel = 0; GameState.enginesLevel = 0; GameState.shieldsLevel = 0; GameState.podsLevel = 0;
		GameState.ecmLevel = 0; GameState.turretsLevel = 0;

		//Achievements
		Achievements.stage = 0;

		//Timers and ticks
		nextTurretSpawnTime = System.currentTimeMillis() + 30000;

		//Mode selection comes first
		gameState = 10;

		backgroundNoShip = drawableToBitmap(resources.getDrawable(R.drawable.bg_noship_blur), Bitmap.Config.RGB_565);

		fadeAlpha = 0;

		waveState = 0;
		witchspaceActive = false;

		GameState.challengeWave = false;
		waveActive = false;

		smartBombEnabled = false;
		GameState.ecmLevel = 0;
		smartBombCharged = false;

		currentPlanet = null;
		// Spawns 300 motionless particles across the world as a star field. Their colour
		// components are size (128 to 200) and size ±50.
		if (!starsSpawned) {
			for (int i = 0; i < 300; i++) {
				float size = RandomUtil.randomFloat(128.0f, 200.0f);
				float r = size + RandomUtil.randomFloat(-50.0f, 50.0f);
				float b = size + RandomUtil.randomFloat(-50.0f, 50.0f);
				new Particle(RandomUtil.randomFloat(0, GameState.worldWidth), RandomUtil.randomFloat(0, GameState.worldHeight), size, r, b, 0.0f, 0.0f, 0.0f, 0, 255, 0, size / 128.0f, 1, true);
			}
		}
		if (cheatInvulnerable) {
			GameState.cash = 150000;
			gameState = 8;
			waveState = 12;
			GameState.wave = 4;
		}

		//If easy mode, give player single turret
		if (GameState.speedFactor == 0.5) GameState.cannonsLevel = 1;

		GameState.worldWidth = 1280;
		GameState.worldHeight = 1280;
	}

	/**
	 * Acts on the menu item recorded under the finger, and only on the frame the finger lifts with
	 * a ready menu. State 5 returns to the title (1) on resume and state 6 returns to play (2).
	 * Toggles save through SettingsDao and relabel the options menu in place. Difficulty cycles
	 * through 0.5, 0.75 and 1.0 and is stored as a whole percent: 50, 75 or 100. Exit from state 5
	 * stops the draw thread, waits one second after starting the score upload, then releases
	 * bitmaps and finishes the activity; from state 6 it returns to the title.
	 */
	private void handleMenuSelection() {
		if (gameState == 6 || gameState == 5) {
			int gamePaused;
			if (gameState == 5) gamePaused = 1;
			else gamePaused = 2;
			if (touchUp && menu != null && menu.ready) {
				menu.selected = -1;
				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_instructions))) && (!inputConsumed)) {
					gameState = 27;
					menu = null;
				}

				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_sound_on))) && (!inputConsumed)) {
					GameState.soundLevel = 0;
					GameState.soundLabel = getResources().getString(R.string.menu_sound_off);
					SettingsDao.saveSetting(getContext(), "soundLevel", 0);
					SoundManager.stopMusic();
					buildMenu(getResources().getString(R.string.menu_options), false);
				}
				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_sound_off))) && (!inputConsumed)) {
					GameState.soundLevel = 10;
					GameState.soundLabel = getResources().getString(R.string.menu_sound_on);
					SettingsDao.saveSetting(getContext(), "soundLevel", 10);
					SoundManager.startMusic();
					buildMenu(getResources().getString(R.string.menu_options), false);
				}

				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_ixrilia_on))) && (!inputConsumed)) {
					GameState.ixrilia = 0;
					GameState.ixriliaLabel = getResources().getString(R.string.menu_ixrilia_off);
					SettingsDao.saveSetting(getContext(), "ixrilia", 0);
					((Program) activity).disableIxrilia();
					buildMenu(getResources().getString(R.string.menu_options), false);
				}
				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_ixrilia_off))) && (!inputConsumed)) {
					GameState.ixrilia = 1;
					GameState.ixriliaLabel = getResources().getString(R.string.menu_ixrilia_on);
					SettingsDao.saveSetting(getContext(), "ixrilia", 1);
					((Program) activity).enableIxrilia();
					buildMenu(getResources().getString(R.string.menu_options), false);
				}

				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_planet) + ": " + getResources().getString(R.string.menu_off))) && (!inputConsumed)) {
					GameState.showPlanet = 1;
					GameState.planetDisplayLabel = getResources().getString(R.string.menu_on);
					SettingsDao.saveSetting(getContext(), "planetDisplay", 1);
					buildMenu(getResources().getString(R.string.menu_options), false);
				}

				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_control_noautofire))) && (!inputConsumed)) {
					GameState.autoFire = 1;
					GameState.autoFireLabel = getResources().getString(R.string.menu_control_autofire);
					SettingsDao.saveSetting(getContext(), "autoFire", 1);
					buildMenu(getResources().getString(R.string.menu_options), false);
				}

				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_control_autofire))) && (!inputConsumed)) {
					GameState.autoFire = 0;
					GameState.autoFireLabel = getResources().getString(R.string.menu_control_noautofire);
					SettingsDao.saveSetting(getContext(), "autoFire", 0);
					buildMenu(getResources().getString(R.string.menu_options), false);
				}

				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_planet) + ": " + getResources().getString(R.string.menu_on))) && (!inputConsumed)) {
					GameState.showPlanet = 0;
					GameState.planetDisplayLabel = getResources().getString(R.string.menu_off);
					SettingsDao.saveSetting(getContext(), "planetDisplay", 0);
					buildMenu(getResources().getString(R.string.menu_options), false);
				}
				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_options))) && (!inputConsumed)) {
					buildMenu(getResources().getString(R.string.menu_options), true);
				}
				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_fire_top_right))) && (!inputConsumed)) {
					GameState.fireButtonPosition = 1;
					GameState.fireButtonLabel = getResources().getString(R.string.menu_fire_bottom_right);
					SettingsDao.saveSetting(getContext(), "fireButtonPosition", 1);
					buildMenu(getResources().getString(R.string.menu_options), false);
				}
				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_fire_bottom_right))) && (!inputConsumed)) {
					GameState.fireButtonPosition = 0;
					GameState.fireButtonLabel = getResources().getString(R.string.menu_fire_top_right);
					SettingsDao.saveSetting(getContext(), "fireButtonPosition", 0);
					buildMenu(getResources().getString(R.string.menu_options), false);
				}
				if (((pendingMenuItem.equals(getResources().getString(R.string.menu_mode) + ": " + getResources().getString(R.string.menu_mode_easy))) || (pendingMenuItem.equals(getResources().getString(R.string.menu_mode) + ": " + getResources().getString(R.string.menu_mode_normal))) || (pendingMenuItem.equals(getResources().getString(R.string.menu_mode) + ": " + getResources().getString(R.string.menu_mode_expert)))) && (!inputConsumed)) {
					if (GameState.speedFactor == 0.5) {
						GameState.speedFactor = 0.75f;
						GameState.modeLabel = getResources().getString(R.string.menu_mode_normal);
					}
					else {
						if (GameState.speedFactor == 0.75) {
							GameState.speedFactor = 1;
							GameState.modeLabel = getResources().getString(R.string.menu_mode_expert);
						}
						else {
							if (GameState.speedFactor == 1) {
								GameState.speedFactor = 0.5f;
								GameState.modeLabel = getResources().getString(R.string.menu_mode_easy);
							}
						}
					}
					buildMenu(getResources().getString(R.string.menu_options), false);
					SettingsDao.saveSetting(getContext(), "gameSpeed", (int) (GameState.speedFactor * 100));
				}
				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_resume))) && (!inputConsumed)) {
					gameState = gamePaused;
					pendingScreen = 44;
					menu = null;
					System.gc();
				}
				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_download_scores))) && (!inputConsumed)) {
					GameState.downloadingScores = true;
					new SettingsLoadTask(this).execute(this);
					gameState = gamePaused;
					pendingScreen = 44;
					menu = null;
					System.gc();
				}

				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_back))) && (!inputConsumed)) {
					buildMenu("top", true);
				}

				if ((pendingMenuItem.equals(getResources().getString(R.string.menu_exit))) && (!inputConsumed)) {
					if (gameState == 5) {
						gameState = 0;
						drawThread.setRunning(false);
						menu = null;
						new ScoreUploadTask(this).execute(this);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {e.printStackTrace();}
						releaseBitmaps();
						((Program) activity).finish();
					}
					else {
						new ScoreUploadTask(this).execute(this);
						gameState = 1;
						pendingScreen = 44;
						menu = null;
					}
				}

				pendingMenuItem = "";
			}
		}
	}

	/**
	 * Returns a compass heading in degrees, where 0 is screen-up and 90 is right, matching the
	 * sin/-cos bullet velocity used elsewhere. For a target 10 right and 10 above the ship,
	 * atan2(-10, 10) is -45°, giving 45. Active enemies (state 3 or at least 100) take priority;
	 * non-gold asteroids are searched only when no enemy was found. The result is -1 when nothing
	 * qualifies, and the caller keeps the old gun angle in that case.
	 */
	private float findNearestTarget() {
		double angle = -1, dist = 99999;

		for (int i = 0; i < EnemyList.poolSize; i++)
			if (EnemyList.pool[i] != null) {
				if ((EnemyList.pool[i].state == 3) || (EnemyList.pool[i].state >= 100)) {
					float x = EnemyList.pool[i].x - playerShip.x;
					float y = EnemyList.pool[i].y - playerShip.y;
					double nearest = Math.sqrt(x * x + y * y);
					if (nearest < dist) {
						angle = (90 + (Math.atan2(y, x) * (180 / Math.PI)));
						if (angle < 0) angle += 360;
						dist = nearest;
					}
				}
			}
		if (angle == -1) {
			for (int i = 0; i < Asteroid.poolSize; i++)
				if (Asteroid.pool[i] != null) {
					if (Asteroid.pool[i].type != ASTEROID_GOLD) {
						float x = Asteroid.pool[i].x - playerShip.x;
						float y = Asteroid.pool[i].y - playerShip.y;
						double nearest = Math.sqrt(x * x + y * y);
						if (nearest < dist) {
							angle = (90 + (Math.atan2(y, x) * (180 / Math.PI)));
							if (angle < 0) angle += 360;
							dist = nearest;
						}
					}
				}
		}
		return (float) angle;
	}

	/**
	 * Works only while the ship is flying (state 7 or 8), ECM is owned and the charge is at least
	 * 30. It removes every state-3 enemy and every bullet within 400 world units, from either
	 * side. The charge then drops to zero and the flash flag is raised.
	 */
	private void useSmartBomb() {
		if (((playerShip.state == 7) || (playerShip.state == 8)) && (smartBombEnabled) && (smartBombCharge >= 30)) {
			for (int i = 0; i < EnemyList.poolSize; i++)
				if (EnemyList.pool[i] != null) {
					double dx = playerShip.x - EnemyList.pool[i].x;
					double dy = playerShip.y - EnemyList.pool[i].y;
					if (Math.sqrt(dx * dx + dy * dy) < 400)
						if (EnemyList.pool[i].state == 3) {
							EnemyList.pool[i].remove();
						}
				}
			for (int i = 0; i < Bullet.MAX_BULLETS; i++)
				if (Bullet.pool[i] != null) {
					double dx = playerShip.x - Bullet.pool[i].x;
					double dy = playerShip.y - Bullet.pool[i].y;
					if (Math.sqrt(dx * dx + dy * dy) < 400)
						Bullet.pool[i].remove();
				}
			SoundManager.playLong(R.raw.smartbomb, 3000);

			smartBombCharge = 0;
			smartBombCharged = false;
			flash = true;
		}
	}

	private void updateCollisions()
	{
		//Check for bullet hits
		for (int i = 0; i < Bullet.MAX_BULLETS; i++)
			if (Bullet.pool[i] != null && Bullet.pool[i].active) {

				// Bullet positions are folded into the world by absolute value and modulo. With a
				// 1280 world, each grid cell is 10 units, so a bullet at (655, 300) checks
				// Asteroid.grid[65][30] and skips the asteroid loop when that cell is empty.
				float bx = Math.abs(Bullet.pool[i].x) % GameState.worldWidth;
				float by = Math.abs(Bullet.pool[i].y) % GameState.worldHeight;
				float cell = GameState.worldWidth / 128;

				//Only test asteroids when the bullet's grid cell holds one
				if (Asteroid.grid[(int) (bx / cell)][(int) (by / cell)] > 0) {
					// The loop conditions recheck the pool slot and active flag because remove()
					// may clear the bullet inside the loop.
					for (int n = 0; n < Asteroid.poolSize && Bullet.pool[i] != null; n++)
						if (Asteroid.pool[n] != null && Bullet.pool[i].active) {
							float ax = Asteroid.pool[n].x;
							float ay = Asteroid.pool[n].y;
							if (Asteroid.pool[n].hitTest(bx, by)) {
								Bullet.pool[i].remove();
								int size = Asteroid.pool[n].type;
								//Update score, asteroids are 5 pts
								GameState.score += 5;
								//Clear bullet and asteroid, spawn smaller ones and spawn particles
								switch (size) {
									// A large rock splits into three medium rocks with velocities
									// in -1..1; medium ones split into three small rocks in -2..2.
									// Each asteroid hit scores 5.
									case ASTEROID_LARGE: {
										Asteroid.pool[n].remove();
										SoundManager.play(R.raw.explosion, 500);

										new ParticleBurst(ax, ay, explosionFrames, randomRange(2, 3), 1.005f);
										new Asteroid(ax, ay, (float) (Math.random() * 2.0 - 1.0), (float) (Math.random() * 2.0 - 1.0), asteroid64Frames, 64, 64, ASTEROID_MEDIUM);
										new Asteroid(ax, ay, (float) (Math.random() * 2.0 - 1.0), (float) (Math.random() * 2.0 - 1.0), asteroid64Frames, 64, 64, ASTEROID_MEDIUM);
										new Asteroid(ax, ay, (float) (Math.random() * 2.0 - 1.0), (float) (Math.random() * 2.0 - 1.0), asteroid64Frames, 64, 64, ASTEROID_MEDIUM);
										break;
									}
									case ASTEROID_MEDIUM: {
										Asteroid.pool[n].remove();

										SoundManager.play(R.raw.explosion, 500);

										new ParticleBurst(ax, ay, explosionFrames, randomRange(1, 2), 1.005f);
										new Asteroid(ax, ay, (float) Math.random() * 4f - 2f, (float) Math.random() * 4f - 2f, asteroid32Frames, 32, 32, ASTEROID_SMALL);
										new Asteroid(ax, ay, (float) Math.random() * 4f - 2f, (float) Math.random() * 4f - 2f, asteroid32Frames, 32, 32, ASTEROID_SMALL);
										new Asteroid(ax, ay, (float) Math.random() * 4f - 2f, (float) Math.random() * 4f - 2f, asteroid32Frames, 32, 32, ASTEROID_SMALL);
										// Outside arcade mode, before the wave's final phase, a
										// medium rock has a 20% chance to drop a gold asteroid as
										// well.
										if ((Math.random() < 0.2) && (waveState < 8) && (!GameState.arcadeMode)) {
											showHint(hintIndexBonus);
											new Asteroid(ax, ay, (float) Math.random() * 4f - 2f, (float) Math.random() * 4f - 2f, goldAsteroidFrames, 32, 32, ASTEROID_GOLD);
										}
										break;
									}
									case ASTEROID_SMALL: {
										Asteroid.pool[n].remove();
										SoundManager.play(R.raw.explosion, 500);
										new ParticleBurst(ax, ay, explosionFrames, randomRange(0.5f, 1.5f), 1.005f);

										// A small rock drops a crystal 25% of the time while
										// collected plus spawned crystals are below the quota.
										// With a quota of 5, two collected and two floating, one
										// more may appear.
										if ((Math.random() < 0.25) && (Crystal.quota > Crystal.collected + Crystal.spawned) && (!GameState.challengeWave)) {
											Crystal.spawned++;
											new Crystal(ax, ay, (float) Math.random() * 2f - 1f, (float) Math.random() * 2f - 1f, crystalFrames, this);
											showHint(hintIndexTutorial);
											if (hintShown[hintIndexTutorial]) showHint(hintIndexControl);
										}
										// Pods are offered in order EW, NS, then gunner; only the
										// first kind missing is created, and nothing happens when
										// all three exist.
										if (((GameState.now > nextTurretSpawnTime) && (GameState.arcadeMode)) || (Math.random() < 0.0005)) {
											showHint(hintIndexPowerup);
											if (Turret.countOf(TURRET_EW) == 0) {
												new Turret(ax, ay, turretFrames, 16, 16, TURRET_EW, this);
												nextTurretSpawnTime = GameState.now + 60000;
											}
											else
												if (Turret.countOf(TURRET_NS) == 0) {
													new Turret(ax, ay, turretFrames, 16, 16, TURRET_NS, this);
													nextTurretSpawnTime = GameState.now + 60000;
												}
												else
													if (Turret.countOf(TURRET_GUNNER) == 0) {
														new Turret(ax, ay, gunnerFrames, 32, 32, TURRET_GUNNER, this);
														nextTurretSpawnTime = GameState.now + 60000;
													}
										}
										break;
									}
								}
							}
						}
				}

				//Bullet colliding with enemy
				if ((Bullet.pool[i] != null) && (Bullet.pool[i].type == OWNER_PLAYER) && (Bullet.pool[i].active)) {
					for (int n = 0; n < EnemyList.poolSize; n++)
						if (EnemyList.pool[n] != null) {
							// Only enemies in state 3 or at least 100 can be shot. In arcade
							// witchspace, a kill can also drop the first missing side pod once the
							// turret timer has passed.
							if ((EnemyList.pool[n].state == 3) || (EnemyList.pool[n].state >= 100))
								if (EnemyList.pool[n].contains(bx, by)) {
									GameState.score += EnemyList.pool[n].points;
									Achievements.aliensKilled++;
									//Spawn turrets when an enemy is destroyed in witchspace
									if ((Math.random() < 1.0) && (GameState.now > nextTurretSpawnTime) && (witchspaceActive) && (GameState.arcadeMode)) {
										if (Turret.countOf(TURRET_EW) == 0) {
											new Turret(EnemyList.pool[n].x, EnemyList.pool[n].y, turretFrames, 16, 16, TURRET_EW, this);
											nextTurretSpawnTime = GameState.now + RandomUtil.randomInt(30000, 60000);
										}
										else
											if (Turret.countOf(TURRET_NS) == 0) {
												new Turret(EnemyList.pool[n].x, EnemyList.pool[n].y, turretFrames, 16, 16, TURRET_NS, this);
												nextTurretSpawnTime = GameState.now + RandomUtil.randomInt(30000, 60000);
											}
									}
									EnemyList.pool[n].remove();
									Bullet.pool[i].remove();
								}
						}
				}
				//Bullet hitting player
				if ((Bullet.pool[i] != null) && (Bullet.pool[i].type == OWNER_ENEMY) && (Bullet.pool[i].active) && (playerShip.state == 8)) {
					if (playerShip.hitsPoint(bx, by)) {
						Bullet.pool[i].remove();
						handleWaveDamage(15);
					}
				}

				//Player bullets hitting base ships
				if ((Bullet.pool[i] != null) && (Bullet.pool[i].type == OWNER_PLAYER) && (Bullet.pool[i].active)) {
					for (int n = 0; n < BaseShip.maxInstances; n++)
						if (BaseShip.instances[n] != null) {
							// One player bullet destroys a base ship outright; the bullet slot is
							// emptied directly.
							if (BaseShip.instances[n].isHit(bx, by)) {
								BaseShip.instances[n].remove();
								Bullet.pool[i] = null;
								new ParticleBurst(bx, by, explosionFrames, 0.5f, 1.0f);
							}
						}
				}
			}
		//Check for player ship hit asteroids
		if ((playerShip != null) && (playerShip.state == 8))
			for (int i = 0; i < Asteroid.poolSize; i++)
				if (Asteroid.pool[i] != null)
					if (playerShip.collidesWith(Asteroid.pool[i])) {
						// Touching a gold asteroid gives 250 to 750 cash and 500 points. Any other
						// rock bounces the ship: its velocity is reversed and halved, so (4, -2)
						// becomes (-2, 1), and the position moves one step along it.
						if (Asteroid.pool[i].type == ASTEROID_GOLD) {
							Asteroid.pool[i].remove();
							GameState.cash += RandomUtil.randomInt(250, 750);
							GameState.score += 500;
							SoundManager.play(R.raw.moneyup, 500);
						}
						else {
							playerShip.velocityX = -(playerShip.velocityX / 2.0f);
							playerShip.velocityY = -(playerShip.velocityY / 2.0f);
							playerShip.x += playerShip.velocityX;
							playerShip.y += playerShip.velocityY;
						}
					}

		if (playerShip != null) {
			if ((playerShip.state == 8) || (playerShip.state == 7)) {
				//Check for player picking up crystal
				for (int i = 0; i < Crystal.maxInstances; i++)
					if (Crystal.instances[i] != null) {
						// Picking up a crystal moves it from spawned to collected, which keeps
						// collected + spawned correct for the quota test above, and pays 500 cash.
						if (playerShip.collidesWith(Crystal.instances[i])) {
							showHint(hintIndexGem);
							SoundManager.playSound(R.raw.gem, 1.0f);
							Crystal.instances[i].remove();
							Crystal.collected++;
							Crystal.spawned--;
							GameState.cash += 500;
						}
					}
			}
			if ((playerShip.state == 8) || (playerShip.state == 7)) {
				// Flying within 16 units of a free pod attaches it by setting its state to
				// TURRET_SHIELD. handleWaveDamage and the fire code check for that state.
				for (int i = 0; i < Turret.MAX_TURRETS; i++)
					if (Turret.pool[i] != null)
						if (Turret.pool[i].state != TURRET_SHIELD)
							if ((Math.abs(playerShip.x - Turret.pool[i].x) < 16) && (Math.abs(playerShip.y - Turret.pool[i].y) < 16)) {
								shieldPickup = true;
								SoundManager.play(R.raw.powerup, 1500);
								Turret.pool[i].state = TURRET_SHIELD;
							}
			}
		}

		//Check for gunner picking up crystal
		for (int i = 0; i < Crystal.maxInstances; i++)
			if (Crystal.instances[i] != null)
				for (int n = 0; n < EnemyList.poolSize; n++)
					if (EnemyList.pool[n] != null)
						if ((EnemyList.pool[n].state == 3) && (EnemyList.pool[n].type == 6)) {
							if (Crystal.instances[i] != null)
								if (EnemyList.pool[n].contains(Crystal.instances[i].x, Crystal.instances[i].y)) {
									SoundManager.playSound(R.raw.chomp, 1.0f);
									Alien a = (Alien) EnemyList.pool[n];
									a.fresh = true;
									a.countdownTicks = 150;
									a.state = 100;
									Crystal.instances[i].remove();
								}
						}

		//Check for player ship hitting enemy
		if (playerShip.state == 8) {
			for (int i = 0; i < EnemyList.poolSize; i++)
				if (EnemyList.pool[i] != null) {
					if ((EnemyList.pool[i].state == 3) || (EnemyList.pool[i].state >= 100))
						if (playerShip.collidesWith(EnemyList.pool[i]))
							if (!GameState.challengeWave) {
								// A collision within 250 ms of the enemy's last state change
								// unlocks the Rickrolled achievement, if not already unlocked,
								// before the usual 20 damage.
								if ((System.currentTimeMillis() - EnemyList.pool[i].stateStartTime) < 250 && Achievements.unlock(Achievements.idRickrolled)) {
									SoundManager.play(R.raw.achievement, 250);
									new FloatingText(Achievements.achievementKeys[Achievements.idRickrolled], GameState.screenWidth / 2, GameState.screenHeight / 2, this);
								}
								EnemyList.pool[i].remove();
								handleWaveDamage(20);
							}
				}
		}
	}

	/**
	 * View size is the screen divided by zoom, and zoom closes 1% of its gap to targetZoom each
	 * frame. Scroll moves a quarter of the ship's offset from the view centre each frame: a ship
	 * 100 units right of centre moves the camera 25. In the shop the centre point is shifted 50
	 * units, and scroll is clamped so the view never leaves the world.
	 */
	private void updateCamera()
	{
		//Camera tracks player
		GameState.viewWidth = GameState.screenWidth / GameState.cameraZoom;
		GameState.viewHeight = GameState.screenHeight / GameState.cameraZoom;
		GameState.zoomDelta = (GameState.targetZoom - GameState.cameraZoom) / 100.0f;
		GameState.cameraZoom = GameState.cameraZoom + GameState.zoomDelta;
		float wOver2 = GameState.viewWidth / 2f;
		float hOver2 = GameState.viewHeight / 2f;
		if (gameState == 8) hOver2 += 50;
		if (playerShip != null) {
			GameState.cameraDx = (playerShip.x - (wOver2 + GameState.scrollX)) / 4;
			GameState.cameraDy = (playerShip.y - (hOver2 + GameState.scrollY)) / 4;
		}
		GameState.scrollX = GameState.scrollX + GameState.cameraDx;
		GameState.scrollY = GameState.scrollY + GameState.cameraDy;
		GameState.scrollX = GameState.scrollX < 0 ? 0 : GameState.scrollX;
		GameState.scrollY = GameState.scrollY < 0 ? 0 : GameState.scrollY;
		GameState.scrollX = GameState.scrollX > (GameState.worldWidth - GameState.viewWidth) ? (GameState.worldWidth - GameState.viewWidth) : GameState.scrollX;
		GameState.scrollY = GameState.scrollY > (GameState.worldHeight - GameState.viewHeight) ? (GameState.worldHeight - GameState.viewHeight) : GameState.scrollY;
	}

	/**
	 * Turns stored upgrade levels into gameplay values. Cannons level 2 gives spread 3, fire
	 * interval 3 and bullet speed 14, engines level 3 gives power 5, and shields level 3 scales
	 * damage by 0.75. Pod and turret levels are read back from the live Turret pool. ECM level 1
	 * enables the bomb at charge rate 0.05 and shows the ECM hint that matches the ixrilia
	 * setting.
	 */
	private void applyPowerupLevels() {
		//Assign levels and item types
		for (int i = 0; i < 8; i++) {
			switch (i) {
				case 0: {
					switch (GameState.cannonsLevel) {
						case 0: {GameState.bulletSpread = 1; GameState.fireInterval = 7; GameState.bulletSpeed = 12; break;}
						case 1: {GameState.bulletSpread = 2; GameState.fireInterval = 5; GameState.bulletSpeed = 13; break;}
						case 2: {GameState.bulletSpread = 3; GameState.fireInterval = 3; GameState.bulletSpeed = 14; break;}
						case 3: {GameState.bulletSpread = 4; GameState.fireInterval = 3; GameState.bulletSpeed = 16; break;}
					}
					break;
				}
				case 1: {
					switch (GameState.enginesLevel) {
						case 0: {GameState.enginePower = 2.0f; break;}
						case 1: {GameState.enginePower = 3.0f; break;}
						case 2: {GameState.enginePower = 4.0f; break;}
						case 3: {GameState.enginePower = 5.0f; break;}
					}
					break;
				}
				case 2: {
					switch (GameState.shieldsLevel) {
						case 0: {GameState.damageFactor = 1.0f; break;}
						case 1: {GameState.damageFactor = 0.9f; break;}
						case 2: {GameState.damageFactor = 0.85f; break;}
						case 3: {GameState.damageFactor = 0.75f; break;}
					}
					break;
				}
				case 4: {
					GameState.podsLevel = Turret.levelOf(TURRET_EW) + Turret.levelOf(TURRET_NS);
					break;
				}
				case 5: {
					GameState.turretsLevel = Turret.levelOf(TURRET_GUNNER);
					break;
				}
				case 6: {
					switch (GameState.ecmLevel) {
						case 0: {smartBombEnabled = false; break;}
						case 1: {smartBombEnabled = true; GameState.ecmChargeRate = 0.05f;
							if (GameState.ixrilia == 0) showHint(hintIndexEcmTouch);
							else showHint(hintIndexEcm);
							break;
						}
						case 2: {GameState.ecmChargeRate = 0.1f; break;}
						case 3: {GameState.ecmChargeRate = 0.2f; break;}
					}
					break;
				}
			}
		}
	}

	/**
	 * Runs one step of the wave script each playing frame. A normal wave goes 0 (setup), then
	 * spawn steps 1, 2, 3 and 4, each followed by a wait (5, 6, 7) that ends on a deadline or when
	 * the field is clear, then 8 (wait for the end), 9 (pause), then the shop or step 0 again. 10
	 * and 11 handle game over, and 23 to 27 then 31 play the planet destruction after a base
	 * attack. The code after the switch runs every frame regardless of step.
	 */
	private void updateWaveState()
	{
		switch (waveState) {
			case 0: {
				waveState = 1;
				System.gc();

				applyPowerupLevels();

				stateTimer = 0;
				GameState.planetDestroyed = false;

				playerShip.state = 2;

				// Within each block of five, wave 2, 7, 12, 17 (wave + 3 divisible by 5) is a
				// challenge wave, and every other wave shows a plain "wave N" caption.
				if (((GameState.wave + 3) % 5) != 0) {
					GameState.challengeWave = false;
					new FloatingText(getResources().getString(R.string.game_wave) + " " + GameState.wave, 16, GameState.screenWidth / 2, GameState.screenHeight / 4, 4000, 0, 255, this);
				}

				// Waves 5, 10, 15... leave witchspace, restore the quota of 5, clear the planet so
				// a new one loads below, and cut speedBonus by 0.15.
				if ((GameState.wave % 5) == 0) {
					witchspaceActive = false;
					Crystal.quota = 5;
					PlanetSprite.sprites[0] = null;
					currentPlanet = null;
					GameState.speedBonus -= 0.15;
				}

				//Base attack wave
				if (((GameState.wave + 1) % 5) == 0 && !witchspaceActive) {
					showHint(hintIndexBase);
					PlanetSprite.sprites[0] = null;
					currentPlanet = null;
					GameState.baseAttack = true;
					boolean[][] occupied = new boolean[20][20];
					for (int i = 0; i < (GameState.wave / 5) + 3; i++) {
						int x, y;
						do {
							x = RandomUtil.randomInt(1, 8);
							y = RandomUtil.randomInt(1, 8);
						} while (occupied[x][y]);
						occupied[x][y] = true;
						new BaseShip(x * 128, y * 128, baseFrames, this);
					}

					for (int i = 0; i < Asteroid.poolSize; i++) Asteroid.pool[i] = null;
				}
				else GameState.baseAttack = false;
				// Planet (wave / 5) % 5 is used, so waves 1 to 4 load planet 0 and waves 5 to 9
				// planet 1. An existing planet is only resized: on wave 3, size 0.75 and alpha 255
				// - 25 = 230.
				if (currentPlanet == null) {
					loadPlanet((GameState.wave / 5) % 5);
					GameState.planetDestroyed = false;
				}
				else {
					float size = (float) (0.2f * (GameState.wave % 5) + 0.15);
					int alpha = (int) (255.0f - (1.0f - size) * 100.0f);
					if (currentPlanet != null) {
						currentPlanet.maxScale = size + 0.2f;
						currentPlanet.alpha = alpha;
					}
				}
				if ((witchspaceActive) && (GameState.wave % 3 != 0))
					new FloatingText(getResources().getString(R.string.game_entering_witchspace), 18, GameState.screenWidth / 2, GameState.screenHeight - (GameState.screenHeight / 4), 5000, 0, 255, this);

				// Normal waves release a Swarm after 60 s. Challenge waves push it about 2.8 hours
				// away, which in practice stops swarms.
				swarmInterval = 60000;
				nextSpawnTime = GameState.now + swarmInterval;

				if (((GameState.wave + 3) % 5) == 0) {//Challenge wave!
					GameState.challengeWave = true;
					waveTotalEnemies = 0;
					waveKills = 0;
					swarmInterval = 9999999;
					nextSpawnTime = GameState.now + swarmInterval;

					challengeLevel = Math.max(1, GameState.wave / 3);
					new FloatingText(getResources().getString(R.string.game_challenging_wave) + " " + ((GameState.wave / 5) + 1), 16, GameState.screenWidth / 2, GameState.screenHeight / 4, 4000, 0, 255, this);
					if (GameState.arcadeMode)
						new FloatingText(getResources().getString(R.string.game_kill_all_aliens), 16, GameState.screenWidth / 2, (GameState.screenHeight / 4) + 40, 4000, 0, 255, this);
					SoundManager.playLong(R.raw.challenge, 5000);
				}
				waveActive = false;
				Achievements.damagedThisWave = false;
				break;
			}
			case 1: {
				if (!GameState.challengeWave) {
					// Normal phase 1 spawns min(20, wave/2 + 5) aliens (8 on wave 6) plus min(8,
					// wave/2) AlienTypeC outside base attacks. The wait lasts 15 s, or 5 s in
					// witchspace.
					for (int i = 0; i < Math.min(20, (GameState.wave / 2) + 5); i++)
						new Alien(RandomUtil.randomFloat(0, GameState.worldWidth), RandomUtil.randomFloat(0, GameState.worldHeight), alien6Frames, alien6Parts, witchspaceActive, this);

					if (!GameState.baseAttack) {
						for (int i = 0; i < Math.min(8, GameState.wave / 2); i++)
							new AlienTypeC(randomRange(0, GameState.worldWidth), randomRange(0, GameState.worldHeight), alien3Frames, alien3Parts, this);
					}
					waveState = 5;

					if (!witchspaceActive)
						stateDeadline = GameState.now + 15000;
					else
						stateDeadline = GameState.now + 5000;
				}
				else {
					stateDeadline = GameState.now + 100000;
					waveTotalEnemies += spawnWavePattern(((challengeLevel - 1) * 4) + 0);
					waveState = 5;
				}
				break;
			}
			case 2: {
				if (!GameState.challengeWave) {
					for (int i = 0; i < Math.min(20, (GameState.wave / 3) + 5); i++)
						new Alien(RandomUtil.randomFloat(0, GameState.worldWidth), RandomUtil.randomFloat(0, GameState.worldHeight), alien6Frames, alien6Parts, witchspaceActive, this);

					if (!GameState.baseAttack) {
						// wave - 4 is zero or negative before wave 5, so these loops add nothing
						// early on; on wave 6 they add two of each type.
						for (int i = 0; i < Math.min(8, (GameState.wave - 4) * 1); i++)
							new AlienTypeA(randomRange(0, GameState.worldWidth), randomRange(0, GameState.worldHeight), alien1Frames, alien1Parts, this);
						for (int i = 0; i < Math.min(8, (GameState.wave - 4) * 1); i++)
							new AlienTypeB(RandomUtil.randomFloat(0, GameState.worldWidth), RandomUtil.randomFloat(0, GameState.worldHeight), alien2Frames, alien2Parts, this);
					}
					waveState = 6;

					if (!witchspaceActive)
						stateDeadline = GameState.now + 15000;
					else
						stateDeadline = GameState.now + 5000;
				}
				else {
					stateDeadline = GameState.now + 15000;
					waveTotalEnemies += spawnWavePattern(((challengeLevel - 1) * 4) + 1);
					waveState = 6;
				}
				break;
			}
			case 3: {
				if (!GameState.challengeWave) {
					for (int i = 0; i < Math.min(20, (GameState.wave / 2) + 5); i++)
						new Alien(RandomUtil.randomFloat(0, GameState.worldWidth), RandomUtil.randomFloat(0, GameState.worldHeight), alien6Frames, alien6Parts, witchspaceActive, this);

					if (!GameState.baseAttack) {
						for (int i = 0; i < Math.min(10, (GameState.wave - 2) * 1); i++)
							new AlienTypeA(randomRange(0, GameState.worldWidth), randomRange(0, GameState.worldHeight), alien1Frames, alien1Parts, this);
						for (int i = 0; i < Math.min(10, (GameState.wave - 2) * 1); i++)
							new AlienTypeB(RandomUtil.randomFloat(0, GameState.worldWidth), RandomUtil.randomFloat(0, GameState.worldHeight), alien2Frames, alien2Parts, this);
					}
					waveState = 7;

					if (!witchspaceActive)
						stateDeadline = GameState.now + 15000;
					else
						stateDeadline = GameState.now + 5000;
				}
				else {
					stateDeadline = GameState.now + 100000;
					waveTotalEnemies += spawnWavePattern(((challengeLevel - 1) * 4) + 2);
					waveState = 7;
				}
				break;
			}
			case 4: {
				if (!GameState.challengeWave) {
					// The last phase also arms the two-minute timeout that lets step 8 end a wave
					// with up to two enemies left.
					for (int i = 0; i < Math.min(20, GameState.wave + 5); i++)
						new Alien(RandomUtil.randomFloat(0, GameState.worldWidth), RandomUtil.randomFloat(0, GameState.worldHeight), alien6Frames, alien6Parts, witchspaceActive, this);

					if (!GameState.baseAttack) {
						for (int i = 0; i < Math.min(10, GameState.wave - 1); i++)
							new AlienTypeB(RandomUtil.randomFloat(0, GameState.worldWidth), RandomUtil.randomFloat(0, GameState.worldHeight), alien2Frames, alien2Parts, this);
						for (int i = 0; i < Math.min(4, GameState.wave - 2); i++)
							new AlienTypeA(randomRange(0, GameState.worldWidth), randomRange(0, GameState.worldHeight), alien1Frames, alien1Parts, this);
					}
					waveState = 8;
					nextWaveTimeout = GameState.now + 120000;
				}
				else {
					stateDeadline = GameState.now + 100000;
					waveTotalEnemies += spawnWavePattern(((challengeLevel - 1) * 4) + 3);
					waveState = 8;
				}
				break;
			}
			case 5: {
				// Each wait step moves on when its deadline passes or when EnemyList reports no
				// enemies.
				if ((GameState.now > stateDeadline) || (EnemyList.count() == 0))
					waveState = 2;
				break;
			}
			case 6: {
				if ((GameState.now > stateDeadline) || (EnemyList.count() == 0)) {
					stateDeadline = GameState.now + 100000;
					waveState = 3;
				}
				break;
			}
			case 7: {
				if ((GameState.now > stateDeadline) || (EnemyList.count() == 0)) {
					stateDeadline = GameState.now + 15000;
					waveState = 4;
				}
				break;
			}
			case 8: {
				if (GameState.challengeWave) {
					if (EnemyList.count() == 0) {
						// Kill rate is a truncated percentage: 36 of 40 killed gives 90 and a
						// bonus of 4500 points. A perfect wave gives arcade players a charged ECM
						// (level 1, charge 50) if they have none, and gives battle players 2000
						// cash.
						int p = (int) (waveKills / waveTotalEnemies * 100.0);
						new FloatingText(getResources().getString(R.string.game_challenging_wave_complete, challengeLevel), 16, GameState.screenWidth / 2, GameState.screenHeight / 4, 5000, 0, 255, this);
						new FloatingText(getResources().getString(R.string.game_kill_rate, p) + "%", 16, GameState.screenWidth / 2, (GameState.screenHeight / 4) + 40, 5000, 0, 255, this);
						new FloatingText(getResources().getString(R.string.game_bonus, p) + " " + (p * 50), 16, GameState.screenWidth / 2, (GameState.screenHeight / 4) + 80, 5000, 0, 255, this);
						GameState.score += p * 50;

						if ((waveTotalEnemies == waveKills) && (!smartBombEnabled) && (GameState.arcadeMode)) {
							SoundManager.play(R.raw.powerup, 1500);
							smartBombEnabled = true;
							GameState.ecmLevel = 1;
							smartBombCharged = false;
							smartBombCharge = 50;
							GameState.ecmChargeRate = 0.05f;
							if (GameState.ixrilia == 0) showHint(hintIndexEcmTouch);
							else {
								showHint(hintIndexEcm);
							}
							SoundManager.play(R.raw.endoflevel, 2000);

							if (Achievements.unlock(Achievements.idPerfectWave)) {
								SoundManager.play(R.raw.achievement, 250);
								new FloatingText(Achievements.achievementKeys[Achievements.idPerfectWave], GameState.screenWidth / 2, GameState.screenHeight / 2, this);
							}
						}
						if ((waveTotalEnemies == waveKills) && (!GameState.arcadeMode)) {
							SoundManager.play(R.raw.endoflevel, 2000);
							new FloatingText(getResources().getString(R.string.game_perfect_wave), 16, GameState.screenWidth / 2, (GameState.screenHeight / 4) + 160, 5000, 255, 0, this);
							GameState.cash += 2000;
							if (Achievements.unlock(Achievements.idPerfectWave)) {
								SoundManager.play(R.raw.achievement, 250);
								new FloatingText(Achievements.achievementKeys[Achievements.idPerfectWave], GameState.screenWidth / 2, GameState.screenHeight / 2, this);
							}
						}
						stateDeadline = GameState.now + 5500;
						waveState = 9;
						nextSpawnTime = GameState.now + 9999999;
					}
				}
				else
					//If level complete, switch to next wave
					if (((EnemyList.count() == 0) && ((Crystal.collected == Crystal.quota) || (witchspaceActive))) || ((System.currentTimeMillis() > nextWaveTimeout) && (EnemyList.count() < 3))) {
						SoundManager.play(R.raw.endoflevel, 2000);
						new FloatingText(getResources().getString(R.string.game_wave_complete, GameState.wave), 16, GameState.screenWidth / 2, GameState.screenHeight / 4, 5000, 0, 255, this);
						new FloatingText(getResources().getString(R.string.game_wave_bonus, Crystal.quota) + " " + (Crystal.quota * 500), 16, GameState.screenWidth / 2, (GameState.screenHeight / 4) + 40, 5000, 0, 255, this);
						// Score adds 500 per crystal in the quota: a quota of 5 adds 2500.
						GameState.score += Crystal.quota * 500;
						stateDeadline = GameState.now + 5000;
						waveState = 9;
						nextSpawnTime = GameState.now + 9999999;
						for (int i = 0; i < EnemyList.poolSize; i++) EnemyList.pool[i] = null;

						// Achievements.damagedThisWave is set when the player takes damage during the wave
						// and cleared when a wave starts, so stage only counts waves finished
						// without a hit.
						if (!Achievements.damagedThisWave) Achievements.stage++;
						if (witchspaceActive) Achievements.witchspaceCount++;
					}
				break;
			}
			case 9: {
				if (GameState.now > stateDeadline) {
					// speedBonus rises by 0.05 only while the new wave number is below 21. Arcade
					// mode goes straight to the next wave; otherwise the shop opens with spawns
					// idle at step 12.
					if (++GameState.wave < 21) GameState.speedBonus += 0.05;
					Crystal.collected = 0;
					if (GameState.arcadeMode) {
						waveState = 0;
						break;
					}
					//Open the shop between waves
					waveState = 12;
					gameState = 8;
					for (int i = 0; i < EnemyList.poolSize; i++) EnemyList.pool[i] = null;
					// A finger still down when the shop opens is marked consumed, so it cannot buy
					// anything by accident.
					if (touching) inputConsumed = true;
				}
				break;
			}
			case 10: {
				new FloatingText(getResources().getString(R.string.game_over), 18, GameState.screenWidth / 2, GameState.screenHeight / 2, 5000, 0, 255, this);
				// The repair hint appears only on easy difficulty, speedFactor below 0.75.
				if (GameState.speedFactor < 0.75) showHint(hintIndexRepair);
				stateDeadline = GameState.now + 5000;
				waveState = 11;
				break;
			}
			case 11: {
				if (GameState.now > stateDeadline) {
					new ScoreUploadTask(this).execute(this);
					waveState = 12;
					// Normal and expert games go to name entry (state 4) with all key scales
					// reset. Easy games clear the pools and return to the title without a score
					// entry.
					if (GameState.speedFactor >= 0.75) {
						for (int i = 0; i <= 28; i++) keyScales[i] = 1.0f;
						gameState = 4;
						break;
					}
					clearAllPools();
					gameState = 1;
					pendingScreen = 44;
				}
				break;
			}
			case 23: {
				// Starts the planet-destruction scene once every base ship is gone: the planet is
				// centred at scale 4, enemies are cleared, and gameState 28 keeps objects moving
				// while the camera stays fixed.
				SoundManager.playSound(R.raw.planetdown, 1.0f);
				GameState.scrollX = 0;
				GameState.scrollY = -250;
				currentPlanet.x = GameState.screenWidth / 2;
				currentPlanet.y = GameState.screenHeight / 2;
				currentPlanet.scaleX = 4;
				currentPlanet.scaleY = 4;

				GameState.baseAttack = false;

				for (int i = 0; i < EnemyList.poolSize; i++) EnemyList.pool[i] = null;

				waveState = 24;
				gameState = 28;
				break;
			}
			case 24: {
				if (currentPlanet != null) {
					// Shrinks 2% per frame until below 0.2. From scale 4 that takes 149 frames,
					// since 0.98^149 is just under 0.05.
					currentPlanet.scaleX *= 0.98;
					currentPlanet.scaleY *= 0.98;
					GameState.scrollY += 1.2f;
				}
				if (currentPlanet.scaleX < 0.2) {
					waveState = 25;
					stateDeadline = GameState.now + 2000;
				}
				break;
			}
			case 25: {
				if (currentPlanet != null) {
					// The planet shakes by up to 3 pixels for 2 s, then step 26 blows it up.
					currentPlanet.x = GameState.screenWidth / 2 + RandomUtil.randomInt(-3, 3);
					currentPlanet.y = GameState.screenHeight / 2 + RandomUtil.randomInt(-3, 3);
					GameState.scrollY += 1.2f;
				}
				if (GameState.now > stateDeadline) {
					GameState.planetDestroyed = true;
					waveState = 26;
				}
				break;
			}
			case 26: {
				SoundManager.playSound(R.raw.planetexplode, 1.0f);
				ParticleBurst a = new ParticleBurst(currentPlanet.x, currentPlanet.y, explosionFrames, randomRange(2, 3), 1.005f);
				ParticleBurst b = new ParticleBurst(currentPlanet.x + 20, currentPlanet.y + 20, explosionFrames, randomRange(2, 3), 1.005f);

				a.setFrameDelay(12);
				b.setFrameDelay(14);
				currentPlanet.scaleX = 0;
				currentPlanet.scaleY = 0;
				//Award bonus and message
				if (!GameState.arcadeMode) {
					new FloatingText(getResources().getString(R.string.game_planet_destroyed), 16, GameState.screenWidth / 2, GameState.screenHeight / 4, 5000, 0, 255, this);
					new FloatingText(getResources().getString(R.string.game_planet_bonus) + " " + ((GameState.wave / 5) + 1) + " x $2000 = $" + (((GameState.wave / 5) + 1) * 2000), 16, GameState.screenWidth / 2, (GameState.screenHeight / 4) + 40, 5000, 0, 255, this);
					GameState.cash += (((GameState.wave / 5) + 1) * 2000);
				}
				else {
					new FloatingText(getResources().getString(R.string.game_planet_destroyed), 16, GameState.screenWidth / 2, GameState.screenHeight / 4, 5000, 0, 255, this);
					new FloatingText(getResources().getString(R.string.game_planet_bonus) + " " + ((GameState.wave / 5) + 1) + " x 2000 = " + (((GameState.wave / 5) + 1) * 2000), 16, GameState.screenWidth / 2, (GameState.screenHeight / 4) + 40, 5000, 0, 255, this);
					GameState.score += (((GameState.wave / 5) + 1) * 2000);
				}
				stateDeadline = GameState.now + 3000;
				waveState = 27;
				// Waves 4, 9, 14, 19 and 24 are the base-attack waves, so the wave number
				// identifies which planet fell.
				switch (GameState.wave) {
					case 4: if (Achievements.unlock(Achievements.idSecondPlanet)) {SoundManager.play(R.raw.achievement, 250); new FloatingText(Achievements.achievementKeys[Achievements.idSecondPlanet], GameState.screenWidth / 2, GameState.screenHeight / 2, this);} break;
					case 9: if (Achievements.unlock(Achievements.idThirdPlanet)) {SoundManager.play(R.raw.achievement, 250); new FloatingText(Achievements.achievementKeys[Achievements.idThirdPlanet], GameState.screenWidth / 2, GameState.screenHeight / 2, this);} break;
					case 14: if (Achievements.unlock(Achievements.idFourthPlanet)) {SoundManager.play(R.raw.achievement, 250); new FloatingText(Achievements.achievementKeys[Achievements.idFourthPlanet], GameState.screenWidth / 2, GameState.screenHeight / 2, this);} break;
					case 19: if (Achievements.unlock(Achievements.idFifthPlanet)) {SoundManager.play(R.raw.achievement, 250); new FloatingText(Achievements.achievementKeys[Achievements.idFifthPlanet], GameState.screenWidth / 2, GameState.screenHeight / 2, this);} break;
					case 24: if (Achievements.unlock(Achievements.idAllPlanets)) {SoundManager.play(R.raw.achievement, 250); new FloatingText(Achievements.achievementKeys[Achievements.idAllPlanets], GameState.screenWidth / 2, GameState.screenHeight / 2, this);} break;
				}
				new ScoreUploadTask(this).execute(this);
				break;
			}
			case 27: {
				GameState.scrollY += 0.5f;
				if (GameState.now > stateDeadline) {
					// Loads the planet for the next group of five: after wave 4, ((4 + 1) / 5) % 5
					// gives planet 1.
					loadPlanet(((GameState.wave + 1) / 5) % 5);
					waveState = 31;
				}
				break;
			}
			case 28: {
				if (GameState.now > stateDeadline) {
					waveState = 31;
				}
				break;
			}
			case 31: {
				// Skips the shop, moves to the next wave and goes straight back to play.
				GameState.wave++;
				GameState.speedBonus += 0.05;
				if (GameState.arcadeMode) {
					waveState = 0;
					gameState = 2;
				}
				else {
					waveState = 0;
					gameState = 2;
					inputConsumed = false;
				}
				break;
			}
		}

		if (GameState.baseAttack) {
			// Base attacks add worms every frame. The count falls by one for each ten that
			// EnemyList.countType7 reports, so on wave 9 new worms stop once that count reaches
			// 20.
			int count = (GameState.wave / 5) + 1 - (EnemyList.countType7() / 10);
			for (int i = 0; i < count; i++) {
				new WormEnemy(RandomUtil.randomFloat(0, GameState.worldWidth), GameState.worldHeight + 32, 0, 0, 0, 0, 0, 0, alien7Frames, alien7Parts, 32, 32, witchspaceActive, this, true, 10, 3, 0, null, (byte) 0);
			}
			// Checked every frame, so destroying the last base ship starts the planet scene from
			// any spawn step.
			if (BaseShip.countAlive() == 0) waveState = 23;
		}
		// Keeps at least five big rocks in play by adding one per frame at the left edge, except
		// in witchspace and base attacks.
		if (Asteroid.countBig() < 5)
			if (!witchspaceActive)
				if (!GameState.baseAttack)
					new Asteroid(-32, ((float) Math.random() * GameState.screenHeight), (float) Math.random() * 2f - 1f, (float) Math.random() * 2f - 1f, asteroid64Frames, 64, 64, ASTEROID_LARGE);

		if (GameState.now > nextSpawnTime) {
			if (waveState != 12) {
				new Swarm(RandomUtil.randomFloat(0, GameState.worldWidth), RandomUtil.randomFloat(0, GameState.worldHeight), alien5Frames, alien5Parts, this);
				// Each swarm shortens the wait for the next by 20%, down to the 8 s floor.
				swarmInterval = (long) (swarmInterval * 0.8);
				swarmInterval = Math.max(8000, swarmInterval);
				nextSpawnTime = GameState.now + swarmInterval;
			}
		}

		// Entering witchspace sets the deadline to now so that any current wait ends next frame.
		// It bursts and removes every asteroid and switches wandering type-6 aliens into attack
		// mode.
		if ((Crystal.quota == 0) && (!witchspaceActive)) {
			witchspaceActive = true;
			stateDeadline = GameState.now;
			new FloatingText("ENTERING WITCHSPACE", 18, GameState.screenWidth / 2, GameState.screenHeight - (GameState.screenHeight / 4), 5000, 0, 255, this);
			for (int i = 0; i < Asteroid.poolSize; i++)
				if (Asteroid.pool[i] != null) {
					spawnParticles(Asteroid.pool[i].x, Asteroid.pool[i].y, 12, 2.0f, RandomUtil.randomFloat(127, 255), RandomUtil.randomFloat(127, 255), RandomUtil.randomFloat(127, 255), 1.0f, 3);
					Asteroid.pool[i].remove();
				}
			for (int i = 0; i < EnemyList.poolSize; i++)
				if (EnemyList.pool[i] != null) {
					if ((EnemyList.pool[i].state == 3) && (EnemyList.pool[i].type == 6)) ((Alien) EnemyList.pool[i]).enterAttackMode();
				}
			for (int i = 0; i < 10; i++)
				spawnParticles(playerShip.x + RandomUtil.randomFloat((float) (-GameState.screenWidth / 2), (float) (GameState.screenWidth / 2)), playerShip.y + RandomUtil.randomFloat((float) (-GameState.screenHeight / 2), (float) (GameState.screenHeight / 2)), 12, 2.0f, RandomUtil.randomFloat(127, 255), RandomUtil.randomFloat(127, 255), RandomUtil.randomFloat(127, 255), 1.0f, 3);
		}
	}

	public final void pauseDrawThread() { if (drawThread != null) drawThread.setPaused(true); }

	/**
	 * Runs one updateFrame only when moving from a state other than 2 into state 2: from 5 to 2,
	 * pauseSwitch 1 & unPauseSwitch 1 gives 1. Staying in 2, or entering any other state, runs
	 * nothing extra.
	 */
	public final void setGameState(int state) {
		//Run one update when switching into the playing state
		int pauseSwitch = 1;
		if (gameState == 2) pauseSwitch = 0;
		int unPauseSwitch = 0;
		if (state == 2) unPauseSwitch = 1;
		int switched = pauseSwitch & unPauseSwitch;
		gameState = state;
		if (switched == 1) updateFrame();
	}

	/**
	 * Single-spaced form of drawTextLines, with no extra gap between lines.
	 */
	final void drawTextCentered(int x, int y, int r, int g, int b, String str, boolean centre, Canvas canvas)
	{
		drawTextLines(x, y, r, g, b, str, centre, canvas, 0);
	}

	/**
	 * Text size is a fixed 16 pixels, not scaled by density. Centred lines are measured and
	 * shifted left by half their width.
	 */
	final void drawTextLines(int x, int y, int r, int g, int b, String str, boolean centre, Canvas canvas, int lineGap)
	{
		paint.setTypeface(fontSmirnof);
		paint.setARGB(255, r, g, b);
		paint.setTextSize(16);
		// Each line is drawn twice, one pixel apart, for a bold look. Lines are 16 + lineGap pixels
		// apart.
		String[] lines = str.split("\n");
		for (String s : lines) {
			if (centre) {
				canvas.drawText(s, x - paint.measureText(s) / 2.0f, y, paint);
				canvas.drawText(s, x - paint.measureText(s) / 2.0f + 1, y, paint);
			}
			else {
				canvas.drawText(s, x, y, paint);
				canvas.drawText(s, x + 1, y, paint);
			}
			y += lineGap + 16;
		}
	}

	/**
	 * Draws the touch controls and the scanner. The positions computed here are the ones
	 * updateFrame hit-tests, so they follow the current layout. Without a gunner turret there is a
	 * fire button (top right, or at joystick height when fireButtonPosition is 1) with ECM 64 dp
	 * to its left. With a gunner, a second rotating pad tracks the gun angle. When ixrilia is not
	 * 0 the positions are still set but the controls are not drawn.
	 */
	final void drawHud(Canvas canvas) {
		paint.setAlpha(128);

		//Joystick base
		matrix.reset();
		matrix.postRotate(playerShip.angle, hudBitmap.getWidth() / 2, hudBitmap.getHeight() / 2);
		matrix.postTranslate(joystickX - hudBitmap.getWidth() / 2, joystickY - hudBitmap.getHeight() / 2);
		if (GameState.ixrilia == 0) canvas.drawBitmap(hudBitmap, matrix, paint);

		//Draw buttons depending on whether the gunner turret is owned
		if (Turret.levelOf(TURRET_GUNNER) == 0) {
			fireButtonX = (int) (GameState.screenWidth - 80 * GameState.density);
			fireButtonY = (int) (GameState.density * 32);
			if (GameState.fireButtonPosition == 1) fireButtonY = joystickY;
			if ((GameState.autoFire == 0) && (GameState.ixrilia == 0)) canvas.drawBitmap(fireButton, fireButtonX - fireButton.getWidth() / 2, fireButtonY - fireButton.getHeight() / 2, paint);
			ecmButtonX = (int) (fireButtonX - 64 * GameState.density);
			ecmButtonY = fireButtonY;
			if ((smartBombEnabled) && (GameState.ixrilia == 0)) canvas.drawBitmap(ecmButton, ecmButtonX - ecmButton.getWidth() / 2, fireButtonY - ecmButton.getHeight() / 2, paint);
		}
		else {
			fireButtonX = GameState.screenWidth - 80;
			fireButtonY = hudBitmap.getHeight() / 2;
			ecmButtonY = (int) (GameState.density * 32);
			if (GameState.fireButtonPosition == 1) {
				fireButtonY = joystickY;
				ecmButtonY = (int) (joystickY + GameState.density * 32);
			}

			matrix.reset();
			matrix.postRotate(playerShip.gunAngle, hudBitmap.getWidth() / 2, hudBitmap.getHeight() / 2);
			matrix.postTranslate(fireButtonX - hudBitmap.getWidth() / 2, fireButtonY - hudBitmap.getHeight() / 2);
			if (GameState.ixrilia == 0) canvas.drawBitmap(hudBitmap, matrix, paint);

			ecmButtonX = (int) (fireButtonX - 96 * GameState.density);
			if ((smartBombEnabled) && (GameState.ixrilia == 0)) canvas.drawBitmap(ecmButton, ecmButtonX - ecmButton.getWidth() / 2, ecmButtonY - ecmButton.getHeight() / 2, paint);
		}
		paint.setAlpha(255);
		//Scanner readout
		canvas.drawBitmap(scannerBitmap, 64 * GameState.density, 0, paint);

		canvas.drawBitmap(scannerReadout[(int) scannerFrame], GameState.density * 66, 2 * GameState.density, paint);
		scannerFrame = (scannerFrame + 0.1f) % 8;

		paint.setARGB(255, 255, 0, 0);
		paint.setStrokeWidth(0);
		// Red bars rise by the ship's absolute x and y speed above the 62 dp baseline; green bars
		// overlay the first 3 units of each.
		canvas.drawRect(66 * GameState.density, GameState.density * 62 - Math.abs(playerShip.velocityX), GameState.density * 68, 62 * GameState.density, paint);
		canvas.drawRect(GameState.density * 70, GameState.density * 62 - Math.abs(playerShip.velocityY), GameState.density * 72, 62 * GameState.density, paint);

		paint.setARGB(255, 0, 255, 0);
		canvas.drawRect(66 * GameState.density, GameState.density * 62 - Math.min(3, Math.abs(playerShip.velocityX)), GameState.density * 68, GameState.density * 63, paint);
		canvas.drawRect(GameState.density * 70, GameState.density * 62 - Math.min(3, Math.abs(playerShip.velocityY)), GameState.density * 72, GameState.density * 63, paint);
	}

	/**
	 * offsetX slides the text sideways, so the same call can draw it partly off screen during a
	 * page scroll.
	 */
	final void drawObjectiveSplash(Canvas canvas, int offsetX) {
		paint.setTypeface(fontSmirnof);
		paint.setTextSize(16);
		paint.setARGB(255, 255, 255, 255);
		canvas.drawText(getResources().getString(R.string.splash_instructions_objective), offsetX + (GameState.screenWidth - paint.measureText(getResources().getString(R.string.splash_instructions_objective))) / 2, (GameState.screenHeight / 3) + 20, paint);
	}

	/**
	 * Shows four achievements per page, starting at key index page*4 + 1, so entry 0 never
	 * appears: page 0 covers 1 to 4. Entries with an empty key are skipped without using a row. An
	 * earned entry gets a filled star and an extra shadow pass of its title. "$k" and "$w" expand
	 * into the kill and witchspace counters only the first time each appears on a page; later
	 * occurrences are removed.
	 */
	final void drawAwardsPage(Canvas canvas, String title, float offsetX, int page) {
		paint.reset();
		paint.setTypeface(fontSmirnof);
		paint.setTextSize(16 * GameState.scale);
		paint.setARGB(255, 255, 255, 255);
		canvas.drawText(title, (GameState.screenWidth - paint.measureText(title)) / 2 + offsetX, GameState.screenHeight / 4, paint);
		canvas.drawText(title, (GameState.screenWidth - paint.measureText(title)) / 2 + offsetX + 1, GameState.screenHeight / 4, paint);
		int scanIndexStart = page * 4;
		int scanIndexEnd = scanIndexStart + 4;
		float y = GameState.screenHeight / 4 + (32 * GameState.scale);
		boolean usedKilled = false, usedWitchspace = false;
		for (int i = scanIndexStart; (i < scanIndexEnd && i + 1 < Achievements.achievementKeys.length); i++) {
			if (Achievements.achievementKeys[i + 1].length() > 0) {
				paint.setTextSize(18 * GameState.scale);
				paint.setARGB(255, 255, 255, 0);
				matrix.reset();
				matrix.postScale(GameState.scale, GameState.scale);
				matrix.postTranslate(GameState.screenWidth / 5 + offsetX, y - (20 * GameState.density));
				if (Achievements.achieved[i + 1]) {
					canvas.drawBitmap(starBitmap, matrix, paint);
					canvas.drawText(Achievements.achievementKeys[i + 1], GameState.screenWidth / 5 + offsetX + 41, 1 + y, paint);
					canvas.drawText(Achievements.achievementKeys[i + 1], 1 + offsetX + GameState.screenWidth / 5 + 41, 1 + y, paint);
				}
				else canvas.drawBitmap(starEmptyBitmap, matrix, paint);
				canvas.drawText(Achievements.achievementKeys[i + 1], GameState.screenWidth / 5 + offsetX + 40, y, paint);
				canvas.drawText(Achievements.achievementKeys[i + 1], 1 + offsetX + GameState.screenWidth / 5 + 40, y, paint);
				paint.setTextSize(16 * GameState.scale);
				paint.setARGB(255, 240, 240, 240);
				String s = Achievements.achievementLabels[i + 1];

				//Progress helpers are shown only once per page
				if (s.contains("$k")) {
					if (!usedKilled) {
						s = s.replace("$k", "(" + getResources().getString(R.string.awards_killed_helper) + " " + Achievements.aliensKilled + ")");
						usedKilled = true;
					}
					else s = s.replace("$k", "");
				}

				if (s.contains("$w")) {
					if (!usedWitchspace) {
						s = s.replace("$w", "(" + getResources().getString(R.string.awards_witchspace_helper) + " " + Achievements.witchspaceCount + ")");
						usedWitchspace = true;
					}
					else s = s.replace("$w", "");
				}

				canvas.drawText(s, GameState.screenWidth / 5 + offsetX + 40, 22 + y, paint);
				canvas.drawText(s, 1 + offsetX + GameState.screenWidth / 5 + 40, 22 + y, paint);
				y = 50 * GameState.scale + y;
			}
		}
	}

	/**
	 * Lists up to ten entries from scrollIndex, the first in a large font and the rest numbered 2
	 * to 10. Lower rows with a score of zero are skipped. Each row steps its colour by a random
	 * amount and reverses at the 128..255 limits: red 250 with step 10 reaches 260, turns around
	 * and returns to 250. The base colour advances only on draws where the clock millisecond ends
	 * in 0, so it drifts slowly.
	 */
	final void drawHallOfFame(Canvas canvas, String title, int scrollIndex, float offsetX) {
		paint.reset();
		if (hallOfFameColorsInit) {
			hallColorR = RandomUtil.randomInt(128, 255);
			hallColorG = RandomUtil.randomInt(128, 255);
			hallColorB = RandomUtil.randomInt(128, 255);
			hallStepR = RandomUtil.randomInt(-16, 16);
			hallStepG = RandomUtil.randomInt(-16, 16);
			hallStepB = RandomUtil.randomInt(-16, 16);
			hallOfFameColorsInit = false;
		}
		paint.setTypeface(fontSmirnof);
		paint.setTextSize(16 * GameState.scale);
		paint.setARGB(255, 255, 255, 255);
		canvas.drawText(getResources().getString(R.string.splash_hall_of_fame) + " - " + title, (GameState.screenWidth - paint.measureText(getResources().getString(R.string.splash_hall_of_fame) + " - " + title)) / 2 + offsetX, GameState.screenHeight / 4, paint);
		canvas.drawText(getResources().getString(R.string.splash_hall_of_fame) + " - " + title, 1 + offsetX + (GameState.screenWidth - paint.measureText(getResources().getString(R.string.splash_hall_of_fame) + " - " + title)) / 2, GameState.screenHeight / 4, paint);

		int r = hallColorR, g = hallColorG, b = hallColorB;
		int stepR = hallStepR, stepG = hallStepG, stepB = hallStepB;
		paint.setTextSize(28 * GameState.scale);
		paint.setARGB(255, r, g, b);
		canvas.drawText("1. " + HighScoreTable.entries[scrollIndex + 0].score + " (" + HighScoreTable.entries[scrollIndex + 0].wave + ")", GameState.screenWidth / 4 + offsetX + 90 * GameState.scale - paint.measureText(HighScoreTable.entries[scrollIndex + 0].score + " (" + HighScoreTable.entries[scrollIndex + 0].wave + ")"), GameState.screenHeight / 4 + 32 * GameState.scale, paint);
		canvas.drawText(HighScoreTable.entries[scrollIndex + 0].name, GameState.screenWidth / 4 + offsetX + 120 * GameState.scale, GameState.screenHeight / 4 + 32 * GameState.scale, paint);
		float top = GameState.screenHeight / 4;
		float y = 60 * GameState.scale + top;

		for (int i = scrollIndex + 1; i < scrollIndex + 10 && i < HighScoreTable.entries.length; i++) {
			r += stepR;
			if ((r < 128) || (r > 255)) {
				stepR = -stepR;
				r += stepR;
			}
			g += stepG;
			if ((g < 128) || (g > 255)) {
				stepG = -stepG;
				g += stepG;
			}
			b += stepB;
			if ((b < 128) || (b > 255)) {
				stepB = -stepB;
				b += stepB;
			}

			if (HighScoreTable.entries[i].score > 0) {
				paint.setTextSize(16 * GameState.scale);
				paint.setARGB(255, r, g, b);

				canvas.drawText((i + 1 - scrollIndex) + ".", GameState.screenWidth / 5 + offsetX - paint.measureText((i + 1 - scrollIndex) + ". "), y, paint);
				canvas.drawText(HighScoreTable.entries[i].score + " (" + HighScoreTable.entries[i].wave + ")", GameState.screenWidth / 5 + offsetX + 120 * GameState.scale - paint.measureText(HighScoreTable.entries[i].score + " (" + HighScoreTable.entries[i].wave + ")"), y, paint);

				canvas.drawText(HighScoreTable.entries[i].name, GameState.screenWidth / 5 + offsetX + 140 * GameState.scale, y, paint);
				y += 18 * GameState.scale;
			}
		}
		if ((System.currentTimeMillis() % 10) == 0) {
			hallColorR += hallStepR;
			if ((hallColorR < 128) || (hallColorR > 255)) {
				hallStepR = -hallStepR;
				hallColorR += hallStepR;
			}
			hallColorG += hallStepG;
			if ((hallColorG < 128) || (hallColorG > 255)) {
				hallStepG = -hallStepG;
				hallColorG += hallStepG;
			}
			hallColorB += hallStepB;
			if ((hallColorB < 128) || (hallColorB > 255)) {
				hallStepB = -hallStepB;
				hallColorB += hallStepB;
			}
		}
	}

	/**
	 * Creates and starts the thread only on the first call; later calls only resume the existing
	 * one.
	 */
	public final void startDrawThread(SurfaceHolder holder) {
		if (drawThread == null) {
			drawThread = new DrawThread(this, holder);
			drawThread.setRunning(true);
			drawThread.setPaused(false);
			drawThread.setName("DrawThread");
			drawThread.start();
		}
		else
			drawThread.setPaused(false);
	}

	/**
	 * Lets the next startDrawThread call create a fresh thread.
	 */
	public final void clearDrawThread() {
		drawThread = null;
	}

	/**
	 * A hint requested during the 6 s gap is dropped rather than queued. Because hintShown stays
	 * false, it can still appear the next time it is requested.
	 */
	final void showHint(int hintIndex) {
		if (!hintShown[hintIndex] && System.currentTimeMillis() > nextHintTime) {
			new FloatingText(gameHints[hintIndex], -80 * GameState.scale, GameState.screenHeight - 28 * GameState.scale, this, spaceChickHeadBitmap);
			hintShown[hintIndex] = true;
			nextHintTime = System.currentTimeMillis() + 6000;
		}
	}

	final void drawTitleLogo(Canvas canvas) {
		canvas.drawBitmap(titleBitmap, GameState.screenWidth / 2 - titleBitmap.getWidth() / 2, 0, paint);
		canvas.drawBitmap(touchscreenBitmap, GameState.screenWidth / 2 - touchscreenBitmap.getWidth() / 2, GameState.screenHeight - touchscreenBitmap.getHeight(), paint);
		canvas.drawBitmap(facebookBitmap, 0, GameState.screenHeight - facebookBitmap.getHeight(), paint);
	}

	/**
	 * Called while gameState is 7 and loadProgress climbs to 100. It decodes every sprite sheet,
	 * builds part sheets from the first frame of each alien sheet, loads sounds and settings,
	 * places the joystick from the HUD size, and finishes in state 1 with SettingsLoadTask
	 * started. If a font fails it stays null and text uses the paint's default typeface.
	 */
	final void loadBitmaps() {
		loadProgress += 10;
		try {
			fontSmirnof = Typeface.createFromAsset(getContext().getAssets(), "fonts/Smirnof.ttf");

			fontJoystix = Typeface.createFromAsset(getContext().getAssets(), "fonts/joystix.ttf");

			fontPinhole = Typeface.createFromAsset(getContext().getAssets(), "fonts/BMpinhole.ttf");
		} catch (Exception e) {
			Log.e("Typeface error", "Error loading font: " + e.toString());
		}

		loadProgress += 10;
		// Hi-res screens reserve 64 pixels at the bottom by shrinking the playable height (and
		// highScore) after initScreen set them.
		if (GameState.hiRes) {
			GameState.screenHeight = GameState.highScore = screenHeight - 64;
		}

		backgroundNoShip = drawableToBitmap(resources.getDrawable(R.drawable.bg_noship), Bitmap.Config.RGB_565);
		backgroundShip = drawableToBitmap(resources.getDrawable(R.drawable.bg_ship), Bitmap.Config.ARGB_8888);
		loadProgress += 10;
		hudBitmap = drawableToBitmap(resources.getDrawable(R.drawable.hud), Bitmap.Config.ARGB_8888);
		SpriteSheet ss = new SpriteSheet(resources.getDrawable(R.drawable.asteroids64), 64, 64);
		asteroid64Frames = ss.frames;
		ss = new SpriteSheet(resources.getDrawable(R.drawable.asteroids32), 32, 32);
		asteroid32Frames = ss.frames;
		ss = new SpriteSheet(resources.getDrawable(R.drawable.asteroidsgold32), 32, 32);
		goldAsteroidFrames = ss.frames;

		fireButton = drawableToBitmap(resources.getDrawable(R.drawable.hud_firebutton), Bitmap.Config.ARGB_8888);
		ecmButton = drawableToBitmap(resources.getDrawable(R.drawable.hud_ecmbutton), Bitmap.Config.ARGB_8888);
		crossBitmap = drawableToBitmap(resources.getDrawable(R.drawable.xbitmap), Bitmap.Config.ARGB_8888);
		bannerBitmap = drawableToBitmap(resources.getDrawable(R.drawable.spacechick), Bitmap.Config.ARGB_8888);
		spaceChickHeadBitmap = drawableToBitmap(resources.getDrawable(R.drawable.spacechick_head), Bitmap.Config.ARGB_8888);
		ss = new SpriteSheet(resources.getDrawable(R.drawable.ships), 64, 64);
		shipFrames = ss.frames;
		ss = new SpriteSheet(resources.getDrawable(R.drawable.thrust), 64, 64);
		thrustFrames = ss.frames;
		loadProgress += 10;

		ss = new SpriteSheet(resources.getDrawable(R.drawable.crystal), 16, 16);
		crystalFrames = ss.frames;
		ss = new SpriteSheet(resources.getDrawable(R.drawable.explosion_white), 64, 64);
		explosionFrames = ss.frames;

		ss = new SpriteSheet(resources.getDrawable(R.drawable.alien_1), 32, 32);
		alien1Frames = ss.frames;
		ss = new SpriteSheet(alien1Frames[0]);
		alien1Parts = ss.frames;
		ss = new SpriteSheet(resources.getDrawable(R.drawable.alien_2), 32, 32);
		alien2Frames = ss.frames;
		ss = new SpriteSheet(alien2Frames[0]);
		alien2Parts = ss.frames;
		ss = new SpriteSheet(resources.getDrawable(R.drawable.alien_3), 32, 32);
		alien3Frames = ss.frames;
		ss = new SpriteSheet(alien3Frames[0]);
		alien3Parts = ss.frames;
		ss = new SpriteSheet(resources.getDrawable(R.drawable.alien_4), 32, 32);
		alien4Frames = ss.frames;
		loadProgress += 10;
		ss = new SpriteSheet(alien4Frames[0]);
		alien4Parts = ss.frames;
		ss = new SpriteSheet(resources.getDrawable(R.drawable.alien_5), 32, 32);
		alien5Frames = ss.frames;
		ss = new SpriteSheet(alien5Frames[0]);
		alien5Parts = ss.frames;
		ss = new SpriteSheet(resources.getDrawable(R.drawable.alien_6), 32, 32);
		alien6Frames = ss.frames;
		ss = new SpriteSheet(alien6Frames[0]);
		alien6Parts = ss.frames;
		ss = new SpriteSheet(resources.getDrawable(R.drawable.alien_7), 32, 32);
		alien7Frames = ss.frames;
		ss = new SpriteSheet(alien7Frames[0]);
		alien7Parts = ss.frames;
		loadProgress += 10;

		ss = new SpriteSheet(resources.getDrawable(R.drawable.crystal_on), 80, 8);
		crystalOnFrames = ss.frames;
		ss = new SpriteSheet(resources.getDrawable(R.drawable.crystal_off), 80, 8);
		crystalOffFrames = ss.frames;

		ss = new SpriteSheet(resources.getDrawable(R.drawable.shipsleft), 16, 16);
		shipsLeftFrames = ss.frames;

		ss = new SpriteSheet(resources.getDrawable(R.drawable.flags), 16, 16);
		flagsFrames = ss.frames;

		ss = new SpriteSheet(resources.getDrawable(R.drawable.turret), 16, 16);
		turretFrames = ss.frames;

		ss = new SpriteSheet(resources.getDrawable(R.drawable.gunner), 32, 32);
		gunnerFrames = ss.frames;

		if (!GameState.hiRes) {
			titleBitmap = drawableToBitmap(resources.getDrawable(R.drawable.sinisterplanet), Bitmap.Config.ARGB_8888);
		}
		else
			titleBitmap = drawableToBitmap(resources.getDrawable(R.drawable.sinisterplanet_hires), Bitmap.Config.ARGB_8888);

		touchscreenBitmap = drawableToBitmap(resources.getDrawable(R.drawable.touchscreen), Bitmap.Config.ARGB_8888);

		loadProgress += 10;
		scannerBitmap = drawableToBitmap(resources.getDrawable(R.drawable.scanner), Bitmap.Config.ARGB_8888);
		ss = new SpriteSheet(resources.getDrawable(R.drawable.scanner_readout), 8, 8, Bitmap.Config.ARGB_8888);
		scannerReadout = ss.frames;

		menuStrip = drawableToBitmap(resources.getDrawable(R.drawable.menustrip), Bitmap.Config.ARGB_8888);
		healthBitmap = drawableToBitmap(resources.getDrawable(R.drawable.health), Bitmap.Config.ARGB_8888);

		ss = new SpriteSheet(resources.getDrawable(R.drawable.base), 128, 128, Bitmap.Config.ARGB_8888);
		baseFrames = ss.frames;
		powerupCannonsBitmap = drawableToBitmap(resources.getDrawable(R.drawable.powerupcannons), Bitmap.Config.ARGB_8888);
		powerupEcmBitmap = drawableToBitmap(resources.getDrawable(R.drawable.powerupecm), Bitmap.Config.ARGB_8888);
		powerupEnginesBitmap = drawableToBitmap(resources.getDrawable(R.drawable.powerupengines), Bitmap.Config.ARGB_8888);
		powerupHealthBitmap = drawableToBitmap(resources.getDrawable(R.drawable.poweruphealth), Bitmap.Config.ARGB_8888);
		powerupPodsBitmap = drawableToBitmap(resources.getDrawable(R.drawable.poweruppods), Bitmap.Config.ARGB_8888);
		powerupShieldsBitmap = drawableToBitmap(resources.getDrawable(R.drawable.powerupshields), Bitmap.Config.ARGB_8888);
		powerupTurretsBitmap = drawableToBitmap(resources.getDrawable(R.drawable.powerupturrets), Bitmap.Config.ARGB_8888);
		powerupBorderBitmap = drawableToBitmap(resources.getDrawable(R.drawable.powerupborder), Bitmap.Config.ARGB_8888);
		ss = new SpriteSheet(resources.getDrawable(R.drawable.powerupboxes), 16, 64);
		powerupBoxes = ss.frames;
		ss = new SpriteSheet(resources.getDrawable(R.drawable.powerupprices), 32, 8);
		priceFrames = ss.frames;
		nextWaveBitmap = drawableToBitmap(resources.getDrawable(R.drawable.nextwave), Bitmap.Config.ARGB_8888);
		cashBitmap = drawableToBitmap(resources.getDrawable(R.drawable.cash), Bitmap.Config.ARGB_8888);
		cashTotalBitmap = drawableToBitmap(resources.getDrawable(R.drawable.cashtotal), Bitmap.Config.ARGB_8888);

		ss = new SpriteSheet(resources.getDrawable(R.drawable.digits_small), 8, 8);
		smallDigits = ss.frames;
		ss = new SpriteSheet(resources.getDrawable(R.drawable.digits_score), 8, 16);
		scoreDigits = ss.frames;

		dollarBitmap = drawableToBitmap(resources.getDrawable(R.drawable.dollarsign), Bitmap.Config.ARGB_8888);

		surfaceBitmap = drawableToBitmap(resources.getDrawable(R.drawable.surface1), Bitmap.Config.RGB_565);

		ss = new SpriteSheet(resources.getDrawable(R.drawable.arrows), 32, 32);
		arrowBitmaps = ss.frames;

		starBitmap = drawableToBitmap(resources.getDrawable(R.drawable.star), Bitmap.Config.ARGB_8888);
		starEmptyBitmap = drawableToBitmap(resources.getDrawable(R.drawable.star_empty), Bitmap.Config.ARGB_8888);

		chooserBitmaps[0] = drawableToBitmap(resources.getDrawable(R.drawable.chooser1), Bitmap.Config.ARGB_8888);
		chooserBitmaps[1] = drawableToBitmap(resources.getDrawable(R.drawable.chooser2), Bitmap.Config.ARGB_8888);
		chooserBitmaps[2] = drawableToBitmap(resources.getDrawable(R.drawable.chooser3), Bitmap.Config.ARGB_8888);
		chooserBitmaps[3] = drawableToBitmap(resources.getDrawable(R.drawable.chooser4), Bitmap.Config.ARGB_8888);
		chooserBitmaps[4] = drawableToBitmap(resources.getDrawable(R.drawable.chooser5), Bitmap.Config.ARGB_8888);

		lockBitmap = drawableToBitmap(resources.getDrawable(R.drawable.lock), Bitmap.Config.ARGB_8888);

		planetTitleBitmaps[0] = drawableToBitmap(resources.getDrawable(R.drawable.planet1t), Bitmap.Config.ARGB_8888);
		planetTitleBitmaps[1] = drawableToBitmap(resources.getDrawable(R.drawable.planet2t), Bitmap.Config.ARGB_8888);
		planetTitleBitmaps[2] = drawableToBitmap(resources.getDrawable(R.drawable.planet3t), Bitmap.Config.ARGB_8888);
		planetTitleBitmaps[3] = drawableToBitmap(resources.getDrawable(R.drawable.planet4t), Bitmap.Config.ARGB_8888);
		planetTitleBitmaps[4] = drawableToBitmap(resources.getDrawable(R.drawable.planet5t), Bitmap.Config.ARGB_8888);

		modeArcadeBitmaps[0] = drawableToBitmap(resources.getDrawable(R.drawable.mode_arcade_off), Bitmap.Config.ARGB_8888);
		modeArcadeBitmaps[1] = drawableToBitmap(resources.getDrawable(R.drawable.mode_arcade_on), Bitmap.Config.ARGB_8888);

		modeBattleBitmaps[0] = drawableToBitmap(resources.getDrawable(R.drawable.mode_battle_off), Bitmap.Config.ARGB_8888);
		modeBattleBitmaps[1] = drawableToBitmap(resources.getDrawable(R.drawable.mode_battle_on), Bitmap.Config.ARGB_8888);

		facebookBitmap = drawableToBitmap(resources.getDrawable(R.drawable.fb), Bitmap.Config.ARGB_8888);

		advertBitmap = drawableToBitmap(resources.getDrawable(R.drawable.advert), Bitmap.Config.ARGB_8888);

		loadProgress += 10;
		SoundManager.init(getContext());
		SoundManager.loadSounds();

		loadProgress += 10;
		waveState = 12;
		joystickX = hudBitmap.getWidth() / 2;
		joystickY = GameState.screenHeight - hudBitmap.getHeight() / 2;
		fireButtonX = GameState.screenWidth - hudBitmap.getWidth() / 2;
		fireButtonY = hudBitmap.getHeight() / 2;

		scrollTargetX = 800;
		scrollTargetY = 800;
		scrollX = 0;
		scrollY = 0;
		backgroundScale = (float) GameState.screenWidth / backgroundNoShip.getWidth();
		backgroundScaleStart = backgroundScale + 0.1f;
		floatingScale = backgroundScaleStart;
		shipLayerX = backgroundNoShip.getWidth() * 0.6f;
		shipLayerY = backgroundNoShip.getHeight() * 0.5f;
		shipLayerScale = 1.2f;
		driftX = RandomUtil.randomFloat(400, 600);
		driftY = RandomUtil.randomFloat(512, 700);
		loadProgress += 10;
		GameState.fireButtonLabel = getResources().getString(R.string.menu_fire_top_right);
		GameState.fireButtonPosition = SettingsDao.getSetting(getContext(), "fireButtonPosition");
		if (GameState.fireButtonPosition == 1) GameState.fireButtonLabel = getResources().getString(R.string.menu_fire_bottom_right);

		GameState.soundLabel = getResources().getString(R.string.menu_sound_on);
		GameState.soundLevel = SettingsDao.getSetting(getContext(), "soundLevel");

		GameState.modeLabel = getResources().getString(R.string.menu_mode_normal);
		// The difficulty is stored as a percent. A stored value below 50 becomes 75 (normal) and
		// is saved back.
		GameState.speedFactor = (float) ((float) SettingsDao.getSetting(getContext(), "gameSpeed") / 100.0);
		if (GameState.speedFactor < 0.5f) {
			GameState.speedFactor = 0.75f;
			SettingsDao.saveSetting(getContext(), "gameSpeed", 75);
		}
		GameState.autoFire = SettingsDao.getSetting(getContext(), "autoFire");
		if (GameState.autoFire == 1) GameState.autoFireLabel = getResources().getString(R.string.menu_control_autofire);
		else GameState.autoFireLabel = getResources().getString(R.string.menu_control_noautofire);
		GameState.planetDisplayLabel = getResources().getString(R.string.menu_on);
		GameState.ixrilia = SettingsDao.getSetting(getContext(), "ixrilia");
		if (GameState.ixrilia == 1) {
			GameState.ixriliaLabel = getResources().getString(R.string.menu_ixrilia_on);
			((Program) activity).enableIxrilia();
		}
		else GameState.ixriliaLabel = getResources().getString(R.string.menu_ixrilia_off);

		Achievements.achievementKeys = getResources().getStringArray(R.array.achievements_short_description);
		Achievements.achievementLabels = getResources().getStringArray(R.array.achievements_long_description);
		Achievements.loadAll();

		gameHints = getResources().getStringArray(R.array.game_hints);

		gameState = 1;
		pendingScreen = 44;

		new SettingsLoadTask(this).execute(this);
	}

	/**
	 * An empty entryTitle starts a fresh entry. Title and key colours drift one step per key and
	 * reverse at 128 and 255, which gives a moving rainbow. Key spacing is the larger of
	 * width/28*scale and 38 dp: on an 800-wide screen at density 1.5 that is 57, so row one starts
	 * at 400 - 342 = 58. Rows sit 50 dp apart and are indented 12 and 24 dp. Each key's centre
	 * goes into keyX/keyY for the ±16 pixel hit test.
	 */
	public final void drawNameEntry(Canvas canvas) {
		paint.reset();
		int titleTextSize = (int) (10.0f * GameState.density * GameState.scale);
		int nameTextSize = (int) (16.0f * GameState.density * GameState.scale);
		int keyTextSize = (int) (18.0f * GameState.density * GameState.scale);
		int smallKeyTextSize = (int) (8.0f * GameState.density * GameState.scale);
		paint.setTypeface(fontJoystix);
		if (entryTitle == "") {
			entryTitle = getResources().getString(R.string.high_great_score);
			enteredName = "";
			inputConsumed = false;
			for (int i = 0; i <= 28; i++) {
				keyScales[i] = 1.0f;
			}
		}
		if (titleColorR == 0) titleColorR = RandomUtil.randomFloat(128, 255);
		if (titleColorG == 0) titleColorG = RandomUtil.randomFloat(128, 255);
		if (titleColorB == 0) titleColorB = RandomUtil.randomFloat(128, 255);
		if (titleColorR > 255 || titleColorR < 128) {
			titleStepR *= -1;
			titleColorR += titleStepR;
		}
		if (titleColorG > 255 || titleColorG < 128) {
			titleStepG *= -1;
			titleColorG += titleStepG;
		}
		if (titleColorB > 255 || titleColorB < 128) {
			titleStepB *= -1;
			titleColorB += titleStepB;
		}
		float titleY = GameState.screenHeight / 8 * GameState.scale;
		paint.setTextSize(titleTextSize);
		paint.setARGB(255, (int) titleColorR, (int) titleColorG, (int) titleColorB);
		float titleWidth = paint.measureText(entryTitle);
		canvas.drawText(entryTitle, GameState.screenWidth / 2 - titleWidth / 2.0f, titleY, paint);
		float nameY = titleY + 64 * GameState.scale;
		paint.setTextSize(nameTextSize);
		paint.measureText(enteredName);
		canvas.drawText(enteredName + "_", 80 * GameState.scale, nameY, paint);
		float rowY = GameState.screenHeight / 2;
		int keySpacing = (int) Math.max((float) GameState.screenWidth / 28.0 * GameState.scale, 38.0f * (GameState.density * GameState.scale));
		int rowStart = GameState.screenWidth / 2 - keySpacing * 6;
		textRowX = rowStart;
		//First keyboard row
		for (int i = 0; i < 10; i++) {
			paint.setTextSize(keyTextSize);
			if (keyScales[i] > 1.0f) {
				keyScales[i] -= 0.02f;
			}
			keyX[i] = textRowX;
			keyY[i] = (int) rowY;
			paint.setARGB(255, (int) titleColorG, (int) titleColorB, (int) titleColorB);
			float keyWidth = paint.measureText(keyChars, i, 1);
			drawKey(textRowX, (int) rowY - 8, canvas, paint, keyScales[i]);
			canvas.drawText(keyChars, i, 1, textRowX - keyWidth / 2.0f, rowY, paint);
			textRowX += keySpacing;
			titleColorR += titleStepR;
			titleColorG += titleStepG;
			titleColorB += titleStepB;
			if (titleColorR > 255 || titleColorR < 128) {
				titleStepR *= -1;
				titleColorR += titleStepR;
			}
			if (titleColorG > 255 || titleColorG < 128) {
				titleStepG *= -1;
				titleColorG += titleStepG;
			}
			if (titleColorB > 255 || titleColorB < 128) {
				titleStepB *= -1;
				titleColorB += titleStepB;
			}
		}
		//Second keyboard row
		textRowX = (int) (rowStart + 12.0f * GameState.density * GameState.scale);
		float rowY2 = rowY + 50.0f * (GameState.density * GameState.scale);
		for (int i = 10; i < 19; i++) {
			paint.setTextSize(keyTextSize);
			if (keyScales[i] > 1.0f) {
				keyScales[i] -= 0.02f;
			}
			keyX[i] = textRowX;
			keyY[i] = (int) rowY2;
			paint.setARGB(255, (int) titleColorG, (int) titleColorB, (int) titleColorB);
			float keyWidth = paint.measureText(keyChars, i, 1);
			drawKey(textRowX, (int) rowY2 - 8, canvas, paint, keyScales[i]);
			canvas.drawText(keyChars, i, 1, textRowX - keyWidth / 2.0f, rowY2, paint);
			textRowX += keySpacing;
			titleColorR += titleStepR;
			titleColorG += titleStepG;
			titleColorB += titleStepB;
			if (titleColorR > 255 || titleColorR < 128) {
				titleStepR *= -1;
				titleColorR += titleStepR;
			}
			if (titleColorG > 255 || titleColorG < 128) {
				titleStepG *= -1;
				titleColorG += titleStepG;
			}
			if (titleColorB > 255 || titleColorB < 128) {
				titleStepB *= -1;
				titleColorB += titleStepB;
			}
		}
		//Third keyboard row
		textRowX = (int) (rowStart + 24.0f * GameState.density * GameState.scale);
		float rowY3 = rowY2 + 50.0f * (GameState.density * GameState.scale);
		for (int i = 19; i < 26; i++) {
			paint.setTextSize(keyTextSize);
			if (keyScales[i] > 1.0f) {
				keyScales[i] = (float) (keyScales[i] - 0.02);
			}
			keyX[i] = textRowX;
			keyY[i] = (int) rowY3;
			paint.setARGB(255, (int) titleColorG, (int) titleColorB, (int) titleColorB);
			float keyWidth = paint.measureText(keyChars, i, 1);
			drawKey(textRowX, (int) rowY3 - 8, canvas, paint, keyScales[i]);
			canvas.drawText(keyChars, i, 1, textRowX - keyWidth / 2.0f, rowY3, paint);
			textRowX += keySpacing;
			titleColorR += titleStepR;
			titleColorG += titleStepG;
			titleColorB += titleStepB;
			if (titleColorR > 255 || titleColorR < 128) {
				titleStepR *= -1;
				titleColorR += titleStepR;
			}
			if (titleColorG > 255 || titleColorG < 128) {
				titleStepG *= -1;
				titleColorG += titleStepG;
			}
			if (titleColorB > 255 || titleColorB < 128) {
				titleStepB *= -1;
				titleColorB += titleStepB;
			}
		}
		//Space, rubout and ok keys
		float specialY = rowY3 - 4.0f * GameState.density * GameState.scale;
		paint.setTextSize(12.0f);
		paint.setARGB(255, (int) titleColorR, (int) titleColorG, (int) titleColorB);
		paint.setTextSize(smallKeyTextSize);
		if (keyScales[26] > 1.0f) {
			keyScales[26] = (float) (keyScales[26] - 0.02);
		}
		float spaceWidth = paint.measureText("spc");
		keyX[26] = textRowX;
		keyY[26] = (int) specialY;
		drawKey(textRowX, (int) specialY - 4, canvas, paint, keyScales[26]);
		canvas.drawText("spc", textRowX - spaceWidth / 2.0f, specialY, paint);
		textRowX += keySpacing;
		paint.setTextSize(smallKeyTextSize);
		if (keyScales[27] > 1.0f) {
			keyScales[27] = (float) (keyScales[27] - 0.02);
		}
		float rubWidth = paint.measureText("rub");
		keyX[27] = textRowX;
		keyY[27] = (int) specialY;
		drawKey(textRowX, (int) specialY - 4, canvas, paint, keyScales[27]);
		canvas.drawText("rub", textRowX - rubWidth / 2.0f, specialY, paint);
		textRowX += keySpacing;
		paint.setTextSize(smallKeyTextSize);
		if (keyScales[28] > 1.0f) {
			keyScales[28] = (float) (keyScales[28] - 0.02);
		}
		float okWidth = paint.measureText("ok");
		keyX[28] = textRowX;
		keyY[28] = (int) specialY;
		drawKey(textRowX, (int) specialY - 4, canvas, paint, keyScales[28]);
		canvas.drawText("ok", textRowX - okWidth / 2.0f, specialY, paint);
	}

	/**
	 * Drops references to the game's bitmaps, releases sounds and requests a collection. It is
	 * called just before the activity finishes.
	 */
	final void releaseBitmaps() {
		backgroundNoShip = null;
		hudBitmap = null;
		fireButton = null;
		crossBitmap = null;
		asteroid64Frames = null;
		asteroid32Frames = null;
		goldAsteroidFrames = null;
		fireButton = null;
		crossBitmap = null;
		shipFrames = null;
		loadProgress += 10;
		explosionFrames = null;
		alien1Frames = null;
		alien1Parts = null;
		alien2Frames = null;
		alien2Parts = null;
		alien3Frames = null;
		alien3Parts = null;
		alien4Frames = null;
		alien4Parts = null;
		alien5Frames = null;
		alien5Parts = null;
		alien6Frames = null;
		alien6Parts = null;
		crystalOnFrames = null;
		crystalOffFrames = null;
		shipsLeftFrames = null;
		flagsFrames = null;
		turretFrames = null;
		gunnerFrames = null;
		titleBitmap = null;
		touchscreenBitmap = null;
		scannerBitmap = null;
		scannerReadout = null;
		menuStrip = null;
		healthBitmap = null;
		baseFrames = null;
		powerupCannonsBitmap = null;
		powerupEcmBitmap = null;
		powerupEnginesBitmap = null;
		powerupHealthBitmap = null;
		powerupPodsBitmap = null;
		powerupShieldsBitmap = null;
		powerupTurretsBitmap = null;
		powerupBorderBitmap = null;
		powerupBoxes = null;
		priceFrames = null;
		nextWaveBitmap = null;
		cashBitmap = null;
		cashTotalBitmap = null;
		smallDigits = null;
		scoreDigits = null;
		dollarBitmap = null;
		surfaceBitmap = null;
		arrowBitmaps = null;
		starBitmap = null;
		starEmptyBitmap = null;
		lockBitmap = null;
		chooserBitmaps[0] = null;
		chooserBitmaps[1] = null;
		chooserBitmaps[2] = null;
		chooserBitmaps[3] = null;
		chooserBitmaps[4] = null;
		lockBitmap = null;
		planetTitleBitmaps[0] = null;
		planetTitleBitmaps[1] = null;
		planetTitleBitmaps[2] = null;
		planetTitleBitmaps[3] = null;
		planetTitleBitmaps[4] = null;
		facebookBitmap = null;
		advertBitmap = null;
		SoundManager.release();
		System.gc();
	}

	/**
	 * Lays out seven shop items 72 dp apart from x = 8 at a third of the screen height; at density
	 * 1.5, item 3 sits at x = 332. The price for each level comes from the tables below, and the
	 * top level passes price 0 so it cannot be bought again. Health costs 1000 only when below
	 * 100. The next-wave button is slot 7, drawn in the bottom-right corner. Each call fades every
	 * slot flash by 8.
	 */
	final void drawPowerupShop(Canvas canvas) {
		paint.setAlpha(255);
		for (int i = 0; i < 7; i++) {
			int x = (int) (8.0f + i * 72 * GameState.density);
			int y = GameState.screenHeight / 3;
			// slotY is set before drawPowerupSlot runs because that method places the price label
			// from slotY.
			slotX[i] = (int) (x + 32.0f * GameState.zoom);
			slotY[i] = y + 32;
			switch (i) {
				case 0: {
					switch (GameState.cannonsLevel) {
						case 0: {drawPowerupSlot(0, powerupCannonsBitmap, 2000, x, y, 3, 0, canvas, paint); break;}
						case 1: {drawPowerupSlot(0, powerupCannonsBitmap, 4000, x, y, 3, 1, canvas, paint); break;}
						case 2: {drawPowerupSlot(0, powerupCannonsBitmap, 6000, x, y, 3, 2, canvas, paint); break;}
						case 3: {drawPowerupSlot(0, powerupCannonsBitmap, 0, x, y, 3, 3, canvas, paint); break;}
					}
					break;
				}
				case 1: {
					switch (GameState.enginesLevel) {
						case 0: {drawPowerupSlot(1, powerupEnginesBitmap, 2000, x, y, 3, 0, canvas, paint); break;}
						case 1: {drawPowerupSlot(1, powerupEnginesBitmap, 4000, x, y, 3, 1, canvas, paint); break;}
						case 2: {drawPowerupSlot(1, powerupEnginesBitmap, 4000, x, y, 3, 2, canvas, paint); break;}
						case 3: {drawPowerupSlot(1, powerupEnginesBitmap, 0, x, y, 3, 3, canvas, paint); break;}
					}
					break;
				}
				case 2: {
					switch (GameState.shieldsLevel) {
						case 0: {drawPowerupSlot(2, powerupShieldsBitmap, 2000, x, y, 3, 0, canvas, paint); break;}
						case 1: {drawPowerupSlot(2, powerupShieldsBitmap, 4000, x, y, 3, 1, canvas, paint); break;}
						case 2: {drawPowerupSlot(2, powerupShieldsBitmap, 4000, x, y, 3, 2, canvas, paint); break;}
						case 3: {drawPowerupSlot(2, powerupShieldsBitmap, 0, x, y, 3, 3, canvas, paint); break;}
					}
					break;
				}
				case 3: {
					if (GameState.health < 100.0f) {
						drawPowerupSlot(3, powerupHealthBitmap, 1000, x, y, 0, 0, canvas, paint);
						break;
					}
					drawPowerupSlot(3, powerupHealthBitmap, 0, x, y, 0, 0, canvas, paint);
					break;
				}
				case 4: {
					switch (GameState.podsLevel) {
						case 0: {drawPowerupSlot(4, powerupPodsBitmap, 5000, x, y, 2, 0, canvas, paint); break;}
						case 1: {drawPowerupSlot(4, powerupPodsBitmap, 5000, x, y, 2, 1, canvas, paint); break;}
						case 2: {drawPowerupSlot(4, powerupPodsBitmap, 0, x, y, 2, 2, canvas, paint); break;}
					}
					break;
				}
				case 5: {
					switch (GameState.turretsLevel) {
						case 0: {drawPowerupSlot(5, powerupTurretsBitmap, 5000, x, y, 1, 0, canvas, paint); break;}
						case 1: {drawPowerupSlot(5, powerupTurretsBitmap, 0, x, y, 1, 1, canvas, paint); break;}
					}
					break;
				}
				case 6: {
					switch (GameState.ecmLevel) {
						case 0: {drawPowerupSlot(6, powerupEcmBitmap, 4000, x, y, 3, 0, canvas, paint); break;}
						case 1: {drawPowerupSlot(6, powerupEcmBitmap, 4000, x, y, 3, 1, canvas, paint); break;}
						case 2: {drawPowerupSlot(6, powerupEcmBitmap, 4000, x, y, 3, 2, canvas, paint); break;}
						case 3: {drawPowerupSlot(6, powerupEcmBitmap, 0, x, y, 3, 3, canvas, paint); break;}
					}
					break;
				}
			}
		}
		paint.setAlpha(255);
		canvas.drawBitmap(nextWaveBitmap, GameState.screenWidth - 64, GameState.screenHeight - 64, paint);
		slotX[7] = GameState.screenWidth - 32;
		slotY[7] = GameState.screenHeight - 32;
		for (int i = 0; i < 8; i++) {
			slotFlash[i] = Math.max(slotFlash[i] - 8.0f, 0.0f);
		}
	}

	/**
	 * Drawn at quarter strength while in the shop. The health bar is health * 0.4 pixels long (40
	 * at full health): green at 75 and above, yellow from 30, red below 30. Crystal frames are
	 * indexed by quota and collected count. The ECM bar is blue until the charge reaches 30; after
	 * that its brightness follows the parity of the charge's integer part, which flips every 20
	 * frames at rate 0.05. Wave flags show one large flag per five waves, then one small flag per
	 * wave: wave 12 gives two of each.
	 */
	public final void drawStatusBar(Canvas canvas) {
		float fade;
		if (gameState == 8) fade = 0.25f;
		else fade = 1.0f;
		paint.setARGB((int) (96.0 * fade), 96, 96, 255);
		paint.setStrokeWidth(0);
		canvas.drawLine(0, 1 * GameState.density, 128 * GameState.density, 1 * GameState.density, paint);
		canvas.drawLine(0, 64 * GameState.density, 128 * GameState.density, 64 * GameState.density, paint);
		canvas.drawLine(0, 1 * GameState.density, 0, 68 * GameState.density, paint);
		canvas.drawLine(64 * GameState.density, 1 * GameState.density, 64 * GameState.density, 64 * GameState.density, paint);
		canvas.drawLine(128 * GameState.density, 1 * GameState.density, 128 * GameState.density, 64 * GameState.density, paint);
		paint.setARGB(255, 255, 255, 0);
		NumberRenderer.draw(canvas, paint, (int) GameState.score, scoreDigits, (int) (GameState.screenWidth / 2 - 36 * GameState.density), (int) (6 * GameState.density), (int) (10 * GameState.density), false, null);
		canvas.drawBitmap(crystalOffFrames[Crystal.quota], 15 * GameState.density, 40 * GameState.density, paint);
		canvas.drawBitmap(crystalOnFrames[Crystal.collected], 15 * GameState.density, 40 * GameState.density, paint);
		paint.setAlpha((int) (255 * fade));
		canvas.drawBitmap(healthBitmap, 2 * GameState.density, 10 * GameState.density, paint);
		//Health bar
		if (GameState.health > 0) {
			paint.setARGB((int) (128.0 * fade), 0, 255, 0);
			if (GameState.health < 75) {
				paint.setARGB((int) (128.0 * fade), 255, 255, 0);
			}
			if (GameState.health < 30) {
				paint.setARGB((int) (128.0 * fade), 255, 0, 0);
			}
			paint.setStrokeWidth(5);
			canvas.drawLine(GameState.density * 15, GameState.density * 19, (float) (GameState.health * 0.4) + 15 * GameState.density, GameState.density * 19, paint);
			paint.setStrokeWidth(1);
			paint.setAlpha((int) (130.0 * fade));
			canvas.drawLine(GameState.density * 15, GameState.density * 18, (float) (GameState.health * 0.4) + 15 * GameState.density, GameState.density * 18, paint);
		}
		if (!GameState.arcadeMode) {
			paint.setAlpha((int) (255 * fade));
			canvas.drawBitmap(cashBitmap, 2 * GameState.density, 24 * GameState.density, paint);
			NumberRenderer.draw(canvas, paint, (int) GameState.cash, smallDigits, (int) (14 * GameState.density), (int) (29 * GameState.density), (int) (6 * GameState.density), true, dollarBitmap);
		}
		paint.setAlpha((int) (255 * fade));
		//ECM charge bar, flashing red when charged
		if (smartBombEnabled) {
			if (smartBombCharge < 30) {
				paint.setStrokeWidth(5);
				paint.setARGB((int) (128 * fade), 0, 0, 255);
				canvas.drawLine(GameState.density * 15, GameState.density * 25, Math.min(40 * GameState.density, smartBombCharge) + 15 * GameState.density, GameState.density * 25, paint);
				paint.setStrokeWidth(1);
				paint.setARGB((int) (130 * fade), 0, 0, 255);
				canvas.drawLine(GameState.density * 15, GameState.density * 24, Math.min(38 * GameState.density, smartBombCharge) + 15 * GameState.density, GameState.density * 24, paint);
			}
			else if ((int) smartBombCharge % 2 == 0) {
				paint.setStrokeWidth(5);
				paint.setARGB((int) (128 * fade), 255, 0, 0);
				canvas.drawLine(GameState.density * 15, GameState.density * 25, Math.min(40 * GameState.density, smartBombCharge) + 15 * GameState.density, GameState.density * 25, paint);
				paint.setStrokeWidth(1);
				paint.setARGB((int) (130 * fade), 255, 0, 0);
				canvas.drawLine(GameState.density * 15, GameState.density * 24, Math.min(40 * GameState.density, smartBombCharge) + 15 * GameState.density, GameState.density * 24, paint);
			}
			else {
				paint.setStrokeWidth(5);
				paint.setARGB((int) (96 * fade), 255, 0, 0);
				canvas.drawLine(GameState.density * 15, GameState.density * 25, Math.min(40 * GameState.density, smartBombCharge) + 15 * GameState.density, GameState.density * 25, paint);
				paint.setStrokeWidth(1);
				paint.setARGB((int) (98 * fade), 255, 0, 0);
				canvas.drawLine(GameState.density * 15, GameState.density * 24, Math.min(40 * GameState.density, smartBombCharge) + 15 * GameState.density, GameState.density * 24, paint);
			}
		}
		paint.setAlpha((int) (255.0 * fade));
		//Wave flags: one per five waves, then one per wave
		int flagX = (int) (2 * GameState.density);
		for (int i = 0; i < GameState.wave / 5; i++) {
			canvas.drawBitmap(flagsFrames[0], flagX, 50 * GameState.density, paint);
			flagX += 10;
		}
		for (int i = 0; i < GameState.wave % 5; i++) {
			canvas.drawBitmap(flagsFrames[1], flagX, 50 * GameState.density, paint);
			flagX = (int) (flagX + 10 * GameState.density);
		}
	}

	/**
	 * State 0 makes updateFrame stop the music.
	 */
	public final void setInitState() {
		setGameState(0);
	}

	/**
	 * Synchronized on this view so that setGameState's immediate update and the thread's updates
	 * do not overlap. Thrust is cleared at the start of every frame, so the ship accelerates only
	 * while a finger stays on the joystick. Each touch slot is handled for the current gameState.
	 * After that the frame refreshes GameState.now, moves the ship in the shop, drives the menus,
	 * and in play updates pools, collisions, ECM charge, regeneration, extra lives, achievements
	 * and the wave script.
	 */
	public final synchronized void updateFrame() {
		lastTouchIndex = -1;
		frameCount += 1;
		if (playerShip != null) {
			playerShip.setThrusting(false);
			playerShip.thrust = 0;
		}
		touching = false;
		for (int t = 0; t < 20; t++) {
			if (touchX[t] >= 0) {
				touching = true;
				fireCounter++;
				float x = touchX[t];
				float y = touchY[t];
				switch (gameState) {
					case 1: {
						//Title screen
						if (!inputConsumed && touchDown) {
							boolean handled = false;
							// Title screen: the left 128-pixel strip scrolls back, the right strip
							// scrolls forward, and the bottom-left 64-pixel corner opens an
							// external page. A tap anywhere else starts a new game.
							if (x > 0 && y > 0 && x < 128 && y < GameState.screenHeight - 64) {
								SoundManager.play(R.raw.press1, 250);
								scrollPrev = true;
								inputConsumed = true;
								handled = true;
							}
							if (x > GameState.screenWidth - 128 && y < GameState.screenHeight - 64) {
								SoundManager.play(R.raw.press1, 250);
								scrollNext = true;
								inputConsumed = true;
								handled = true;
							}
							if (x < 64 && y > GameState.screenHeight - 64) {
								SoundManager.play(R.raw.press1, 250);
								Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://social.example/pages/game-page"));
								try {
									activity.startActivity(intent);
								} catch (ActivityNotFoundException e) {}
								inputConsumed = true;
								handled = true;
							}
							if (!handled) {
								inputConsumed = true;
								startNewGame();
							}
						}
						if (touchUp) inputConsumed = false;
						break;
					}
					case 2: {
						//Playing
						if (playerShip != null) {
							thrusting = false;
							shotQueued = false;
							if (playerShip.state == 8 || playerShip.state == 7) {
								//Joystick area on the lower left half
								if (x > 0 && x < GameState.screenWidth / 2 && y > GameState.screenHeight / 2) {
									playerShip.setThrusting(true);
									thrusting = true;
									double dx = x - joystickX;
									double dy = y - joystickY;
									double clampedX = Math.max(-64.0, dx);
									double clampedY = Math.max(-64.0, dy);
									double forceX = GameState.enginePower * clampedX;
									double forceY = clampedY * GameState.enginePower;
									double angle = Math.atan2(forceY, forceX) * (180 / Math.PI) + 90.0;
									if (angle < 0) angle += 360;
									playerShip.thrust = (float) Math.sqrt(forceY * forceY + forceX * forceX) * 0.75f;
									playerShip.thrust = Math.min(192.0f, playerShip.thrust);
									float turn = (float) angle - playerShip.angle;
									if (turn > 180) turn -= 360;
									if (turn < -180) turn += 360;
									playerShip.rotationSpeed = turn / 4.0f;
									playerShip.angle = (playerShip.angle + playerShip.rotationSpeed + 360.0f) % 360.0f;
									double heading = playerShip.angle;
									if (Turret.levelOf(TURRET_GUNNER) == 0) playerShip.gunAngle = playerShip.angle;
									playerShip.velocityX += (float) (Math.sin(Math.toRadians(heading)) * (playerShip.thrust * 0.0015) * (GameState.speedFactor + GameState.speedBonus));
									playerShip.velocityY += (float) -(Math.cos(Math.toRadians(heading)) * (playerShip.thrust * 0.0015) * (GameState.speedFactor + GameState.speedBonus));
								}
								//Fire button
								if (Math.abs(x - fireButtonX) < 128 && Math.abs(y - fireButtonY) < 128 && !shotQueued) {
									fireCounter++;
									int green;
									int red;
									if (Turret.levelOf(TURRET_GUNNER) == 1) {
										green = 120;
										red = 220;
									}
									else {
										green = 255;
										red = 255;
									}
									double dx = x - fireButtonX;
									double aim = (Math.atan2(y - fireButtonY, dx) * (180 / Math.PI) + 90.0 + 360.0) % 360.0;
									if (Turret.levelOf(TURRET_GUNNER) == 0) playerShip.gunAngle = playerShip.angle;
									else if (GameState.ixrilia == 0) playerShip.gunAngle = (float) aim;
									else {
										float target = findNearestTarget();
										if (target >= 0) playerShip.gunAngle = target;
									}
									if (frameCount % GameState.fireInterval == 0 || fireCounter > 20) {
										fireCounter = 0;
										ticksSinceFire = 0;
										shotQueued = true;
										float speed = GameState.bulletSpeed + randomRange(-2, 2);
										float direction = playerShip.gunAngle + randomRange(-GameState.bulletSpread, GameState.bulletSpread);
										Bullet.spawn(playerShip.x, playerShip.y, red, green, 255, (float) (Math.sin(Math.toRadians(direction)) * speed) + playerShip.velocityX, (float) -(Math.cos(Math.toRadians(direction)) * speed) + playerShip.velocityY, 2, OWNER_PLAYER);
										if (GameState.ixrilia == 1 && Turret.levelOf(TURRET_GUNNER) != 0) {
											float forward = playerShip.angle + randomRange(-GameState.bulletSpread, GameState.bulletSpread);
											Bullet.spawn(playerShip.x, playerShip.y, 255, 255, 255, (float) (Math.sin(Math.toRadians(forward)) * speed) + playerShip.velocityX, (float) -(Math.cos(Math.toRadians(forward)) * speed) + playerShip.velocityY, 2, OWNER_PLAYER);
										}
									}
									// Each attached side pod also fires with a 15% chance per
									// frame, even on frames when the ship itself does not shoot.
									if (Turret.pool[0] != null && Math.random() < 0.15) {
										ticksSinceFire = 0;
										if (Turret.pool[0].state == TURRET_SHIELD) {
											float direction = playerShip.gunAngle + randomRange(-GameState.bulletSpread, GameState.bulletSpread);
											float speed = GameState.bulletSpeed + randomRange(-2, 2);
											Bullet.spawn(Turret.pool[0].x, Turret.pool[0].y, red, green, 255, (float) (Math.sin(Math.toRadians(direction)) * speed) + playerShip.velocityX, (float) -(speed * Math.cos(Math.toRadians(direction))) + playerShip.velocityY, 0, OWNER_PLAYER);
										}
									}
									if (Turret.pool[1] != null && Math.random() < 0.15) {
										ticksSinceFire = 0;
										if (Turret.pool[1].state == TURRET_SHIELD) {
											float direction = playerShip.gunAngle + randomRange(-GameState.bulletSpread, GameState.bulletSpread);
											float speed = GameState.bulletSpeed + randomRange(-2, 2);
											Bullet.spawn(Turret.pool[1].x, Turret.pool[1].y, red, green, 255, (float) (Math.sin(Math.toRadians(direction)) * speed) + playerShip.velocityX, (float) -(speed * Math.cos(Math.toRadians(direction))) + playerShip.velocityY, 0, OWNER_PLAYER);
										}
									}
								}
								// Reset per touch point, shotQueued only blocks the ECM test when
								// this same finger fired on this frame.
								if (Math.abs(x - ecmButtonX) < 32 && Math.abs(y - ecmButtonY) < 32 && !shotQueued) {
									useSmartBomb();
								}
							}
							// A finger that fired applies a slight 0.5% drag per frame.
							if (shotQueued) {
								playerShip.velocityX *= 0.995f;
								playerShip.velocityY *= 0.995f;
								break;
							}
							hold = 0;
						}
						break;
					}
					case 4: {
						//High score name entry
						int key = -1;
						for (int k = 0; k < 29; k++) {
							if (Math.abs(x - keyX[k]) < 16 && Math.abs(y - keyY[k]) < 16 && !inputConsumed) {
								key = k;
							}
						}
						if (key >= 0 && key <= 26) {
							keyScales[key] = 2.0f;
							SoundManager.play(R.raw.click, 250);
							enteredName = enteredName + keyChars[key];
							enteredName = enteredName.substring(0, Math.min(20, enteredName.length()));
							inputConsumed = true;
						}
						if (key == 27) {
							keyScales[key] = 2.0f;
							SoundManager.play(R.raw.click, 250);
							enteredName = enteredName.substring(0, Math.max(0, enteredName.length() - 1));
							inputConsumed = true;
						}
						if (key == 28) {
							keyScales[key] = 2.0f;
							ScoreDatabase db = new ScoreDatabase(getContext());
							db.open();
							String id = UUID.randomUUID().toString();
							Date time = new GregorianCalendar().getTime();
							String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time);
							db.addScore(id, enteredName, GameState.score, GameState.wave, date, "L", "local_highscores");
							db.close();
							new InitTask(this).execute(this);
							entryTitle = "";
							gameState = 1;
							pendingScreen = 44;
							inputConsumed = true;
						}
						if (touchUp) inputConsumed = false;
						break;
					}
					case 5:
					case 6: {
						pendingMenuItem = "";
						// Only records the item under the finger; handleMenuSelection acts on it
						// when the finger lifts.
						if (menu != null && menu.ready) {
							pendingMenuItem = menu.itemAt((int) x, (int) y);
						}
						if (pendingMenuItem != "" && !inputConsumed) {
							SoundManager.play(R.raw.press1, 250);
						}
						if (touchUp) inputConsumed = false;
						break;
					}
					case 8: {
						//Powerup shop
						if (!inputConsumed) {
							for (int slot = 0; slot < 8; slot++) {
								inputConsumed = true;
								if (Math.abs(x - slotX[slot]) < 32 && Math.abs(y - slotY[slot]) < 32) {
									slotFlash[slot] = 255;
									if (GameState.cash >= slotPrice[slot] && slotPrice[slot] != 0 || slot == 7) {
										switch (slot) {
											case 0: {
												GameState.cash -= slotPrice[slot];
												GameState.cannonsLevel++;
												SoundManager.play(R.raw.powerup, 1500);
												break;
											}
											case 1: {
												GameState.cash -= slotPrice[slot];
												GameState.enginesLevel++;
												SoundManager.play(R.raw.powerup, 1500);
												break;
											}
											case 2: {
												GameState.cash -= slotPrice[slot];
												GameState.shieldsLevel++;
												SoundManager.play(R.raw.powerup, 1500);
												break;
											}
											case 3: {
												GameState.cash -= slotPrice[slot];
												GameState.health = Math.min(GameState.health + 25.0f, 100.0f);
												SoundManager.play(R.raw.powerup, 1500);
												break;
											}
											case 4: {
												GameState.cash -= slotPrice[slot];
												// The first pod bought becomes EW and the second NS;
												// both are created at the ship in state 1.
												if (Turret.countOf(TURRET_EW) == 0) {
													new Turret(playerShip.x, playerShip.y, turretFrames, 16, 16, TURRET_EW, this);
													Turret.pool[0].state = 1;
												}
												else if (Turret.countOf(TURRET_NS) == 0) {
													new Turret(playerShip.x, playerShip.y, turretFrames, 16, 16, TURRET_NS, this);
													Turret.pool[1].state = 1;
												}
												SoundManager.play(R.raw.powerup, 1500);
												GameState.podsLevel = Turret.levelOf(TURRET_EW) + Turret.levelOf(TURRET_NS);
												break;
											}
											case 5: {
												GameState.cash -= slotPrice[slot];
												if (Turret.countOf(TURRET_GUNNER) == 0) {
													new Turret(playerShip.x, playerShip.y, gunnerFrames, 32, 32, TURRET_GUNNER, this);
													Turret.pool[2].state = 1;
												}
												SoundManager.play(R.raw.powerup, 1500);
												GameState.turretsLevel = Turret.levelOf(TURRET_GUNNER);
												break;
											}
											case 6: {
												GameState.cash -= slotPrice[slot];
												GameState.ecmLevel++;
												applyPowerupLevels();
												SoundManager.play(R.raw.powerup, 1500);
												break;
											}
											case 7: {
												//Next wave
												SoundManager.play(R.raw.glass, 250);
												gameState = 2;
												waveState = 0;
												break;
											}
										}
									}
								}
							}
						}
						if (touchUp) inputConsumed = false;
						break;
					}
					case 9: {
						//Starting wave selection
						if (!inputConsumed) {
							// Each starting planet sets the wave and speedBonus, and later planets
							// add starting cash: planet 3 starts at wave 15 with 18000. Play then
							// begins at waveState 0.
							for (int choice = 0; choice < 5; choice++) {
								inputConsumed = true;
								if (Math.abs(x - planetChoiceX[choice]) < 32 && Math.abs(y - planetChoiceY[choice]) < 32) {
									switch (choice) {
										case 0:
											GameState.wave = 1;
											GameState.speedBonus = 0;
											break;
										case 1:
											GameState.wave = 5;
											GameState.speedBonus = 0.25f;
											GameState.cash = 8000;
											break;
										case 2:
											GameState.wave = 10;
											GameState.speedBonus = 0.5f;
											GameState.cash = 14000;
											break;
										case 3:
											GameState.wave = 15;
											GameState.speedBonus = 0.75f;
											GameState.cash = 18000;
											break;
										case 4:
											GameState.wave = 20;
											GameState.speedBonus = 1.0f;
											GameState.cash = 20000;
											break;
									}
									gameState = 2;
									waveState = 0;
									SoundManager.stopMusic();
									SoundManager.play(R.raw.glass, 250);
									break;
								}
							}
						}
						if (touchUp) inputConsumed = false;
						break;
					}
					case 10: {
						//Game mode selection
						if (!inputConsumed) {
							for (int choice = 0; choice <= 1; choice++) {
								inputConsumed = true;
								// Buttons are 200 by 32 units scaled by GameState.scale. The first
								// chooses arcade, the second battle, and both continue to state
								// 11.
								if (Math.abs(x - modeX[choice]) < 100 * GameState.scale && Math.abs(y - modeY[choice]) < 16 * GameState.scale) {
									switch (choice) {
										case 0:
											GameState.arcadeMode = true;
											break;
										case 1:
											GameState.arcadeMode = false;
											break;
									}
									gameState = 11;
									SoundManager.play(R.raw.glass, 250);
									break;
								}
							}
						}
						if (touchUp) inputConsumed = false;
						break;
					}
					case 27: {
						if (!inputConsumed && touchDown) {
							gameState = 1;
							pendingScreen = 44;
							inputConsumed = true;
						}
						break;
					}
					case 12345: {
						pendingMenuItem = "";
						if (menu != null) {
							pendingMenuItem = menu.itemAt((int) x, (int) y);
						}
						if (pendingMenuItem.equals(getResources().getString(R.string.menu_resume)) && !inputConsumed) {
							gameState = 2;
							inputConsumed = true;
							menu = null;
						}
						if (pendingMenuItem.equals(getResources().getString(R.string.menu_exit)) && !inputConsumed) {
							new ScoreUploadTask(this).execute(this);
							inputConsumed = true;
							gameState = 1;
							pendingScreen = 44;
							menu = null;
						}
						if (touchUp) inputConsumed = false;
						break;
					}
				}
			}
		}
		GameState.now = System.currentTimeMillis();
		frameTally += 1.0;
		if (gameState == 8) {
			//Ship drifts to the centre while shopping
			playerShip.velocityX = (GameState.worldWidth / 2 - playerShip.x) / 1000.0f;
			playerShip.velocityY = (GameState.worldHeight / 2 - playerShip.y) / 1000.0f;
			playerShip.angle += 1.0f;
			playerShip.gunAngle = playerShip.angle;
			updateCamera();
		}
		if (gameState == 1 || gameState == 5 || gameState == 6) {
			if (gameState == 1) {
				SoundManager.startMusic();
			}
			if (gameState == 5) {
				if (menu == null) {
					// Only soundLevel 0 and 1 change the label here; loadBitmaps and the sound
					// toggle set the label for 10.
					switch (GameState.soundLevel) {
						case 0:
							GameState.soundLabel = getResources().getString(R.string.menu_sound_off);
							break;
						case 1:
							GameState.soundLabel = getResources().getString(R.string.menu_sound_on);
							break;
					}
					if (GameState.speedFactor == 0.5) {
						GameState.modeLabel = getResources().getString(R.string.menu_mode_easy);
					}
					if (GameState.speedFactor == 0.75) {
						GameState.modeLabel = getResources().getString(R.string.menu_mode_normal);
					}
					if (GameState.speedFactor == 1.0f) {
						GameState.modeLabel = getResources().getString(R.string.menu_mode_expert);
					}
					buildMenu("top", true);
				}
				else {
					handleMenuSelection();
				}
			}
			if (gameState == 6) {
				if (menu == null) {
					if (GameState.soundLevel == 0) {
						GameState.soundLabel = getResources().getString(R.string.menu_sound_off);
					}
					else {
						GameState.soundLabel = getResources().getString(R.string.menu_sound_on);
					}
					buildMenu("top", true);
				}
				else {
					handleMenuSelection();
				}
			}
			long now = GameState.now;
			if (now - lastFrameMillis > frameInterval) {
				lastFrameMillis = now;
			}
		}
		// Pools update only in playing, shop and planet-destruction states. Planets, asteroids and
		// crystals freeze during base attacks, and state 28 keeps the camera still.
		if (gameState == 2 || gameState == 8 || gameState == 28) {
			lastFrameMillis = GameState.now;
			if (gameState != 0 && gameState != 4) {
				if (gameState != 28) {
					updateCamera();
				}
				Particle.updateAll();
				Bullet.updateAll();
				AnimatedSprite.updateAll();
				Turret.updateAll();
				EnemyList.updateAll();
				if (!GameState.baseAttack) {
					PlanetSprite.updateAll();
					Asteroid.updateAll();
					Crystal.updateAll();
				}
				ParticleBurst.updateAll();
				BaseShip.updateAll();
				FloatingText.updateAll();
			}
			updateCollisions();
			ticksSinceFire++;
			smartBombCharge += GameState.ecmChargeRate;
			if (smartBombEnabled && smartBombCharge > 30) {
				smartBombCharged = true;
			}
			if (gameState == 2) {
				// Health regenerates 0.01 per playing frame, a full point every 100 frames, capped
				// at 100.
				GameState.health = (float) Math.min(GameState.health + 0.01, 100.0);
			}
			// Extra-life thresholds: 10000, then 20000, then every further 20000. Each crossing
			// adds 20 health, which can push health above 100.
			if (GameState.score > nextExtraLifeScore && GameState.arcadeMode) {
				SoundManager.play(R.raw.extralife, 250);
				GameState.health += 20;
				if (nextExtraLifeScore == 10000) {
					nextExtraLifeScore = 20000;
				}
				else {
					nextExtraLifeScore += 20000;
				}
			}
			int unlocked = Achievements.pickAchievement();
			if (unlocked > 0) {
				SoundManager.play(R.raw.achievement, 250);
				new FloatingText(Achievements.achievementKeys[unlocked], GameState.screenWidth / 2, GameState.screenHeight / 2, this);
			}
			updateWaveState();
		}
		if (gameState == 0) {
			SoundManager.stopMusic();
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastFrameMillis > frameInterval) {
				lastFrameMillis = currentTime;
			}
		}
		if (gameState == 4) {
			long now = GameState.now;
			if (now - lastFrameMillis > frameInterval) {
				lastFrameMillis = now;
			}
		}
		if (gameState == 27) {
			long now = GameState.now;
			if (now - lastFrameMillis > frameInterval) {
				lastFrameMillis = now;
			}
		}
	}

	/**
	 * M and the D-pad centre act like a finger on the fire button by filling touch slot 10.
	 * onTouchEvent clears all slots on each event, so touching the screen while the key is held
	 * drops this press.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		//The M and D-pad centre keys press the fire button
		if (keyCode != KeyEvent.KEYCODE_M && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
			handled = super.onKeyDown(keyCode, event);
		}
		else {
			touchX[10] = fireButtonX;
			touchY[10] = fireButtonY;
			handled = true;
		}
		return handled;
	}

	/**
	 * Empties slot 10 again so the key-driven fire press ends with the key.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		//Releasing M or D-pad centre releases the fire button
		if (keyCode != KeyEvent.KEYCODE_M && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
			return super.onKeyUp(keyCode, event);
		}
		touchX[10] = -1.0f;
		touchY[10] = -1.0f;
		return true;
	}

	/**
	 * Both modes map action flags the same way. touchUp holds on UP and POINTER_UP, and because
	 * all slots are then cleared, lifting one of two fingers empties every slot until the next
	 * event. Autofire (mode 1) also places slot 9 on the fire button while a finger is down, in
	 * play, when no gunner turret exists. Other autoFire values leave the arrays untouched.
	 * Returning true keeps the rest of the gesture coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (GameState.autoFire) {
			case 0: {
				int action = event.getActionMasked();
				// A move also counts as touching down.
				if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP) {
					touchUp = false;
				}
				else {
					touchUp = true;
				}
				if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN) {
					touchDown = false;
				}
				else {
					touchDown = true;
				}
				boolean moving = action == MotionEvent.ACTION_MOVE;
				int pointerCount = event.getPointerCount();
				touchDown = moving | touchDown;
				for (int i = 0; i < 20; i++) {
					touchX[i] = -1.0f;
					touchY[i] = -1.0f;
				}
				for (int i = 0; i < pointerCount && i < 20; i++) {
					if (!touchUp) {
						touchX[i] = event.getX(i);
						touchY[i] = event.getY(i);
					}
				}
				break;
			}
			case 1: {
				int action = event.getActionMasked();
				if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP) {
					touchUp = false;
				}
				else {
					touchUp = true;
				}
				if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN) {
					touchDown = false;
				}
				else {
					touchDown = true;
				}
				boolean moving = action == MotionEvent.ACTION_MOVE;
				int pointerCount = event.getPointerCount();
				touchDown = moving | touchDown;
				for (int i = 0; i < 20; i++) {
					touchX[i] = -1.0f;
					touchY[i] = -1.0f;
				}
				for (int i = 0; i < pointerCount && i < 20; i++) {
					if (!touchUp) {
						touchX[i] = event.getX(i);
						touchY[i] = event.getY(i);
					}
				}
				//Autofire: any touch also presses the fire button
				if (touchDown && Turret.levelOf(TURRET_GUNNER) == 0 && gameState == 2) {
					touchX[9] = fireButtonX;
					touchY[9] = fireButtonY;
				}
				break;
			}
		}
		// Lifting a finger re-arms single-shot input for every screen.
		if (touchUp) {
			inputConsumed = false;
		}
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	/**
	 * Starts or resumes the draw thread once per surface lifetime. Exceptions from the start are
	 * swallowed.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (!surfaceReady) {
				startDrawThread(holder);
				surfaceReady = true;
			}
		} catch (Exception e) {}
	}

	/**
	 * Only clears the flag so that the next surfaceCreated starts or resumes the thread; the
	 * thread itself is not stopped here.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}
}
