/*
 * Keeps up to 32 spinning pickups in a shared table that updateAll and drawAll walk each tick.
 * While the game state is 2, each one moves by its velocity or a behavior script, bounces off the
 * world edges and is folded back into range. It draws its frame and, in that state, a grey dot on
 * the minimap placed relative to the player ship. Rotation advances on every update, in any state.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class Crystal extends Particle {
    static int collected;
    static int quota;
    static int spawned;
    public static int maxInstances = 32;
    public static Crystal[] instances = new Crystal[maxInstances];
    
    private float rotation = 0;
    private float spin = 0;
    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    private ScriptRunner behavior = null;
    private Waypoint2[] probes = new Waypoint2[5];
    
    public Bitmap[] frames; // animation frames
    public int frameIndex;
    private int frameCount;
    public float halfWidth;
    public float halfHeight;
    private MainView view;
    private float scaleX, scaleY;
        
    /**
     * The frames array is stored as given and needs at least two entries: probes are taken from
     * frame 0, but frameIndex is set to 1 at the end.
     */
    public Crystal(float originX, float originY, float velocityX, float velocityY, Bitmap[] frames, MainView view) { 
        super(originX, originY, 0, 0, 0, velocityX, velocityY, 0, 0, 0, 0, 0, 0, false);
        int tempWidth = 16;
        int tempHeight = 16;
        int width = (int)(tempWidth * GameState.zoom);
        int height = (int)(tempHeight * GameState.zoom);
        this.frames = frames;
        this.frameIndex = 0;
        this.frameCount = frames.length;
        this.halfWidth = width / 2;
        this.halfHeight = height / 2;
        int slotIndex;
        // Takes the first free slot; with all 32 full it replaces the occupant of the last one.
        for (slotIndex = 0; instances[slotIndex] != null && slotIndex < maxInstances - 1; slotIndex++);
        instances[slotIndex] = this;
        this.index = slotIndex;
        this.view = view;
        
        // set up waypoint/vertex collision probes
        
        probes[0] = new Waypoint2(this, 0, 0);
        
        int probeIndex = 1;
        float x = halfWidth;
        float y = halfHeight;
        while (frames[0].getPixel((int)x, (int)y) != 0 && y > 0) y--; // up
        probes[probeIndex] = new Waypoint2(this, x - halfWidth, y - halfHeight);
        probeIndex = 2;
        x = halfWidth;
        y = halfHeight;
        while (frames[0].getPixel((int)x, (int)y) != 0 && y < height-1) y++; // down
        probes[probeIndex] = new Waypoint2(this, x - halfWidth, y - halfHeight);
        probeIndex = 3;
        x = halfWidth;
        y = halfHeight;
        while (frames[0].getPixel((int)x, (int)y) != 0 && x > 0) x--; // left
        probes[probeIndex] = new Waypoint2(this, x - halfWidth, y - halfHeight);
        probeIndex = 4;
        x = halfWidth;
        y = halfHeight;
        while (frames[0].getPixel((int)x, (int)y) != 0 && x < width-1) x++; // right
        probes[probeIndex] = new Waypoint2(this, x - halfWidth, y - halfHeight);
        
        this.frameIndex = 1;
        // Degrees per update; update keeps rotation below 360 with a modulo.
        this.spin = 17;
        this.scaleX = 1;
        this.scaleY = 1;
    }
    
    static void drawAll(Canvas c) {
        for (int i = 0; i < Crystal.maxInstances; i++) {
            if (Crystal.instances[i] != null) Crystal.instances[i].draw(c);
        }
    }
    
    static void updateAll() {
        for (int i = 0; i < Crystal.maxInstances; i++) {
            if (Crystal.instances[i] != null)
                if (!Crystal.instances[i].update()) Crystal.instances[i] = null;
        }
    }
   
    @Override
    public final void draw(Canvas c) {
        if (!visible) return;
        if (frames[frameIndex] != null) {
            matrix.reset();
            // Moves the centre to the origin and rotates there. It then moves by position over
            // scale, so the final postScale puts the centre exactly at (x, y) minus scroll while
            // scaling only the image.
            matrix.postTranslate(-halfWidth, -halfHeight);
            matrix.postRotate(rotation, 0, 0);
            matrix.postTranslate((x - GameState.scrollX) / scaleX, (y - GameState.scrollY) / scaleY);
            matrix.postScale(scaleX, scaleY);
            c.drawBitmap(frames[frameIndex], matrix, paint);
        }
        
        if (view.gameState == 2) {
            // Scaling by the inverse camera zoom draws the dot in unzoomed screen units; save and
            // restore keep that scale from reaching later draws.
            c.save();
            c.scale(1/GameState.cameraZoom, 1/GameState.cameraZoom);
            
            // draw minimap point
            paint.setARGB(255, (int)(rotation / 2) + 30, (int)(rotation / 2) + 30, (int)(rotation / 2) + 30);
            // The grey level set above follows rotation: 0 gives 30 and 359 gives 209, so the dot
            // pulses as the crystal spins.
            paint.setStrokeWidth(2);
            // Offsets from the player are divided by 64 and plotted around the point 96 by 32
            // zoomed pixels; a crystal 640 pixels right of the ship shows 10 pixels right of it.
            float xOffset = (x - view.playerShip.x) / 64;
            float yOffset = (y - view.playerShip.y) / 64;
            c.drawPoint(xOffset + 96 * GameState.zoom, yOffset + 32 * GameState.zoom, paint);

            c.restore();
        }
    }
    
    @Override
    public final boolean update() {
        if (view.gameState == 2) {
            if (behavior != null) {
                behavior.step(); // call upon behavior script method for execution
            } else {
                this.x += this.velocityX; // move debris
                this.y += this.velocityY;
            }
            this.velocityX += this.accelerationX; // update movement vector speed
            this.velocityY += this.accelerationY;

            // bounce debris on screen borders
            if (x < 0 || x > GameState.worldWidth) {
                // Reversing and stepping back once undoes most of the overshoot, and the abs and
                // modulo below fold any leftover into range: with worldWidth 1000, x 1005 and
                // velocityX 3, x goes to 1002 and then to 2.
                velocityX = -velocityX;
                x += velocityX;
            }
            if (y < 0 || y > GameState.worldHeight) {
                velocityY = -velocityY;
                y += velocityY;
            }

            x = Math.abs(x) % GameState.worldWidth;
            y = Math.abs(y) % GameState.worldHeight;
        }
        rotation += spin;
        rotation %= 360;
        
        return true;
    }
    
    @Override
    public final void remove() {
        instances[this.index] = null;
    }
}
