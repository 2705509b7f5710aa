/*
 * Holds a code table's settings plus parallel arrays of symbol names and values. setLength
 * allocates both arrays, and setCodeLength derives the signed value range returned by getMinValue
 * and getMaxValue.
 */
package com.ixrilia.connection;

/**
 * Holds the settings of a code table together with its symbol names and
 * symbol values. The value range is derived from the code length.
 */
public final class CodeTable {

    private int flags;

    private int height;

    private int width;

    private int level;

    private int count;

    private int codeLength;

    private int mode;

    private int stride;

    private int offsetX;

    private int offsetY;

    private int length;

    private int depth;

    private int quality;

    private String label;

    private int scale;

    private int[] symbolValues;

    private String[] symbolNames;

    private int minValue;

    private int maxValue;

    private int rangeLow;

    private int rangeMid;

    private int rangeHigh;

    CodeTable() {
    }

    /**
     * Doubles from 2 once per power above 1, so powerOfTwo(3) goes 2, 4, 8. For power 1 or less
     * the loop never runs and the result is 2.
     */
    private static int powerOfTwo(int power) {
        int result = 2;

        for (int i = 1; i < power; ++i) {
            result = result * 2;
        }

        return result;
    }

    public final int getFlags() {
        return flags;
    }

    final void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Index must be below the length last passed to setLength. Until a positive setLength, the
     * arrays are null.
     */
    final void setSymbolValue(int index, int value) {
        symbolValues[index] = value;
    }

    final void setSymbolName(int index, String symbol) {
        symbolNames[index] = symbol;
    }

    final void setLabel(String label) {
        this.label = label;
    }

    public final int getWidth() {
        return width;
    }

    final void setWidth(int width) {
        this.width = width;
    }

    public final int getStride() {
        return stride;
    }

    final void setHeight(int height) {
        this.height = height;
    }

    public final int getLength() {
        return length;
    }

    final void setDepth(int depth) {
        this.depth = depth;
    }

    public final int getCount() {
        return count;
    }

    final void setQuality(int quality) {
        this.quality = quality;
    }

    final int getMinValue() {
        return minValue;
    }

    final void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    final int getMaxValue() {
        return maxValue;
    }

    final void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public final int getLevel() {
        return level;
    }

    final void setStride(int stride) {
        this.stride = stride;
    }

    public final int getScale() {
        return scale;
    }

    final void setLength(int length) {
        this.length = length;
        // A zero or negative length keeps the previous arrays. Each positive call replaces both
        // arrays with empty ones, dropping any symbols set before.
        if (length > 0) {
            symbolNames = new String[length];
            symbolValues = new int[length];
        }
    }

    public final int getMode() {
        return mode;
    }

    final void setCount(int count) {
        this.count = count;
    }

    final boolean isDynamic() {
        // True when no positive count is set or when a positive code length is set.
        return (count <= 0 || codeLength > 0);
    }

    final void setCodeLength(int codeLength) {
        this.codeLength = codeLength;
        // Gives the two's-complement range of codeLength bits. For codeLength 8, powerOfTwo(7) is
        // 128, so the range is -128 to 127.
        minValue = -powerOfTwo(codeLength - 1);
        maxValue = powerOfTwo(codeLength - 1) - 1;
    }

    final void setLevel(int level) {
        this.level = level;
    }

    final void setScale(int scale) {
        this.scale = scale;
    }

    final void setMode(int mode) {
        this.mode = mode;
    }

    public final int mapKeyCode(int index) {
        // Same index bounds as setSymbolValue.
        return symbolValues[index];
    }

    final void setRangeLow(int rangeLow) {
        this.rangeLow = rangeLow;
    }

    final void setRangeMid(int rangeMid) {
        this.rangeMid = rangeMid;
    }

    final void setRangeHigh(int rangeHigh) {
        this.rangeHigh = rangeHigh;
    }

}
