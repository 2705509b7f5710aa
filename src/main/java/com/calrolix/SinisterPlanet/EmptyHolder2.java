/*
 * Declares a final class with no fields or methods.
 */
package com.calrolix.SinisterPlanet;

final class EmptyHolder2
{
}
