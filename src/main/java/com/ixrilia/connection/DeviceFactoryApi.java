/*
 * Platform factory loaded by DeviceFactory to create connectors and device searches.
 */
package com.ixrilia.connection;

interface DeviceFactoryApi
{

    Connector createConnector(String name, String uri);
    
    DeviceSearch createSearch();
    
}
