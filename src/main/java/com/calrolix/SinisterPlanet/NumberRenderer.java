/*
 * Draws an integer as a row of digit bitmaps, left to right from the given position, optionally
 * after a leader bitmap. The number must not be negative, since each digit indexes digitBitmaps
 * directly.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class NumberRenderer
{

    /**
     * Shared scratch buffer, so draw is not reentrant; numbers with more than 8 digits
     * overflow it.
     */
    private static int[] digits = new int[8];

    public static void draw(Canvas canvas, Paint paint, int number,
            Bitmap[] digitBitmaps, int left, int top, int numXSpacing,
            boolean showLeader, Bitmap leader)
    {

        int digitCount = 0;
        int digitValue;

        // Digits are taken least significant first; zero produces none here and gets its single 0
        // from the padding below.
        while (number != 0)
        {
            digitValue = number % 10;
            digits[digitCount] = digitValue;
            number /= 10;
            digitCount++;
        }
        while (digitCount < 7)
            digits[digitCount++] = 0;

        // skip leading zeros, keeping at least one digit
        digitCount -= 1;
        // For 305 the buffer is 5,0,3,0,0,0,0 and digitCount goes from 7 to 6, then down to 2, so
        // the loop below draws 3, 0, 5.
        while (digitCount > 0 && digits[digitCount] == 0)
            digitCount--;

        if (showLeader)
        {
            canvas.drawBitmap(leader, left, top - 1, paint);
            // The leader takes one and a half digit widths, e.g. 12 pixels for a spacing of 8.
            left += numXSpacing + numXSpacing / 2;
        }

        for (int i = digitCount; i >= 0; i--)
        {
            canvas.drawBitmap(digitBitmaps[digits[i]], left, top, paint);
            left += numXSpacing;
        }
    }
}
