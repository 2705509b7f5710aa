/*
 * Lays out a set of labelled buttons once, in the constructor, then hit-tests points against them
 * and draws them. The constructor measures each label and stores each button's top-left corner. Up
 * to four labels form one centred column, and more labels form two columns. itemAt records which
 * button holds a point in selected, and draw reads selected to highlight that button. All menus
 * share one static Paint, which draw resets to the right font, size and colours for each button.
 */
package com.calrolix.SinisterPlanet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

//-----------------------------------------------------------------------------
// MenuView is a menu of buttons that can be used for a GUI

public final class MenuView {

    private int textSize;
    private float fontSpacing;
    private int cursor = 0;
    private int buttonWidth;
    private int buttonHeight;
    private int spacing;
    private float bgHeight;
    private Matrix matrix = new Matrix();

    private Bitmap background;
    /**
     * Top of the first button row; unlike the button sizes, it is not scaled by zoomY.
     */
    private float startY = 16;
    private float[] buttonY;
    private float[] buttonX;
    private float[] textOffsets;
    private float[] labelWidths;

    private String selectedLabel = "";
    private Typeface typeface;
    private Context context;
    /**
     * -1 means no button is selected.
     */
    int selected = -1;
    static Paint paint;
    /**
     * Set at the end of the constructor; itemAt and draw do nothing until it is true.
     */
    boolean ready = false;

    String[] labels;

    //-------------------------------------------------------------------------
    public MenuView(Bitmap bm, String[] labels, Typeface typeface, Context context) {

        if (paint == null) paint = new Paint();

        this.typeface = typeface;
        this.labels = labels;
        this.background = bm;
        // Button size and gap scale with GameState.zoomY: at zoomY 1 a button is 240 by 64, with
        // 16 between buttons.
        this.buttonHeight = (int) (64 * GameState.zoomY);
        this.buttonWidth = (int) (240 * GameState.zoomY);
        this.spacing = (int) (16 * GameState.zoomY);
        bgHeight = bm.getHeight();
        this.context = context;

        paint.setTypeface(typeface);
        paint.setTextSize(14 * GameState.zoomY);
        textSize = (int) (14 * GameState.zoomY);
        // Read after the text size is set, so it matches the drawn labels; draw uses half of it to
        // centre text vertically.
        fontSpacing = paint.getFontSpacing();

        buttonX = new float[labels.length];
        buttonY = new float[labels.length];
        textOffsets = new float[labels.length];
        labelWidths = new float[labels.length];
        int y = (int) startY;
        if (labels.length > 4) {
            // Two columns straddle GameState.credits / 2 with a gap of two spacings: at zoomY 1
            // with credits / 2 of 400, left buttons span 144 to 384 and right buttons span 416 to
            // 656.
            int x = GameState.credits / 2 - buttonWidth - spacing;
            // Starts one row above startY because each even index moves down a row before placing
            // its button, so labels 0 and 1 share the first row at startY.
            y -= buttonHeight + spacing;
            for (int i = 0; i < labels.length; i++) {
                if (i % 2 == 0) {
                    y += buttonHeight + spacing;
                    buttonX[i] = x;
                } else
                    buttonX[i] = x + buttonWidth + spacing + spacing;
                buttonY[i] = y;
                labelWidths[i] = paint.measureText(labels[i]);
            }
        } else {
            // One column centred on GameState.credits / 2; at zoomY 1 the rows start at 16, 96,
            // 176 and so on.
            int x = GameState.credits / 2 - buttonWidth / 2;
            for (int i = 0; i < labels.length; i++) {
                buttonY[i] = y;
                buttonX[i] = x;
                y += buttonHeight + spacing;
                labelWidths[i] = paint.measureText(labels[i]);
            }
        }
        ready = true;
    }

    //-------------------------------------------------------------------------
    public String itemAt(int x, int y) {
        // Selection is cleared first, so a point outside every button returns an empty string and
        // leaves selected at -1.
        selectedLabel = "";
        selected = -1;
        if (ready) {
            for (int i = 0; i < labels.length; i++) {
                // Points on a button's edge count as inside.
                if (y >= buttonY[i] && y <= buttonY[i] + buttonHeight &&
                        x >= buttonX[i] && x <= buttonX[i] + buttonWidth) {
                    selectedLabel = labels[i];
                    selected = i;
                }
            }
        }
        return selectedLabel;
    }

    //-------------------------------------------------------------------------
    public void draw(Canvas canvas) {
        if (ready) {
            for (int i = 0; i < labels.length; i++) {
                // The selected button gets a light translucent fill and the others a darker one,
                // then every button gets a half-opaque white outline.
                if (selected == i)
                    paint.setARGB(32, 255, 255, 255);
                else
                    paint.setARGB(64, 0, 0, 0);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(buttonX[i], buttonY[i], buttonX[i] + buttonWidth,
                        buttonY[i] + buttonHeight, paint);
                paint.setARGB(128, 255, 255, 255);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(buttonX[i], buttonY[i], buttonX[i] + buttonWidth,
                        buttonY[i] + buttonHeight, paint);
                // Typeface and size are set again because every MenuView constructor sets its own
                // typeface and size on the shared Paint.
                paint.setTypeface(typeface);
                paint.setTextSize(textSize);
                paint.setARGB(255, 255, 255, 255);
                // Centres the label: x is the button middle minus half the measured label width,
                // and the baseline sits half a font spacing below the button middle.
                canvas.drawText(labels[i], buttonX[i] + (buttonWidth / 2) -
                        (labelWidths[i] / 2), (buttonY[i] + (buttonHeight / 2)) + (fontSpacing / 2), paint);
            }
        }
    }

}
