package com.calrolix.SinisterPlanet;

/**
 * Pairs a column and row with the ScriptRunner that owns them.
 */
final class TileCoord {

    private ScriptRunner owner;

    int col;
    int row;

    // -----------------------------------------------------------------------

    public TileCoord(ScriptRunner owner, int col, int row) {
        this.owner = owner;
        this.col = col;
        this.row = row;
    }
}
