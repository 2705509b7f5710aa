package com.ixrilia.connection;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Android-specific class for saving and retrieving connector information using a shared preference
 */
public final class PrefsConnectorStore implements ConnectorStore {

    private final SharedPreferences prefs;
    /**
     * Maps each Context to its store, so repeated calls with the same context share one instance.
     * Entries are never removed, so every context is kept reachable.
     */
    private final static Hashtable instances = new Hashtable();
    
    /**
     * Get an instance of the store for the given context
     * @param context - the context owning the shared preferences
     * @return - the store for that context
     */
    public static ConnectorStore getInstance( Context context ) {
        // The check and the put are two separate steps, so concurrent first calls may each create
        // a store.
        if (!instances.containsKey(context)) {
            PrefsConnectorStore store = new PrefsConnectorStore( context );
            instances.put(context, store);
        }
        return (PrefsConnectorStore) instances.get(context);
    }

    private PrefsConnectorStore( Context context ) {
        prefs = context.getSharedPreferences( "com.ixrilia.zc.lzp", Context.MODE_PRIVATE );
    }
    
    /**
     * Reverse the escape() method
     * @param source - the escaped text
     * @return - the text without escape characters
     */
    private static String unescape( String source ) {
        StringBuffer sb = new StringBuffer();
        char c = 0;
        int i=0;
        while (i < source.length()) {
            c = source.charAt(i);
            if (c == '\\') {
                // A backslash at the very end of the string makes charAt throw.
                c = source.charAt(++i);
            }
            sb.append(c);
            ++i;
        }
        return sb.toString();
    }

    /**
     * Escape the '|' and '\' character
     * @param source - the text to escape
     * @return - the escaped text
     */
    private static String escape( String source ) {
        StringBuffer sb = new StringBuffer();
        char c = 0;
        int i;
        for (i=0; i<source.length(); ++i) {
            c = source.charAt(i);
            // There is no break after the escape append, so the case falls through and then
            // appends the character itself. For example, "a|b" becomes "a\|b".
            switch(c) {
                case '\\':
                case '|':
                    sb.append('\\');
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Get a connector by it's slot
     * @param slot - the slot to read
     * @return - the connector, or null if there is not a connector in that slot
     */
    @Override
    public Connector getConnector( int slot ) {
        String key = "zp.lc." + slot;
        String value = prefs.getString( key, null );
        Connector conn = null;
        if (value != null) {
            // Looks for the first '|' with an even number of backslashes in front of it; that is the
            // separator between name and URI.
            int j = value.indexOf('|');
            while(j != -1) {
                int k = j;
                while (k > 0 && value.charAt(k-1) == '\\') {
                    --k;
                }
                if ((j - k) % 2 == 0) {
                    break;
                }
                j = value.indexOf('|', j+1);
            }
            // A value with no unescaped separator leaves conn null.
            if (j != -1) {
                String name = unescape( value.substring( 0, j ));
                String uri = unescape( value.substring( j+1 ));
                conn = DeviceFactory.createConnector( name, uri );
            }
        }
        return conn;
    }

    /**
     * Get a list of all connectors currently stored in this store
     * @return - an empty Vector
     */
    @Override
    public Vector listConnectors() {
        // Always returns a new empty Vector; stored slots are not listed.
        return new Vector();
    }

    /**
     * Set a connector for the indicated slot
     * @param slot - the slot to write
     * @param conn - the connector to save, or null to clear the slot
     */
    @Override
    public void setConnector(int slot, Connector conn) {
        String key = "zp.lc." + slot;
        if (conn == null) {
            // Clearing a slot removes the key; an empty value is not stored.
            prefs.edit().remove( key ).commit();
        } else {
            StringBuffer value = new StringBuffer();
            value.append( escape( conn.getName() ));
            value.append( '|' );
            value.append( escape( conn.getUri() ));
            
            // commit() writes synchronously and returns a success flag, which is ignored here.
            prefs.edit().putString( key, value.toString() ).commit();
        }
    }

    /**
     * Set the autoconnect flag for this store
     * @param autoConnect - true to enable autoconnect
     */
    @Override
    public void setAutoConnect(boolean autoConnect) {
        prefs.edit().putBoolean("zc-ac-enabled", autoConnect).commit();
    }

    /**
     * Get the autoconnect flag for this store
     * @return - true if autoconnect is enabled
     */
    @Override
    public boolean isAutoConnect() {
        // Default to true
        return prefs.getBoolean("zc-ac-enabled", true);
    }

}
