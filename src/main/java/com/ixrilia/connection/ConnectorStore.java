package com.ixrilia.connection;

import java.util.Vector;

/**
 * A connector store saves the logical connection infromation of a Connector.
 * In this way a new Connector instance may be recovered and initialized
 * based on the previous Connector instance.
 * 
 * {@link PrefsConnectorStore}
 */
public interface ConnectorStore {
    
    /**
     * Retrieves the logical connector that exists in the given stotr slot ID.
     * @param slotId The ID of slot to retrieve the connector from
     * @return The connector in the given slot or null if no such connector exists.
     */
    public Connector getConnector( int slotId );
    
    /**
     * Lists stored connectors. PrefsConnectorStore always returns an empty Vector.
     */
    public Vector listConnectors();
    
    /**
     * Saves a connector into a given storage slot ID.
     * @param slotId The storage slot to save the connector to.
     * @param connector The logical connector to save.
     */
    public void setConnector( int slotId, Connector connector );
    
    /**
     * Sets if auto-connected mode is enabled for the application.
     * @param autoConnect True to enable auto-connect.
     */
    public void setAutoConnect( boolean autoConnect );
    
    /**
     * Retrieves if the auto-connect mode is enabled for the application.
     * @return True if auto-connect is enabled, false if it is disabled.
     */
    public boolean isAutoConnect();
    
}
