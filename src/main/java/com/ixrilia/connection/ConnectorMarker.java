/*
 * Empty marker interface; it declares no methods.
 */
package com.ixrilia.connection;

public interface ConnectorMarker
{
}
