/*
 * Keeps up to 96 enemy ships in a shared pool that updateAll and drawAll walk each tick. update
 * drives each ship through a state machine. State 0 resets and starts materializing. In state 1,
 * eight split strips close together while the ship grows vertically, and state 2 begins when they
 * meet. State 4 resets for leaving, and in state 5 the strips spread apart before the pool slot is
 * emptied. draw paints the strips in states 1 and 5 and the full frame otherwise, adds a minimap
 * dot, and wraps the position. remove only starts the leaving sequence.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class EnemyList extends Particle {
    /**
     * A new ship takes the first empty slot; with every slot full it replaces the occupant of the
     * last one.
     */
    public static int poolSize = 96;
    public static EnemyList[] pool = new EnemyList[poolSize];
    
    public Bitmap[] frames = new Bitmap[16]; // animation frames
    /**
     * Eight vertical strips of the ship, left to right, each drawn at its own column plus a spread
     * offset.
     */
    private Bitmap[] pieceFrames = new Bitmap[8]; // split pieces used while (de)materializing
    /**
     * A float, so it can advance by fractions; every reader truncates it to an index.
     */
    public float frame;
    private int frameCount;
    public float halfWidth;
    public float halfHeight;
    public float rotation = 0;
    public float heading = 0;
    public float moveSpeed = 0;
    private Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    private final Matrix pieceMatrix = new Matrix();
    int glowFrame = 0;
    ScriptRunner behavior = null;
    private SpawnPoint[] probes = new SpawnPoint[5];
    boolean damaged = false;
    float targetX;
    float targetY;
    int countdownTicks;
    /**
     * Set to the wall-clock time when materializing ends and state 2 begins.
     */
    long stateStartTime;
    
    int type;
    MainView view;
    int state;
    float scaleX, scaleY;
    /**
     * Spread step in pixels: 64 means fully apart, and under 1 counts as joined.
     */
    private float splitOffset;
    private float width;
    private float height;
    private float speed;
    public int points;

    /**
     * The width and height arguments are cell sizes before zoom. Probes come from frames[0],
     * walking from its centre to the first zero pixel or the border.
     */
    public EnemyList(float originX, float originY, float velocityX, float velocityY, float accelerationX, float accelerationY, float spin, float angularAcceleration, Bitmap[] frames, Bitmap[] pieceFrames, int width, int height, int type, MainView view) {
        super(originX, originY, 0, 0, 0, velocityX, velocityY, accelerationX, accelerationY, spin, angularAcceleration, 1, 0, false);
        int tempWidth = (int)(width * GameState.zoom);
        int tempHeight = (int)(height * GameState.zoom);
        this.frame = 0;
        this.frameCount = frames.length;
        this.halfWidth = tempWidth / 2;
        this.halfHeight = tempHeight / 2;
        this.width = tempWidth;
        this.height = tempHeight;
        
        int i;
        for (i = 0; EnemyList.pool[i] != null && i < EnemyList.poolSize - 1; i++);
        EnemyList.pool[i] = this;
        this.index = i;
        
        this.frames = frames;
        this.pieceFrames = pieceFrames;
        this.type = type;
        this.view = view;
        this.state = 0;
        this.scaleX = 1;
        this.scaleY = 1;
        this.damaged = false;
        
        // set up pixel probes for collision detection
        probes[0] = new SpawnPoint(this, 0, 0);
        
        int probeIndex = 1;
        float x = this.halfWidth;
        float y = this.halfHeight;
        while (frames[0].getPixel((int)x, (int)y) != 0 && y > 0) y--; // up
        probes[probeIndex] = new SpawnPoint(this, x - this.halfWidth, y - this.halfHeight);
        probeIndex = 2;
        x = this.halfWidth;
        y = this.halfHeight;
        while (frames[0].getPixel((int)x, (int)y) != 0 && y < (tempHeight-1)) y++; // down
        probes[probeIndex] = new SpawnPoint(this, x - this.halfWidth, y - this.halfHeight);
        probeIndex = 3;
        x = this.halfWidth;
        y = this.halfHeight;
        while (frames[0].getPixel((int)x, (int)y) != 0 && x > 0) x--; // left
        probes[probeIndex] = new SpawnPoint(this, x - this.halfWidth, y - this.halfHeight);
        probeIndex = 4;
        x = this.halfWidth;
        y = this.halfHeight;
        while (frames[0].getPixel((int)x, (int)y) != 0 && x < (tempWidth-1)) x++; // right
        probes[probeIndex] = new SpawnPoint(this, x - this.halfWidth, y - this.halfHeight);

        state = 0;
    }
    
    static void drawAll(Canvas c) {
        for (int i = 0; i < EnemyList.poolSize; i++) {
            if (EnemyList.pool[i] != null) EnemyList.pool[i].draw(c);
        }
    }
    
    static void updateAll() {
        for (int i = 0; i < EnemyList.poolSize; i++) {
            if (EnemyList.pool[i] != null)
                if (!EnemyList.pool[i].update()) EnemyList.pool[i] = null;
        }
    }
   
    static int count() {
        int count = 0;
        for (int i = 0; i < EnemyList.poolSize; i++) {
            if (EnemyList.pool[i] != null) count++;
        }
        return count;
    }
    
    static int countType7() {
        int count = 0;
        for (int i = 0; i < EnemyList.poolSize; i++) {
            if (EnemyList.pool[i] != null && EnemyList.pool[i].type == 7) count++;
        }
        return count;
    }
    
    @Override
    public final void draw(Canvas c) {
        if (!visible) return;
        // Reset to opaque white on each draw because the minimap code below recolours the same
        // paint; a type outside 1 to 7 keeps this white for its dot.
        paint.setARGB(255, 255, 255, 255);
        switch (state) {
            case 0: // nothing drawn yet
                break;
            case 1: // materializing
            case 5: // dematerializing
                // Strips 0 to 3 shift left by splitOffset times (4 minus i), and strips 4 to 7
                // shift right by splitOffset times (i minus 3), so the outer strips travel
                // farthest. With splitOffset 10, strip 0 sits 40 pixels left of its column and
                // strip 7 sits 40 pixels right.
                int i = 0;
                while (i < 4) {
                    pieceMatrix.reset();
                    pieceMatrix.postTranslate(i * width / 8, -halfHeight);
                    float xOffset = (x - (splitOffset * (4 - i)) - GameState.scrollX) / scaleX;
                    // Dividing by the scale and scaling afterwards keeps each strip centred on y
                    // while its height is squashed to scaleY of the full height.
                    float yOffset = (y - GameState.scrollY) / scaleY;
                    pieceMatrix.postTranslate(xOffset - halfWidth, yOffset);
                    pieceMatrix.postScale(scaleX, scaleY);

                    c.drawBitmap(pieceFrames[i], pieceMatrix, paint);
                    i++;
                }

                while (i < 8) {
                    pieceMatrix.reset();
                    pieceMatrix.postTranslate(i * width / 8, -halfHeight);
                    float xOffset = (x - (splitOffset * (3 - i)) - GameState.scrollX) / scaleX;
                    float yOffset = (y - GameState.scrollY) / scaleY;
                    pieceMatrix.postTranslate(xOffset - halfWidth, yOffset);
                    pieceMatrix.postScale(scaleX, scaleY);

                    c.drawBitmap(pieceFrames[i], pieceMatrix, paint);
                    i++;
                }
                break;
            default:
                if (frames[(int)frame] == null) break;
                
                // Drawn before the main sprite, so the ship is painted over its glow.
                if (GameState.baseAttack && (type == 6 || type == 7)) {
                    // draw the glow frame offset by 16 px
                    matrix.reset();
                    matrix.postTranslate(-halfWidth, -halfHeight);
                    matrix.postRotate(rotation, 0, 0);
                    matrix.postTranslate((x - GameState.scrollX + 16) / scaleX, (y - GameState.scrollY + 16) / scaleY);
                    matrix.postScale(scaleX, scaleY);
                    c.drawBitmap(frames[glowFrame], matrix, paint);
                }
                
                // draw main ship sprite
                matrix.reset();
                matrix.postTranslate(-halfWidth, -halfHeight);
                matrix.postRotate(rotation, 0, 0);
                matrix.postTranslate((x - GameState.scrollX) / scaleX, (y - GameState.scrollY) / scaleY);
                matrix.postScale(scaleX, scaleY);
                c.drawBitmap(frames[(int)frame], matrix, paint);
                
                break;
        }
        
        if (view.gameState == 2) {
            c.save();
            c.scale(1/GameState.cameraZoom, 1/GameState.cameraZoom);
            
            // draw minimap point, colored by ship type
            switch (type) {
                case 1:
                    paint.setARGB(100, 208, 208, 208);
                    break;
                case 2:
                    paint.setARGB(100, 202, 212, 255);
                    break;
                case 3:
                    paint.setARGB(100, 255, 24, 254);
                    break;
                case 4:
                    paint.setARGB(100, 252, 102, 11);
                    break;
                case 5:
                    paint.setARGB(100, 78, 78, 235);
                    break;
                case 6:
                    if (!damaged) 
                        paint.setARGB(100, 78, 235, 105);
                    else 
                        paint.setARGB(100, 199, 0, 0);
                    break;
                case 7:
                    paint.setARGB(100, 199, 137, 63);
                    break;
                default:
                    break;
            }
            
            paint.setStrokeWidth(3);
            // An offset of one whole world width or height becomes 32 minimap pixels from the
            // centre point.
            if (view.playerShip != null) {
                float xOffset = (x - view.playerShip.x) / (GameState.worldWidth / 32);
                float yOffset = (y - view.playerShip.y) / (GameState.worldHeight / 32);
                c.drawPoint(xOffset + 96 * GameState.zoom, yOffset + 32 * GameState.zoom, paint);
            }
            c.restore();
        }

        // wrap ship onscreen
        x = (x + 32) % (GameState.worldWidth + 64) - 32;
        // Java's remainder keeps the sign, so the two ifs below fix negative results; both
        // coordinates end between -32 and the world size plus 32. With worldWidth 1000, x 1040
        // becomes -24 and x -40 becomes 1024. This only runs when draw gets past the visibility
        // check.
        y = (y + 32) % (GameState.worldHeight + 64) - 32;
        if (x < -32) x += GameState.worldWidth + 64;
        if (y < -32) y += GameState.worldHeight + 64;
    }
    
    @Override
    public boolean update() {
        switch (state) {
            // Starts flat and fully split: scaleY 0, with splitOffset 64.
            case 0: // reset, before materialization
                moveSpeed = 0;
                rotation = 0;
                velocityX = 0;
                velocityY = 0;
                frame = 0;
                heading = 0;
                scaleX = 1;
                scaleY = 0;
                splitOffset = 64;
                speed = 0.1f;
                state = 1;
                break;
            case 1: // materializing
                // speed grows by 0.1 each tick and splitOffset falls by it, so the strips close
                // faster and faster. The offset drops below 1 after about 35 updates, while scaleY
                // rises from 0 towards 1.
                speed += 0.1;
                splitOffset -= speed;
                
                scaleY = (64 - splitOffset) / 64;
                
                if (splitOffset < 1) {
                    scaleY = 1;
                    scaleX = 1;
                    state = 2;
                    stateStartTime = System.currentTimeMillis();
                }
                break;
            case 4: // reset, before dematerialization
                moveSpeed = 0;
                rotation = 0;
                velocityX = 0;
                velocityY = 0;
                frame = 0;
                heading = 0;
                scaleX = 1;
                scaleY = 1;
                // Starts joined with a fast spread that slows by 0.1 each tick. splitOffset passes
                // 64 after about 23 updates, while scaleY shrinks.
                splitOffset = 1;
                speed = 4;
                state = 5;
                break; 
            case 5: // dematerializing
                speed -= 0.1;
                splitOffset += speed;
                
                scaleY = (64 - splitOffset) / 64;
                
                if (splitOffset > 64) {
                    scaleY = 1;
                    scaleX = 1;
                    // The slot is cleared here directly; update still returns true.
                    pool[this.index] = null;
                }
                break;
            default:
                // Other states, 2 included, change nothing here.
                break;
        }
        return true;
    }
    
    /**
     * The box test runs first, so getPixel only sees points within half a size of the centre; x
     * and y are world coordinates.
     */
    public final boolean contains(float x, float y) {
        return (Math.abs(x - this.x) < halfWidth && Math.abs(y - this.y) < halfHeight && frames[(int)frame].getPixel((int)(x - this.x + halfWidth), (int)(y - this.y + halfHeight)) != 0);
    }
    
    @Override
    public void remove() {
        // Only switches to state 4, so the ship stays in the pool and keeps drawing while it
        // dematerializes. The kill time is recorded at this call, not when the slot empties.
        EnemyList.pool[this.index].state = 4;
        Achievements.recordKillTime(System.currentTimeMillis());
    }
}
