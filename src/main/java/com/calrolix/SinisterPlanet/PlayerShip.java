/*
 * Player ship sprite driven by a state number that update advances once per tick and draw renders.
 * State 0 resets the ship to the world centre and starts an intro in state 1, where fadeTimer
 * falls from 4096 to 0. States 5 and 2 then lead to state 7, which becomes state 8 after 150
 * ticks. State 3 starts a separate sequence: state 4 grows the sprite through frames 9 to 18, then
 * state 9 waits 300 ticks and returns to state 0 once GameState.maxDistance is positive. In state
 * 8 each update also writes the position into the trail ring buffer.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public final class PlayerShip extends AnimatedSprite
{

    int state = 1;
    int stateTicks = 0;
    float thrust = 0;
    float rotationSpeed = 0;
    float friction = 0.99f;
    float gunAngle = 0;
    /**
     * Alpha of the glow overlay drawn in states 7 and 8; draw lowers it by 12 per frame until it
     * is no longer positive.
     */
    int flashAlpha = 0;
    private int fadeTimer;
    private int glowFrame = 19;
    private int haloFrame = 20;
    /**
     * Either 0 or 4, added to the body frame index so that setThrusting(true) draws the frames
     * four slots further on.
     */
    private int frameOffset = 0;
    private float offsetX2;
    private float offsetY2;
    private float frame2;
    private float frameStep;
    private float scaleX = 0.1f;
    private float scaleY = 0.1f;
    /**
     * Ring buffer of positions recorded in state 8, indexed by trailIndex modulo 1024; the entries
     * are created once in the constructor and reused.
     */
    Anchor[] trail = new Anchor[1024];
    int trailIndex = 0;
    private int countdown;
    private boolean fading = false;
    private final Paint paint2 = new Paint();
    private final Matrix matrix2 = new Matrix();
    private Bitmap[] explosionFrames;

    public PlayerShip(float startX, float startY, Drawable r,
            Bitmap[] explosionFrames)
    {
    	super(startX, startY, r);
        for (int i = 0; i < 1024; i++) trail[i] = new Anchor(this);
        this.explosionFrames = explosionFrames;
    }

    @Override
    public final void draw(Canvas canvas)
    {
        if (!visible) return;
        if (state == 1)
        {
            // Sixteen half-scale copies of frame 8 are drawn. f takes 8, 4, 2 and 1, exact in
            // float so the != 0.5 test ends the loop, and each pass offsets four copies left,
            // right, up and down by fadeTimer / f. At fadeTimer 4096 the offsets are 512, 1024,
            // 2048 and 4096 pixels, shrinking to 0 as the intro counts down.
            scaleX = scaleY = 0.5f;
            for (float f = 8f; f != 0.5; f /= 2f)
            {
                // Each translation is divided by the scale because the postScale that follows
                // multiplies it back, so the bitmap's centre lands at x - scrollX, y - scrollY
                // while only the image itself is scaled.
                matrix2.reset();
                matrix2.postTranslate(-halfWidth, -halfHeight);
                matrix2.postRotate(angle, 0, 0);
                matrix2.postTranslate(
                        (x - fadeTimer / f - GameState.scrollX) / scaleX,
                        (y + -GameState.scrollY) / scaleY);
                matrix2.postScale(scaleX, scaleY);
                canvas.drawBitmap(frames[8], matrix2, paint2);

                matrix2.reset();
                matrix2.postTranslate(-halfWidth, -halfHeight);
                matrix2.postRotate(angle, 0, 0);
                matrix2.postTranslate(
                        (x + fadeTimer / f - GameState.scrollX) / scaleX,
                        (y - GameState.scrollY) / scaleY);
                matrix2.postScale(scaleX, scaleY);
                canvas.drawBitmap(frames[8], matrix2, paint2);

                matrix2.reset();
                matrix2.postTranslate(-halfWidth, -halfHeight);
                matrix2.postRotate(angle, 0, 0);
                matrix2.postTranslate((x - GameState.scrollX) / scaleX,
                        (y - fadeTimer / f + -GameState.scrollY) / scaleY);
                matrix2.postScale(scaleX, scaleY);
                canvas.drawBitmap(frames[8], matrix2, paint2);

                matrix2.reset();
                matrix2.postTranslate(-halfWidth, -halfHeight);
                matrix2.postRotate(angle, 0, 0);
                matrix2.postTranslate((x - GameState.scrollX) / scaleX,
                        (y + fadeTimer / f - GameState.scrollY) / scaleY);
                matrix2.postScale(scaleX, scaleY);
                canvas.drawBitmap(frames[8], matrix2, paint2);
            }
        }
        if (state == 4)
        {
            // Draws frame2, which update moves from 9 past 18 while scaleX grows 2% per tick.
            matrix2.reset();
            matrix2.postTranslate(-halfWidth, -halfHeight);
            matrix2.postRotate(angle, 0, 0);
            matrix2.postTranslate((x - GameState.scrollX) / scaleX,
                    (y + -GameState.scrollY) / scaleY);
            matrix2.postScale(scaleX, scaleY);
            canvas.drawBitmap(frames[(int) frame2], matrix2, paint2);
        }
        if ((state == 8 || state == 7) && frames[(int) frame2] != null)
        {
            if (GameState.baseAttack)
            {
                matrix2.reset();
                matrix2.postTranslate(-halfWidth, -halfHeight);
                matrix2.postRotate(angle, 0, 0);
                matrix2.postTranslate((x - GameState.scrollX + 16) / scaleX,
                        (y - GameState.scrollY + 16) / scaleY);
                matrix2.postScale(scaleX, scaleY);
                canvas.drawBitmap(frames[haloFrame], matrix2, paint2);
            }
            // Alpha switches every two ticks between 0 and 255 (ticks 0 to 1 hidden, 2 to 3 shown)
            // and applies to the draws that follow until it is reset to 255 below.
            if (state == 7) paint2.setAlpha((stateTicks / 2 % 2) * 255);

            // Explosion frame advances every 32 units of thrust and is clamped to frame 3, so
            // explosionFrames needs at least four entries.
            int frame = Math.min(3, (int) (this.thrust / 32f));
            matrix2.reset();
            matrix2.postTranslate(-halfWidth, -halfHeight);
            matrix2.postRotate(angle, 0, 0);
            matrix2.postTranslate((x - GameState.scrollX) / scaleX,
                    (y - GameState.scrollY) / scaleY);
            matrix2.postScale(scaleX, scaleY);
            canvas.drawBitmap(explosionFrames[frame], matrix2, paint2);

            matrix2.reset();
            matrix2.postTranslate(-halfWidth, -halfHeight);
            matrix2.postRotate(angle, 0, 0);
            matrix2.postTranslate((x - GameState.scrollX) / scaleX,
                    (y - GameState.scrollY) / scaleY);
            matrix2.postScale(scaleX, scaleY);
            canvas.drawBitmap(frames[((int) frame2) + frameOffset], matrix2,
                    paint2);

            if (this.flashAlpha > 0)
            {
                paint2.setAlpha(flashAlpha);
                canvas.drawBitmap(frames[glowFrame], matrix2, paint2);
                // A flash starting at 255 is drawn for 22 frames before flashAlpha stops being
                // positive.
                flashAlpha -= 12;
            }
            paint2.setAlpha(255);
        }
    }

    public final void setThrusting(boolean lower)
    {
        if (lower) frameOffset = 4;
        else frameOffset = 0;
    }

    @Override
    public final boolean update()
    {
        switch (state)
        {
            // Resets to the centre of the world and restarts the intro.
            case 0:
                this.setFrame(7);
                this.angle = 0;
                x = GameState.worldWidth / 2;
                y = GameState.worldHeight / 2;
                this.velocityX = 0;
                this.velocityY = 0;
                this.scaleX = 1f;
                this.scaleY = 1f;
                this.offsetX2 = 0;
                this.offsetY2 = 0;
                // 4096 is a multiple of 32, so state 1 hits its exact comparisons: 2048 after 64
                // ticks, 320 after 118, and 0 after 128.
                this.fadeTimer = 4096;
                this.frame2 = 0;
                // frameStep is only set here, so the frame animation in states 7 and 8 relies on
                // state 0 having run first.
                this.frameStep = 0.2f;
                state = 1;
                break;
            case 1:
                fadeTimer -= 32;
                if (fadeTimer == 2048)
                    SoundManager.playSound(R.raw.glass, 1.0f);
                if (fadeTimer == 320)
                    SoundManager.play(R.raw.glass, 500L);
                if (fadeTimer <= 0) state = 5;
                break;
            case 2:
                setFrame((int) frame2);
                this.scaleX = 1f;
                this.scaleY = 1f;
                // Ends in state 7 with stateTicks at 0, so the 150-tick count starts here.
                state++;
                stateTicks = 0;
                state = 7;
                break;
            case 3:
                this.frame2 = 9;
                this.angle = 0;
                this.velocityX = 0;
                this.velocityY = 0;
                this.scaleX = 1f;
                this.scaleY = 1f;
                this.offsetX2 = 0;
                this.offsetY2 = 0;
                state = 4;
                break;
            case 4:
                // About 46 ticks take frame2 from 9 past 18, by which time the scale has grown to
                // roughly 2.5.
                scaleX *= 1.02;
                scaleY *= 1.02;
                frame2 += 0.2f;
                if (frame2 > 18)
                {
                    state = 9;
                    countdown = 300;
                }
                break;
            case 5:
                this.scaleX = 1f;
                this.scaleY = 1f;
                this.setFrame(0);
                state = 2;
                break;
            case 7:
            case 8:
                frame2 += frameStep;
                // Ping-pongs the frame between 0 and 4: on overshoot the step is reversed and
                // reapplied, undoing the last move, so 4.2 goes back to 4.0.
                if (frame2 < 0 || frame2 > 4)
                {
                    frameStep *= -1;
                    frame2 += frameStep;
                }
                stateTicks++;
                if (stateTicks > 150) state = 8;
                // Within 64 units of any world edge the velocity is pushed inward by 1% of the
                // overshoot each tick; at x = 14 velocityX gains 0.5.
                if (this.x < 64) this.velocityX += (64 - this.x) / 100f;
                if (this.y < 64) this.velocityY += (64 - this.y) / 100f;
                if (this.x > GameState.worldWidth - 64)
                        this.velocityX += (GameState.worldWidth - 64 - this.x)
                        / 100f;
                if (this.y > GameState.worldHeight - 64)
                        this.velocityY += (GameState.worldHeight - 64 - this.y)
                        / 100f;
                break;
            case 9:
                countdown--;
                // After the 300 ticks the ship stays here until maxDistance is positive, then
                // resets through state 0.
                if (countdown <= 0 && GameState.maxDistance > 0)
                    state = 0;
                break;
        }

        if (state == 8)
        {
            // record the current position in the trail ring buffer
            Anchor particle = this.trail[(trailIndex++) % 1024];
            particle.x = x;
            particle.y = y;
        }

        // The sprite's own update runs every tick whatever the state, and its result is returned.
        return super.update();
    }
}
