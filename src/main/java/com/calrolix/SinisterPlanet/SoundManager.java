/*
 * Static registry of one MediaPlayer per raw resource id. init must run first to set the context,
 * the map and the AudioManager; then loadSounds creates the players. The play methods restart a
 * player from the start and return 0 only when sound is off. A looping flag tracks the background
 * music, which uses the gemdroids player.
 */
package com.calrolix.SinisterPlanet;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.HashMap;

public final class SoundManager {

	private static Context context;
	
	/**
	 * Keys are resource ids, autoboxed to Integer, and values are MediaPlayer objects.
	 */
	private static HashMap players;

	private static SoundManager instance;
	private static AudioManager audioManager;
	/**
	 * play and playLong share this end time, so a cooldown set by one also holds back the other.
	 */
	private static long playUntil;
	
	private static boolean looping = false;
	
	private SoundManager(){
	}

	public static int playSound(int sound, float rate) {
		if(GameState.soundLevel == 0) return 0;
		long now = System.currentTimeMillis();
		
		// Example: volume 10 of a maximum 15 with rate 0.5 gives 5 / 15, about 0.33, for both
		// channels.
		float streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*rate;
		// Current volume scaled by rate, as a ratio of the maximum volume
		float streamVolumeCurrent = streamVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
		
		MediaPlayer p = (MediaPlayer) players.get(sound);
		if (p != null) {
			// A player already sounding is rewound so the sound starts again from the beginning.
			if(p.isPlaying()) p.seekTo(0);
			p.setVolume(streamVolumeCurrent, streamVolumeCurrent);
			p.start();
		}
		// 1 is returned even when no player was loaded for the id.
		return 1;
	}
	
	public static int playLong(int sound, long cooldown) {
		if(GameState.soundLevel == 0) return 0;
		long now = System.currentTimeMillis();
		
		int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // Current volume
		
		float streamVolumeCurrent = streamVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//Return the volume ratio
		
		MediaPlayer p = (MediaPlayer) players.get(sound);
		if (p != null) {
			// Within the cooldown of the last call a sound still playing is not restarted.
			if(p.isPlaying() && now < playUntil) return 1;
			if(p.isPlaying()) p.seekTo(0);
			p.start();
		}
		// The cooldown is reset even when no player exists for the id.
		playUntil = now + cooldown;
		return 1;
	}
	
	public static void loadSounds(){
		loadSound(R.raw.shoot);
		loadSound(R.raw.powerup);
		loadSound(R.raw.explosion);
		loadSound(R.raw.slow_explode);
		loadSound(R.raw.glass);
		loadSound(R.raw.alien_3);
		loadSound(R.raw.endoflevel);
		loadSound(R.raw.incoming);
		loadSound(R.raw.gem);
		loadSound(R.raw.alien_6);
		loadSound(R.raw.baiter);
		// A second load of the same id replaces the first player in the map and releases it.
		loadSound(R.raw.endoflevel);

		loadSound(R.raw.sound2); 
		loadSound(R.raw.sound3_fast); 
		loadSound(R.raw.sound8);
		loadSound(R.raw.sound45); 
		loadSound(R.raw.sound57);
		loadSound(R.raw.sound97); 
		
		loadSound(R.raw.chomp); 
		loadSound(R.raw.extralife);
		loadSound(R.raw.alien5_dead);
		loadSound(R.raw.alien_shoot);
		loadSound(R.raw.alien_6_muted);
		
		loadSound(R.raw.click);
		loadSound(R.raw.press1);
		loadSound(R.raw.beep);
		loadSound(R.raw.smartbomb);
		loadSound(R.raw.challenge);
		loadSound(R.raw.chink);
		loadSound(R.raw.moneyup);
		
		loadSound(R.raw.planetdown);
		loadSound(R.raw.planetexplode);
		
		loadSound(R.raw.gemdroids);
		
		loadSound(R.raw.achievement);
	}
	
	private static void loadSound(int key) {
		
		// MediaPlayer.create returns null when creation fails. That null is stored, and the play
		// methods skip it.
		MediaPlayer p = MediaPlayer.create(context,key);
		MediaPlayer old = (MediaPlayer) players.put(key, p);
		if (old != null) old.release();
		
	}
	
	public static void init(Context context) {
		SoundManager.context = context;
		players = new HashMap();
		// Other methods dereference players and audioManager, so this must run before them.
		audioManager = (AudioManager) SoundManager.context.getSystemService(Context.AUDIO_SERVICE);
	}


	public static int play(int sound, long cooldown) {
		if(GameState.soundLevel == 0) return 0;
		long now = System.currentTimeMillis();
		
		int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // Current volume
		
		float streamVolumeCurrent = streamVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//Return the volume ratio
		
		MediaPlayer p = (MediaPlayer) players.get(sound);
		if (p != null) {
			// Within the cooldown of the last call a sound still playing is not restarted.
			if(p.isPlaying() && now < playUntil) return 1;
			if(p.isPlaying()) p.seekTo(0);
			p.start();
		}
		playUntil = now + cooldown;
		return 1;
	}
	
	/**
	 * Releases each MediaPlayer and clears the map; later play calls find no players until
	 * loadSounds runs again.
	 */
	public static void release() {

		for (Object p : players.values()) if (p != null) ((MediaPlayer) p).release();
		players.clear();
		audioManager.unloadSoundEffects();
		instance = null;

	}
	
	public static void startMusic() {
		// Music starts only once until stopMusic clears the flag. If the player is missing, the
		// setLooping failure is logged and the flag is still set.
		if(!looping && GameState.soundLevel != 0) {
			SoundManager.playSound(R.raw.gemdroids, 1.0f);
			MediaPlayer p = (MediaPlayer) players.get(R.raw.gemdroids);
			try {
				p.setLooping(true);
			}
			catch (Exception e) {
				Log.e("MediaPlayer", "Error looping sound");
	      	}
			looping = true;
		}
	}

	public static void stopMusic() {
		if(looping) {
			// Pausing keeps the position, and playSound rewinds only a playing player, so the next
			// startMusic continues from the paused point.
			SoundManager.pauseGemdroids();
			looping = false;
		}
	}
	
	public static void pauseLoop() {
		if(looping) {
			// The flag stays set so resumeLoop can start the music again.
			SoundManager.pauseGemdroids();
		}
	}
	
	public static void resumeLoop() {
		if(looping) {
			MediaPlayer p = (MediaPlayer) players.get(R.raw.gemdroids);
			try {
				p.start();
			}
			catch (Exception e) {
				Log.e("MediaPlayer", "Error playing sound");
	      	}
        }
	}

	private static void pauseGemdroids() {
		// Any exception from the player, including a missing one, is logged rather than passed on.
		MediaPlayer p = (MediaPlayer) players.get(R.raw.gemdroids);
		try {
			p.pause();
		}
		catch (Exception e) {
			Log.e("MediaPlayer", "Error playing sound");
      	}
	}
}
