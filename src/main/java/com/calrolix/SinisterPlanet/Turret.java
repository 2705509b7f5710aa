/*
 * Manages up to three animated turrets, one slot per group, each run as a state machine by
 * updateAll. States 0 and 1 reset the animation and scale and pick a random drift velocity. State
 * 0 then moves to state 2, which drifts and spins until the turret is 32 pixels past a world edge.
 * State 1 moves to state 3, which follows the player ship at an angle tied to its gun. The
 * constructor scans the first frame from its centre for four edge points and stores them as
 * Waypoint probes. countOrbiting and levelOf count turrets in state 1 or 3.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

//-----------------------------------------------------------------------------
//Turret is an animated sprite that either drifts across the screen while
//spinning, or orbits around the player's ship. It is removed once it
//drifts off the screen.

public final class Turret extends Particle {

    /**
     * Current angle of the turret around the ship in state 3, moved toward gunAngle plus
     * orbitOffset.
     */
    private float targetAngle;
	/**
	 * Degrees added to the gun angle in state 3: 250 for group 0, 110 for group 1 and 0 for group
	 * 2.
	 */
	private float orbitOffset;
    private Bitmap[] frames = new Bitmap[16];

    private float rotation = 0;
    private float originAngle = 0;
    private float baseAngle = 0;

    private Paint paint = new Paint();
    private final Matrix matrix = new Matrix();

    private ScriptRunner behavior = null;

    /**
     * probes[0] is the centre; probes 1 to 4 are the first zero pixels found above, below, left of
     * and right of the centre, stored as offsets from it.
     */
    private Waypoint[] probes = new Waypoint[5];

    /**
     * A float so it can advance half a frame per update; draw truncates it to pick a bitmap.
     */
    private float frame = 0;

    private int frameCount;
    private float halfWidth;
    private float halfHeight;
    private float frameWidth;
    private float frameHeight;

    private int group;

    private MainView view;

    /**
     * States 0 and 1 are start-up states that lead to 2 (drift) and 3 (orbit).
     */
    int state;

    private float scaleX;
    private float scaleY;

    public static int MAX_TURRETS = 3;
    /**
     * Indexed by group, so a new turret replaces any turret already in its group's slot, and group
     * has to be 0, 1 or 2.
     */
    public static Turret[] pool = new Turret[MAX_TURRETS];

    //-------------------------------------------------------------------------
    public Turret(float posX, float posY, Bitmap[] frames, int width, int height,
                int group, MainView view) {

        super(posX, posY, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, false);

        frameCount = frames.length;
        // Integer halves: a frame 33 pixels wide gives halfWidth 16.
        halfWidth = width / 2;
        halfHeight = height / 2;
        frameWidth = width;
        frameHeight = height;

        pool[group] = this;
        index = group;
        this.frames = frames;
        this.group = group;
        this.view = view;

        state = 0;
        scaleX = 1;
        scaleY = 1;

        probes[0] = new Waypoint(this, 0, 0);
        float x = halfWidth;
        float y = halfHeight;
        // Walks up from the centre while the pixel is non-zero and the row is above the top; if
        // the first zero pixel is 12 rows up, probes[1] gets (0, -12).
        while (frames[0].getPixel((int) x, (int) y) != 0 && y > 0)
            y--;
        probes[1] = new Waypoint(this, x - halfWidth, y - halfHeight);
        x = halfWidth;
        y = halfHeight;
        // The other three scans go down, left and right the same way, and each stops at the frame
        // edge if it meets no zero pixel.
        while (frames[0].getPixel((int) x, (int) y) != 0 &&
                y < (height - 1))
            y++;
        probes[2] = new Waypoint(this, x - halfWidth, y - halfHeight);
        x = halfWidth;
        y = halfHeight;
        while (frames[0].getPixel((int) x, (int) y) != 0 && x > 0)
            x--;
        probes[3] = new Waypoint(this, x - halfWidth, y - halfHeight);
        x = halfWidth;
        y = halfHeight;
        while (frames[0].getPixel((int) x, (int) y) != 0 &&
                x < (width - 1))
            x++;
        probes[4] = new Waypoint(this, x - halfWidth, y - halfHeight);
    }

    //-------------------------------------------------------------------------
    static int levelOf(int group) {
        // Counts turrets of the group that are orbiting or about to orbit (state 1 or 3).
        int count = 0;
        for (int i = 0; i < MAX_TURRETS; i++) {
            if (pool[i] != null && pool[i].group == group &&
                    (pool[i].state == 3 || pool[i].state == 1)) count++;
        }
        return count;
    }

    //-------------------------------------------------------------------------
    static int countOf(int group) {
        // Counts turrets of the group in any state.
        int count = 0;
        for (int i = 0; i < MAX_TURRETS; i++) {
            if (pool[i] != null && pool[i].group == group) count++;
        }
        return count;
    }

    //-------------------------------------------------------------------------
    static void drawAll(Canvas canvas) {
        for (int i = 0; i < MAX_TURRETS; i++) {
            if (pool[i] != null) pool[i].draw(canvas);
        }
    }

    //-------------------------------------------------------------------------
    // update entire collection
    static void updateAll() {
        for (int i = 0; i < MAX_TURRETS; i++) {
            // update returns true, so slots are cleared only by remove or explode, including a
            // remove called from inside update.
            if (pool[i] != null && !pool[i].update()) pool[i] = null;
        }
    }

    //-------------------------------------------------------------------------
    static int countOrbiting() {
        int count = 0;
        for (int i = 0; i < MAX_TURRETS; i++) {
            // Same test as levelOf, without the group filter.
            if (pool[i] != null &&
                    (
                            pool[i].state == 3 ||
                                    pool[i].state == 1
                    )
                    ) count++;
        }
        return count;
    }

    //-------------------------------------------------------------------------
    @Override
    public void draw(Canvas canvas) {
        if (visible) {
            // Drifting turrets always draw; a turret in any other state draws only while the
            // player ship is in state 7 or 8.
            if (view.playerShip.state == 8 || view.playerShip.state == 7 || state == 2) {
                if (frames[(int) frame] != null) {
                    // Rotates the frame about its centre, then places it; dividing the position by
                    // the scale before scaling leaves the centre at x - scrollX, y - scrollY.
                    matrix.reset();
                    matrix.postTranslate(-halfWidth, -halfHeight);
                    matrix.postRotate(rotation, 0, 0);
                    matrix.postTranslate((x - GameState.scrollX) / scaleX, (y - GameState.scrollY) / scaleY);
                    matrix.postScale(scaleX, scaleY);
                    canvas.drawBitmap(frames[(int) frame], matrix, paint);
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    @Override
    public boolean update() {
        switch (state) {
            // States 0 and 1 each take a single update to reset and pick a drift velocity between
            // -1 and 1 on each axis; they differ only in the next state.
            case 0:
                baseAngle = 0;
                rotation = 0;
                velocityX = RandomUtil.randomFloat(-1, 1);
                velocityY = RandomUtil.randomFloat(-1, 1);
                frame = 0;
                scaleX = 1;
                scaleY = 1;
                targetAngle = 180;
                if (group == 0) orbitOffset = 250;
                if (group == 1) orbitOffset = 110;
                if (group == 2) orbitOffset = 0;
                state = 2;
                break;
            case 1:
                baseAngle = 0;
                rotation = 0;
                velocityX = RandomUtil.randomFloat(-1, 1);
                velocityY = RandomUtil.randomFloat(-1, 1);
                frame = 0;
                scaleX = 1;
                scaleY = 1;
                targetAngle = 180;
                if (group == 0) orbitOffset = 250;
                if (group == 1) orbitOffset = 110;
                if (group == 2) orbitOffset = 0;
                state = 3;
                break;
            case 2:
                // Advances one frame every two updates and wraps: with 16 frames, 15.5 becomes 0.
                frame = (float) ((frame + 0.5) % frameCount);
                x += velocityX;
                y += velocityY;
                // The 32-pixel margin lets the turret move fully past the world edge before its
                // slot is freed.
                if (x < -32 || x > (GameState.worldWidth + 32) ||
                        y < -32 || y > (GameState.worldHeight + 32)) remove();
                // Spins 4 degrees per update, kept within 0 to 359.
                rotation += 4;
                rotation %= 360;
                break;
            case 3:
                frame = (float) ((frame + 0.5) % frameCount);
                // The difference is folded into the range -180 to 180 so the angle turns the
                // shorter way, 4 degrees an update.
                float angleDiff = (view.playerShip.gunAngle + orbitOffset) % 360f - targetAngle;
                // For group 1 with gunAngle 350: (350 + 110) % 360 = 100, and 100 - 180 gives -80,
                // so targetAngle steps down to 176.
                if (angleDiff > 180) angleDiff -= 360;
                if (angleDiff < -180) angleDiff += 360;
                if (angleDiff > 0)
                    this.targetAngle += 4;
                else
                    this.targetAngle -= 4;
                // Adding 360 before the modulus keeps a step below zero in range: -4 becomes 356.
                this.targetAngle = (this.targetAngle + 360) % 360;
                if (group == 0 || group == 1) {
                    rotation = view.playerShip.gunAngle;
                    // Radius 25 around the ship: angle 0 puts the turret 25 pixels above the ship
                    // and angle 90 puts it 25 pixels to the right, since screen y grows downward.
                    x = view.playerShip.x + (float) (Math.sin(Math.toRadians(targetAngle)) * 25);
                    y = view.playerShip.y - (float) (Math.cos(Math.toRadians(targetAngle)) * 25);
                } else {
                    // Group 2 sits on the ship itself, held on frame 2 and turned 90 degrees from
                    // the gun.
                    frame = 2;
                    rotation = (view.playerShip.gunAngle + 90) % 360;
                    x = view.playerShip.x;
                    y = view.playerShip.y;
                }
                break;
        }
        return true;
    }

    @Override
    public void remove() {
        // Frees the group slot with no visual effect.
        pool[index] = null;
    }

    public void explode() {
        // Starts an explosion burst at the turret's position before freeing its slot.
        new ParticleBurst(x, y, view.explosionFrames, 0.5f, 1);
        pool[index] = null;
    }

}
