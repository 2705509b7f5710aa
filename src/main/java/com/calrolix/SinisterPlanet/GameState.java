/*
 * Holds the game's shared settings, counters and labels as static fields, so every class reads and
 * writes the same values directly. The enemy classes read wave, speedFactor, speedBonus and
 * challengeWave on each tick.
 */
package com.calrolix.SinisterPlanet;

public final class GameState {
/**
 * speedFactor + speedBonus scales every per-frame movement and turn in the enemies; at 0.5 and 0 a
 * ship moves half its speed each frame.
 */
static float speedFactor = 0.5f;
/**
 * Added to speedFactor wherever enemy movement and turning are scaled, so a positive bonus speeds
 * up every enemy; it starts at 0.
 */
static float speedBonus;

public static float viewWidth;
public static float viewHeight;

/**
 * Current wave. Enemy speed and firing chance are derived from it with integer division and caps.
 */
public static int wave;
public static float scale;
public static float scaleY;
public static float scrollX;
public static float scrollY;

public static float offsetX = 0.0f;
public static int credits;
public static float targetZoom = 1.0f;

public static int screenWidth = 1280;
public static int screenHeight = 1280;
public static float zoom = 1.0f;
public static float zoomY = 1.0f;
public static float cameraZoom = 1.0f;
static int kills;
static int hits;
static int misses;
static int bonus;
static int combo;
static int highScore;
public static String version = "1.8";
public static boolean hiRes = false;
/**
 * While challengeWave is set, newly built enemies start disabled or non-attacking and no enemy fires.
 */
static boolean challengeWave = false;
static int tileSize = 8;
static int tileRows = 2;
static int tileCols = 8;
static float minSpeed = 2.0f;
static float maxDistance = 100.0f;
static float defaultScale = 1.0f;
static float scaleStep = 0.1f;
private static int kindOne = 1;
private static int kindTwo = 2;
private static int kindThree = 3;
private static int kindFour = 4;
private static int kindFive = 5;
private static int kindSix = 6;
private static int kindSeven = 7;
static long timer = 0L;
static long now = 0L;
static long score = 0L;
static boolean baseAttack = false;
static boolean planetDestroyed = false;
/**
 * Starts at 10, the same default that the settings table seeds for soundLevel.
 */
static int soundLevel = 10;
static String soundLabel = "Sound: on";
static int autoFire = 0;
static String fireButtonLabel = "Fire: top";
static boolean arcadeMode = false;
static String modeLabel = "easy";
static int showPlanet = 1;
private static int seed = 0;
static String soundSetting = "on";
static boolean downloadingScores = false;
static String autoFireLabel = "auto fire";
static int fireButtonPosition = 1;
static int planetDisplay = 0;
static String ixriliaLabel = "Ixrilia: off";
static int worldWidth = 1280;
static int worldHeight = 1280;
static float zoomDelta;
static float cameraDx;
static float cameraDy;
static float density;
static long cash;
static float health;
static int cannonsLevel;
static int enginesLevel;
static int shieldsLevel;
static int podsLevel;
static int turretsLevel;
static int ecmLevel;
static int fireInterval;
static int bulletSpeed;
static int bulletSpread;
static float enginePower;
static float damageFactor;
static float ecmChargeRate;
static int ixrilia;
static String planetDisplayLabel;

}
