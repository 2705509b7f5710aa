/*
 * Cuts a Drawable into square tiles 512 pixels wide, scaled by GameState.zoom. It then draws one
 * tile, rotated and scaled, at a world position offset by the scroll. The constructor renders the
 * drawable into one bitmap, slices it row by row into tiles, and places the sprite in the single
 * static slot. Each update moves the sprite by its velocity, or runs a ScriptRunner when one is
 * set, and lets its scale creep toward maxScale. update always returns true, so a sprite leaves
 * its slot through remove or when a new sprite takes the slot.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

//-----------------------------------------------------------------------------
// PlanetSprite is an image cut into tiles that has translation, rotation
// and scale properties

public final class PlanetSprite extends Particle {

    /**
     * Replaced in the constructor by an array sized to the number of whole tiles.
     */
    private Bitmap[] tiles = new Bitmap[128];
    private float angle = 0;

    /**
     * Index of the tile that draw shows; the constructor sets it to 0.
     */
    private int currentFrame;
    private int tileCount;
    private float halfTileWidth;
    private float halfTileHeight;

    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();

    /**
     * Only one sprite slot exists, so every new PlanetSprite takes slot 0 and replaces the previous
     * one.
     */
    private static int MAX_SPRITES = 1;
    public static PlanetSprite[] sprites = new PlanetSprite[MAX_SPRITES];

    float scaleX;
    float scaleY;
    /**
     * Ceiling for the slow growth in update; it starts equal to the scalex passed in.
     */
    float maxScale;

    private ScriptRunner behavior = null;
    private EmptyHolder2[] particles2 = new EmptyHolder2[5];

    //-------------------------------------------------------------------------
    public PlanetSprite(float x, float y, float angle, Drawable bmp,
                       float scalex, float scaley) {

        super(x, y, 0, 0, 0, 0, 0, 0, 0, angle, 0, 1, 0, false);

        int tileX = 0, tileY = 0;
        int maxWidth = 512;
        int maxHeight = 512;
        // The compound assignment truncates back to int: at zoom 1.5 tiles are 768 pixels square,
        // and at zoom 0.75 they are 384.
        maxWidth *= GameState.zoom;
        maxHeight *= GameState.zoom;
        currentFrame = 0;

        this.tileCount = tiles.length;

        // Store half the tile width and height
        halfTileWidth = maxWidth / 2;
        // draw shifts the tile by these halves so that rotation turns it about its centre.
        halfTileHeight = maxHeight / 2;

        scaleX = scalex;
        scaleY = scaley;
        maxScale = scalex;

        int i = 0;

        while (sprites[i] != null && i < MAX_SPRITES - 1) i++;
        sprites[i] = this;
        index = i;

        int drawableWidth = bmp.getIntrinsicWidth();
        int drawableHeight = bmp.getIntrinsicHeight();

        tileX = 0;
        tileY = 0;
        int currentTile = 0;

        // Integer division sizes the array to whole tiles only, and the loops below cut only whole
        // tiles; a partial tile at the right or bottom edge is left out.
        tiles = new Bitmap[(drawableWidth / maxWidth) * (drawableHeight / maxHeight)];

        // The drawable is painted once into a full-size RGB_565 bitmap, which has no alpha
        // channel, so each tile can be copied from it by offset.
        Bitmap tempBitmap = Bitmap.createBitmap(drawableWidth, drawableHeight,
                Bitmap.Config.RGB_565);
        Canvas tempCanvas = new Canvas(tempBitmap);
        bmp.setBounds(0, 0, drawableWidth, drawableHeight);
        bmp.draw(tempCanvas);

        // Tiles are cut row by row, left to right: a 1024 by 1536 drawable at zoom 1 gives 6
        // tiles, with column c of row r stored at index r * 2 + c.
        while (tileY + maxHeight <= drawableHeight) {
            while (tileX + maxWidth <= drawableWidth) {
                tiles[currentTile] = Bitmap.createBitmap(maxWidth, maxHeight,
                        Bitmap.Config.RGB_565);
                Canvas tempCanvas2 = new Canvas(tiles[currentTile]);
                // Drawing the source at minus the tile's corner puts that region at the tile's
                // origin.
                tempCanvas2.drawBitmap(tempBitmap, -tileX, -tileY, paint);
                tileX += maxWidth;
                currentTile++;
            }
            tileX = 0;
            tileY += maxHeight;
        }
    }

    //-------------------------------------------------------------------------
    static void drawAll(Canvas canvas) {
        for (int i = 0; i < MAX_SPRITES; i++) {
            if (sprites[i] != null) sprites[i].draw(canvas);
        }
    }
    //-------------------------------------------------------------------------
    // update entire collection
    static void updateAll() {
        for (int i = 0; i < MAX_SPRITES; i++) {
            if (sprites[i] != null) {
                // update returns true, so the slot is kept here; removal goes through remove.
                if (!sprites[i].update()) sprites[i] = null;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (visible) {
            if (tiles[currentFrame] != null) {
                paint.setAlpha(255);
                matrix.reset();
                // Centre the tile on the origin, rotate it, move it to the scroll-adjusted
                // position divided by the scale, then scale everything. The division cancels the
                // final scale for the position, so the tile centre lands at x - scrollX, y -
                // scrollY while its size is multiplied by scaleX and scaleY.
                matrix.postTranslate(-halfTileWidth, -halfTileHeight);
                matrix.postRotate(angle, 0, 0);
                matrix.postTranslate((x - GameState.scrollX) / scaleX, (y - GameState.scrollY) / scaleY);
                matrix.postScale(scaleX, scaleY);
                canvas.drawBitmap(tiles[currentFrame], matrix, paint);
            }
        }
    }

    //-------------------------------------------------------------------------
    @Override
    public boolean update() {
        // A ScriptRunner, when set, replaces the velocity step; acceleration is applied either
        // way.
        if (behavior != null) {
            behavior.step();
        } else {
            x += velocityX;
            y += velocityY;
        }
        velocityX += accelerationX;
        velocityY += accelerationY;

        // Multiplies both scales by 1.0002 per update while scaleX is below maxScale, so scaleX
        // can pass maxScale by at most one step.
        if (scaleX < maxScale) {
            scaleX *= 1.0002f;
            scaleY *= 1.0002f;
        }

        return true;
    }

    @Override
    public void remove() {
        // Clears the slot recorded in index, which is 0 because only one slot exists.
        sprites[index] = null;
    }

}
