package com.calrolix.SinisterPlanet;

/**
 * Pairs an opcode and its argument with the ScriptRunner that owns them.
 */
final class TileCoord {

    private ScriptRunner owner;

    int opcode;
    int argument;

    // -----------------------------------------------------------------------

    public TileCoord(ScriptRunner owner, int opcode, int argument) {
        this.owner = owner;
        this.opcode = opcode;
        this.argument = argument;
    }
}
