package com.calrolix.SinisterPlanet;

public final class GameState {
/**
 * speedFactor + offset scales every per-frame movement and turn in the enemies; at 0.5 and 0 a
 * ship moves half its speed each frame.
 */
static float speedFactor = 0.5f;
static float offset;

public static float tiltX;
public static float tiltY;

public static int wave;
public static float scale;
public static float scaleY;
public static float cameraX;
public static float cameraY;

public static float offsetX = 0.0f;
public static int credits;
public static float alpha = 1.0f;

public static int screenWidth = 1280;
public static int screenHeight = 1280;
public static float zoom = 1.0f;
public static float zoomY = 1.0f;
public static float speedMultiplier = 1.0f;
static int kills;
static int hits;
static int misses;
static int bonus;
static int combo;
static int highScore;
public static String version = "1.8";
public static boolean debugMode = false;
/**
 * While gameOver is set, newly built enemies start disabled or non-attacking and no enemy fires.
 */
static boolean gameOver = false;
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
/**
 * Enemy speed bonus is speedLevel/5, capped at +4, and firing chance grows with speedLevel up to
 * each enemy's cap.
 */
static int speedLevel = 1;
static long frameTime = 0L;
static long lastTime = 0L;
static boolean paused = false;
static boolean debugFlag = false;
static int volume = 10;
static String soundLabel = "Sound: on";
static int fireMode = 0;
static String fireLabel = "Fire: top";
static boolean ixriliaEnabled = false;
static String difficulty = "easy";
static int level = 1;
private static int seed = 0;
static String soundSetting = "on";
static boolean isPlaying = false;
static String autoFireLabel = "auto fire";
static int fireButtonPosition = 1;
static int planetDisplay = 0;
static String ixriliaLabel = "Ixrilia: off";

}
