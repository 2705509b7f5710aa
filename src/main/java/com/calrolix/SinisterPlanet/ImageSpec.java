/*
 * Holds an image's name, path and pixel width and height; name is private and not read within this
 * class.
 */
package com.calrolix.SinisterPlanet;

public final class ImageSpec
{
    private String name;
    String path;
    int width;
    int height;
    
    ImageSpec(String name, String path, int width, int height)
    {
        this.name = name;
        this.path = path;
        this.width = width;
        this.height = height;
    }
}
