package com.calrolix.SinisterPlanet;

public final class RandomUtil {
   
    /**
     * The result runs from min up to, but normally not reaching, max; max below min gives values
     * between max and min.
     */
    public static float randomFloat(float min, float max) {
        return (float)Math.random() * (max - min) + min;
    }
    
    public static int randomInt(int min, int max) {
        // max is excluded and the cast truncates, so randomInt(0, 4) gives 0, 1, 2 or 3.
        return (int)(Math.random() * ((float)max - min) + (float)min);
    }
    
    public static int angleBetween(int srcX, int srcY, int destX, int destY) {
        
        // The ratio is dy/dx, so equal X coordinates divide by zero in float and atan gives plus
        // or minus 90 degrees; the branches below take exact horizontal and vertical offsets too,
        // and straight up comes out as 360, folded to 0.
        double angle = Math.toDegrees(Math.atan((float)(srcY - destY) / (srcX - destX)));
        
        if (destX > srcX && destY <= srcY) angle += 90;
        if (destX <= srcX && destY < srcY) angle += 270;
        if (destX > srcX && destY > srcY) angle += 90;
        if (destX <= srcX && destY >= srcY) angle += 270;
        
        return (int)angle % 360;
    }
}
