/*
 * Cuts a sprite sheet into equal frames, registers each sprite in a shared fixed-size table, and
 * draws it rotated about its centre at its world position minus the scroll. The constructor also
 * finds five probe points on the first frame: the centre, plus the first zero pixel met walking
 * up, down, left and right from it. updateAll and drawAll walk the table each tick. collidesWith
 * turns the probes by the current angle and tests each one against another object's box and its
 * current frame's pixels.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class AnimatedSprite extends Particle {
    /**
     * Size of the instances table; a new sprite takes the first empty slot, and with every slot
     * full it replaces whatever is in the last one.
     */
    static int maxCount = 8;
    public static AnimatedSprite[] instances = new AnimatedSprite[maxCount];
    
    public Bitmap[] frames = new Bitmap[128]; // animation frames
    private int frameTotal;
    private int frame;
    public float halfWidth;
    public float halfHeight;
    public float angle = 0;
    public float angularSpeed = 0;
    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    private ScriptRunner behavior = null;
    /**
     * Probe offsets from the centre in unrotated frame pixels: index 0 is the centre, 1 to 4 the
     * up, down, left and right edges found in the constructor.
     */
    private float[] offsetX = new float[5];
    private float[] offsetY = new float[5];
    
    public AnimatedSprite(float originX, float originY, Drawable sprite) { 
        super(originX, originY, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, false);
        int tempWidth = 64;
        int tempHeight = 64;
        // Cell size is 64 pixels times the global zoom, truncated; the half sizes below use
        // integer division, so an odd size loses half a pixel.
        int width = (int)(tempWidth * GameState.zoom);
        int height = (int)(tempHeight * GameState.zoom);
        this.frame = 0;
        this.frameTotal = frames.length;
        this.halfWidth = width / 2;
        this.halfHeight = height / 2;
        
        int slotIndex;
        // The bound stops the scan at the last slot, so the chosen index always stays inside the
        // table.
        for (slotIndex = 0; instances[slotIndex] != null && slotIndex < maxCount - 1; slotIndex++);
        instances[slotIndex] = this;
        this.index = slotIndex;
        
        int spriteWidth = sprite.getIntrinsicWidth();
        int spriteHeight = sprite.getIntrinsicHeight();
        int x = 0;
        int y = 0;
        int frameIdx = 0;
        // The sheet is cut into whole width by height cells. With a 256 by 128 sheet at zoom 1 and
        // 64-pixel cells this gives 4 times 2, which is 8 frames. A partial cell at the right or
        // bottom edge has no slot and is left out.
        frames = new Bitmap[(spriteWidth / width) * (spriteHeight / height)]; // array of individual animation frames
        
        // The drawable is rendered once at its intrinsic size into a full-sheet bitmap; each cell
        // is then copied out by drawing that bitmap shifted by minus the cell's corner.
        Bitmap tempFrame = Bitmap.createBitmap(spriteWidth, spriteHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tempFrame);
        sprite.setBounds(0, 0, spriteWidth, spriteHeight);
        sprite.draw(canvas);
        
        while (y + height <= spriteHeight) {
            while (x + width <= spriteWidth) {
                    frames[frameIdx] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas c2 = new Canvas(frames[frameIdx]);
                    c2.drawBitmap(tempFrame, -x, -y, paint); // copy frame from sprite
                    
                    x += width;
                    frameIdx++;
            }
            x = 0;
            y += height;
        }
        
        // set up vertex collision probes
        setProbe(0, 0, 0);
        
        // Each walk starts at the centre pixel of frame 0 and moves one pixel while the pixel is
        // non-zero. It stops on the first fully zero ARGB value or at the cell border, and stores
        // the offset from the centre. In a 64-pixel cell whose shape's top opaque row is 10, the
        // upward walk stops at row 9 and stores minus 23. A zero centre pixel leaves the probe at
        // the centre.
        float probeX = halfWidth;
        float probeY = halfHeight;
        int probeIndex = 1;
        while (frames[0].getPixel((int)probeX, (int)probeY) != 0 && probeY > 0) probeY--; // up
        setProbe(probeIndex, probeX - halfWidth, probeY - halfHeight);
        probeIndex = 2;
        probeX = halfWidth;
        probeY = halfHeight;
        while (frames[0].getPixel((int)probeX, (int)probeY) != 0 && probeY < height-1) probeY++; // down
        setProbe(probeIndex, probeX - halfWidth, probeY - halfHeight);
        probeIndex = 3;
        probeX = halfWidth;
        probeY = halfHeight;
        while (frames[0].getPixel((int)probeX, (int)probeY) != 0 && probeX > 0) probeX--; // left
        setProbe(probeIndex, probeX - halfWidth, probeY - halfHeight);
        probeIndex = 4;
        probeX = halfWidth;
        probeY = halfHeight;
        while (frames[0].getPixel((int)probeX, (int)probeY) != 0 && probeX < width-1) probeX++; // right
        setProbe(probeIndex, probeX - halfWidth, probeY - halfHeight);
    }
    
    private void setProbe(int index, float x, float y) {
        offsetX[index] = x;
        offsetY[index] = y;
    }
    
    /**
     * Rotates (x, y) by angle degrees with the same cos and sin layout as Android's Matrix
     * rotation, so probes turn with the drawn image; at 90 the probe (0, -23) becomes (23, 0).
     */
    private static float rotateX(int angle, float x, float y) {
        return (float)((x * Math.cos(Math.toRadians(angle))) - (y * Math.sin(Math.toRadians(angle))));
    }
    
    private static float rotateY(int angle, float x, float y) {
        return (float)((y * Math.cos(Math.toRadians(angle))) + (x * Math.sin(Math.toRadians(angle))));
    }
    
    /**
     * Draws in slot order, so a sprite in a higher slot is painted over one in a lower slot.
     */
    static void drawAll(Canvas c) {
        for (int i = 0; i < AnimatedSprite.maxCount; i++) {
            if (AnimatedSprite.instances[i] != null) AnimatedSprite.instances[i].draw(c);
        }
    }
    
    /**
     * A slot is emptied only when update returns false; this class's update always returns true,
     * so here only remove clears a slot.
     */
    static void updateAll() {
        for (int i = 0; i < AnimatedSprite.maxCount; i++) {
            if (AnimatedSprite.instances[i] != null)
                if (!AnimatedSprite.instances[i].update()) AnimatedSprite.instances[i] = null;
        }
    }
    
    /**
     * The number must be a valid index into frames, because draw reads frames[num] without a
     * check.
     */
    public final void setFrame(int num) {
        this.frame = num;
    }
    
    @Override
    public void draw(Canvas c) {
        if (!visible) return;
        if (frames[frame] == null) return;
        // The bitmap is turned by angle about its own centre, then moved so that centre lands on
        // the world position minus the camera scroll.
        matrix.reset();
        matrix.postRotate(angle, halfWidth, halfHeight);
        matrix.postTranslate((x - halfWidth - GameState.scrollX), (y - halfHeight - GameState.scrollY));
        c.drawBitmap(frames[frame], matrix, paint);
    }
    
    @Override
    public boolean update() {
        // A behavior script replaces the position step, but acceleration and spin are still
        // applied after it.
        if (behavior != null) {
            behavior.step(); // call upon behavior script method for execution
        } else {
            this.x += this.velocityX; // move sprite
            this.y += this.velocityY;
        }
        this.velocityX += this.accelerationX; // update movement vector speed
        this.velocityY += this.accelerationY;
        
        angle += angularSpeed;
        
        return true;
    }
    
    public final boolean hitsPoint(float x, float y) {
        // The box test runs first so getPixel is only reached within half a size of the centre.
        return (Math.abs(x - this.x) < halfWidth && Math.abs(y - this.y) < halfHeight && frames[frame].getPixel((int)(x - this.x + halfWidth), (int)(y - this.y + halfHeight)) != 0);
    }
    
    /**
     * Only this sprite's probes are rotated; the crystal is treated as unrotated. Its box is
     * centred on its position, and its current frame is sampled at the probe's offset from the box
     * corner. The first probe that falls on a non-zero pixel ends the loop.
     */
    public final boolean collidesWith(Crystal d) {
        float boundsX = d.x;
        float boundsY = d.y;
        float halfWidth = d.halfWidth;
        float halfHeight = d.halfHeight;
        Bitmap img = d.frames[d.frameIndex];
        float probeX, probeY;
        boolean collided = false;
        
        for (int i = 0; i < 5; i++) {
            probeX = this.x + rotateX((int)angle, offsetX[i], offsetY[i]);
            probeY = this.y + rotateY((int)angle, offsetX[i], offsetY[i]);
            if (Math.abs(probeX - boundsX) < halfWidth && Math.abs(probeY - boundsY) < halfHeight && img.getPixel((int)(probeX - boundsX + halfWidth), (int)(probeY - boundsY + halfHeight)) != 0) {
                collided = true;
                break;
            }
        }
        
        return collided;
    }
    
    public final boolean collidesWith(EnemyList s) {
        float boundsX = s.x;
        float boundsY = s.y;
        float halfWidth = s.halfWidth;
        float halfHeight = s.halfHeight;
        // frame is a float on EnemyList and is truncated to pick the bitmap.
        Bitmap img = s.frames[(int)s.frame];
        float probeX, probeY;
        boolean collided = false;
        
        for (int i = 0; i < 5; i++) {
            probeX = this.x + rotateX((int)angle, offsetX[i], offsetY[i]);
            probeY = this.y + rotateY((int)angle, offsetX[i], offsetY[i]);
            if (Math.abs(probeX - boundsX) < halfWidth && Math.abs(probeY - boundsY) < halfHeight && img.getPixel((int)(probeX - boundsX + halfWidth), (int)(probeY - boundsY + halfHeight)) != 0) {
                collided = true;
                break;
            }
        }

        return collided;
    }
    public final boolean collidesWith(Asteroid m) {
        float boundsX = m.x;
        float boundsY = m.y;
        float halfWidth = m.halfWidth;
        float halfHeight = m.halfHeight;
        Bitmap img = m.frames[(int)(m.frame)];
        float probeX, probeY;
        boolean collided = false;
        
        for (int i = 0; i < 5; i++) {
            probeX = this.x + rotateX((int)angle, offsetX[i], offsetY[i]);
            probeY = this.y + rotateY((int)angle, offsetX[i], offsetY[i]);
            if (Math.abs(probeX - boundsX) < halfWidth && Math.abs(probeY - boundsY) < halfHeight && img.getPixel((int)(probeX - boundsX + halfWidth), (int)(probeY - boundsY + halfHeight)) != 0) {
                collided = true;
                break;
            }
        }

        return collided;
    }
    
    @Override
    public final void remove() {
        instances[this.index] = null;
    }
}
