/*
 * Keeps a fixed pool of 64 straight-flying shots that are reused rather than discarded. spawn
 * finds an inactive or empty slot, resets that slot's motion and colour, and plays a firing sound.
 * updateAll moves each active bullet and deactivates it once it leaves the view rectangle. drawAll
 * renders each active bullet as a fading three-segment trail. Player shots (type 0) and alien
 * shots (type 1) differ in where the slot search starts, the stroke width and the sound. All
 * bullets share one static Paint, so its colour and stroke are set again before each line is
 * drawn.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

//-----------------------------------------------------------------------------
//Bullet is a lightweight particle that travels in a straight line
public final class Bullet extends Particle {

    public static int MAX_BULLETS = 64;
    /**
     * A filled slot stays allocated; the active flag, not null, marks whether the slot is in use,
     * so spawn can reuse the Bullet object.
     */
    public static Bullet[] pool = new Bullet[MAX_BULLETS];

    public int type;

    private float originX;
    private float originY;
    private int width;

    /**
     * Shared by every bullet; draw rewrites its colour and stroke for each segment, so the values
     * spawn leaves on it do not carry into drawing.
     */
    private static Paint paint = new Paint();

    /**
     * Cleared by updateAll or remove instead of nulling the slot.
     */
    public boolean active = true;

    //-------------------------------------------------------------------------
    private Bullet(float x, float y, float r, float g, float b,
                   float velX, float velY, int width, int type) {

        // Only spawn calls this private constructor, and spawn then assigns position, motion,
        // colour and fade fields itself.
        super(x, y, r, g, b, velX, velY, 0, 0, 255, 0, 1, 0, false);

        this.type = type;
        this.width = width;

        originX = x;
        originY = y;

        paint.setARGB(getAlpha(), getRed(), getGreen(), getBlue());
        paint.setStrokeWidth(2);

        if (type == 0) {
            SoundManager.playSound(R.raw.shoot, 0.15f);
        }
        if (type == 1)
            SoundManager.playSound(R.raw.alien_shoot, 1.0f);

    }

    //-------------------------------------------------------------------------
    public static void spawn(float x, float y, float r, float g, float b,
                             float velX, float velY, int width, int type) {

        try {

            int i = 0;
            // Player shots start their search at slot 16 (64 / 4), so slots 0 to 15 are reachable
            // only by other types, which search from slot 0.
            if (type == 0) i = MAX_BULLETS / 4;

            boolean spawned = false;

            // Stops at the first inactive slot, which it marks active, at the first empty slot, or
            // on reaching slot 63 (MAX_BULLETS - 1).
            while (!spawned && pool[i] != null && i < MAX_BULLETS - 1) {
                if (!pool[i].active) {
                    pool[i].active = true;
                    spawned = true;
                } else i++;
            }
            // Reaching slot 63 means no free slot was found in the search range, so the shot is
            // dropped without a sound.
            if (i == MAX_BULLETS - 1) {
                return;
            }

            // An empty slot gets a new Bullet; a reused one keeps its object and is reset by the
            // assignments below.
            if (i < MAX_BULLETS - 1 && pool[i] == null) {
                pool[i] = new Bullet(x, y, r, g, b, velX, velY, width, type);
            }

            // index lets remove clear this same slot later.
            pool[i].index = i;
            pool[i].type = type;
            pool[i].width = width;
            pool[i].x = x;
            pool[i].y = y;
            pool[i].originX = x;
            pool[i].originY = y;
            pool[i].velocityX = velX;
            pool[i].velocityY = velY;
            pool[i].accelerationX = 0;
            pool[i].accelerationY = 0;
            pool[i].alpha = 255;
            pool[i].fadeRate = 0;
            pool[i].width = width;
            pool[i].red = r;
            pool[i].green = g;
            pool[i].blue = b;
            pool[i].active = true;
            paint.setARGB(pool[i].getAlpha(), pool[i].getRed(),
                    pool[i].getGreen(), pool[i].getBlue());

            // Type 0 plays the shoot sound at 0.3 volume and type 1 the alien sound at full
            // volume; any other type is stored and drawn but plays nothing here.
            if (type == 0) {
                paint.setStrokeWidth(2);
                SoundManager.playSound(R.raw.shoot, 0.3f);
            }
            if (type == 1) {
                paint.setStrokeWidth(3);
                SoundManager.playSound(R.raw.alien_shoot, 1.0f);
            }
        } catch (Exception ex) {
            // A failure is logged and that shot is lost instead of being thrown to the caller.
            Log.e("Exception", ex.toString());
        }
    }

    //-------------------------------------------------------------------------
    static void drawAll(Canvas canvas) {
        for (int i = 0; i < MAX_BULLETS; i++) {
            if (pool[i] != null && pool[i].active) pool[i].draw(canvas);
        }
    }

    //-------------------------------------------------------------------------
    // update entire collection
    static void updateAll() {
        for (int i = 0; i < MAX_BULLETS; i++) {
            // update returns false once the bullet has left the view; the slot then keeps its
            // object but is marked inactive for reuse.
            if (pool[i] != null && pool[i].active && !pool[i].update()) {
                pool[i].active = false;
            }
        }
    }

    //-------------------------------------------------------------------------
    @Override
    public void draw(Canvas canvas) {
        if (active) {
            // Distance from the spawn point in units of 128 pixels: a bullet 256 pixels from its
            // origin gives 2.
            float dist = (float) Math.sqrt(Math.abs(originX - x) *
                    Math.abs(originX - x) + Math.abs(originY - y) *
                    Math.abs(originY - y)) / 128;

            float bulletWidth = width;
            // Draws three joined segments trailing behind the bullet, with alpha 255, 175 and 95,
            // so the trail fades toward its tail.
            for (int i = 0; i < 3; i++) {
                paint.setARGB(255 - i * 80, getRed(), getGreen(), getBlue());
                // Only the front segment uses the full width; the two behind it are one pixel
                // narrower.
                if (i == 0)
                    paint.setStrokeWidth(bulletWidth);
                else
                    paint.setStrokeWidth(bulletWidth - 1);
                // The cap makes the trail grow as the bullet travels and stop growing after 384
                // pixels; with velocity (4, 0) and length 2, the segments run back from x to x -
                // 8, x - 16 and x - 24.
                float length = Math.min(3f, dist);
                // World position minus scroll gives the screen position.
                canvas.drawLine((getX() - GameState.scrollX) - i * velocityX * length,
                        (getY() - GameState.scrollY) - i * velocityY * length,
                        (getX() - GameState.scrollX) - (i + 1) * velocityX * length,
                        (getY() - GameState.scrollY - (i + 1) * velocityY * length),
                        paint);
            }
        }
    }

    //-------------------------------------------------------------------------
    @Override
    public boolean update() {
        if (active) {
            x += velocityX;
            y += velocityY;
            velocityX += accelerationX;
            velocityY += accelerationY;
            alpha += fadeRate;
            // Returns false once outside the rectangle from (scrollX, scrollY) of size viewWidth by
            // viewHeight; updateAll then makes it inactive.
            if (x < GameState.scrollX || y < GameState.scrollY ||
                    x > GameState.scrollX + GameState.viewWidth ||
                    y > GameState.scrollY + GameState.viewHeight)
                return false;
        }
        // An inactive bullet reports true, so updateAll leaves it as it is.
        return true;
    }

    // Don't actually remove the bullet, just clear the active flag
    @Override
    public void remove() {
        // Relies on the index set by spawn; the object stays in pool for later reuse.
        pool[index].active = false;
    }

}
