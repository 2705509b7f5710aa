package com.ixrilia.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An implementation of the Connector interface for Android using
 * Bluetooth Serial Port Profile or Radio Frequency Communication.
 * A Bluetooth device is specified by a Bluetooth friendly name and URI.
 * The URI used by this class is a btspp URI whose 12 hex digits after
 * the scheme give the device address.
 */
class BtSppConnector
implements Connector
{

    private static final String TAG = BtSppConnector.class.getSimpleName();

    /**
     * URI scheme for Bluetooth Serial Port Profile (SPP).
     */
    private static final String kURISchemeForSPP = "btspp:";
    
    
    /**
     * volatile, so isConnected on other threads sees the result of connect and disconnect.
     */
    private volatile BluetoothSocket sock;
    
    private final BluetoothAdapter adapter;

    /**
     * Human friendly device name.
     */
    private String name;
    
    /**
     * URI holding the Bluetooth MAC address of the device.
     */
    private String uri;
    
    /**
     * Stream used for writing to the device.
     */
    private OutputStream out;
    
    /**
     * Stream used for reading from the device.
     */
    private DataInputStream in;

    
    /**
     * Constructs a new connector with a known friendly name and URI.
     * 
     * @param  name  User friendly name of the Bluetooth device.
     * @param  uri  URI of the Bluetooth device of the form
     *  btspp://10AF26D8A62E
     */
    public BtSppConnector(String name, String uri)
    {
        super();
        this.name = name;
        this.uri = uri;
        
        this.adapter = p.getAdapter();
    }

    
    
    /**
     * Builds the Bluetooth device from the provided URI.
     * 
     * @return The Bluetooth device for the URI.
     * @throws java.io.IOException if Bluetooth is disabled or no device
     *  could be resolved.
     */ 
    private BluetoothDevice resolveDevice() throws IOException
    {
        StringBuffer b;
        String s;
        String btAddress;
        int i;
        
        btAddress = null;
        BluetoothDevice dev = null;

        if (this.uri != null) {
            if (this.uri!=null && this.uri.length()>=kURISchemeForSPP.length() && this.uri.substring(0,kURISchemeForSPP.length()).equalsIgnoreCase(kURISchemeForSPP))
                btAddress = this.uri.substring(kURISchemeForSPP.length() + 2, kURISchemeForSPP.length() + 2 + 12);
            b = new StringBuffer();
            for (i = 0; i < 6; ++i) {
                s = btAddress.substring(i * 2, i * 2 + 2);
                b.append(s);
                // Rebuilds the colon form, so "112233445566" becomes "11:22:33:44:55:66".
                if (i < 5 /* size - 1 */) {
                    b.append(":");
                }
            }
            if (adapter.isEnabled()) {
                // getRemoteDevice requires uppercase hex in this form.
                String input = b.toString().toUpperCase();
                dev = adapter.getRemoteDevice(input);
            } else {
                // Bluetooth is not enabled
                throw new IOException();
            }
        }
        if (dev == null) {
            throw new IOException();
        }
        return dev;
    }
    
    /**
     * Closes the input stream, the output stream and the socket in that order. Each close is
     * attempted and nulled even if an earlier one fails; the last failure is rethrown.
     */
    private void closeStreams() throws IOException {
        IOException err = null;
        if (in!=null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                err = e;
            }
            in = null;
        }
        if (out!=null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                err = e;
            }
            out = null;
        }
        if (sock!=null) {
            try {
                sock.close();
            } catch (IOException e) {
                e.printStackTrace();
                err = e;
            }
            sock = null;
        }
        
        if (err!=null) {
            throw err;
        }
    }
    
    private void cleanup() {
        try {
            closeStreams();
        } catch (IOException e) {
        	Log.i(TAG, "cleanup failed", e);
        }
    }
    
    /**
     * Retrieves the URI for this connector as given at construction time.
     * 
     * {@link BtSppConnector#BtSppConnector(String, String)}
     * 
     * @return This connector's URI.
     */
    @Override
    public final String getUri() { return this.uri; }
    
    @Override
    public final byte[] readPacket(byte[] buffer) throws IOException {
        byte[] header = new byte[1];
        // The first byte gives the payload length. readFully waits for every byte and throws
        // EOFException at end of stream.
        in.readFully( header );
        // Masking with 0xFF makes len 0 to 255, so the len<0 branch never runs.
        int len = (int)header[0] &0xFF;         
        if (len<0) {
            buffer = null;
        } else {
            // The caller's buffer is reused when it is large enough. Byte 0 holds the length and
            // the payload starts at index 1.
            if (buffer == null || buffer.length < len+1) {
                buffer = new byte[ len+1 ];
            }
            if (sock!=null) {
                in.readFully( buffer, 1, len );
            }
            buffer[0] = (byte)len;
        }
        
        return buffer;
    }
    
    /***
     * Connects the physical connection to the Bluetooth device over
     * Bluetooth RFCOMM.
     * 
     * {@link BtSppConnector}
     */
    @Override
    public final void connect() throws IOException
    {
        // A second connect on the same instance fails until disconnect() has cleared the socket.
        if (sock != null) {
            throw new IOException("illegal state");
        }
        if (this.uri == null) {
            throw new IOException("illegal argument");
        }
        if (this.bluetoothDevice == null) {
            this.bluetoothDevice = resolveDevice();
            if (this.bluetoothDevice == null) {
                throw new IOException();
            }
        }
        
        // check if we need to sleep a little before connecting again to a recently disconnected device
        Iterator it = lastConnectTimes.entrySet().iterator();
        long last, now = SystemClock.elapsedRealtime();
        // remove dead records
        while ( it.hasNext() ) {
            Map.Entry entry = (Map.Entry) it.next();
            if ( now - ( (Long)entry.getValue() ).longValue() >= 5000 ) {
                it.remove();
            }
        }
        
        Long value = (Long)lastConnectTimes.get( this.bluetoothDevice.getAddress() );
        if ( value != null ) {
         last = value.longValue();
         long elapsed = SystemClock.elapsedRealtime() - last;

         // A reconnect within 5000 ms of the last disconnect waits out the rest of that time. For
         // example, 1200 ms after a disconnect it sleeps 3800 ms. The sleep is in milliseconds,
         // even though the log says "sec".
         if ( elapsed < 5000 ) {
             try {
              Log.i(TAG, "connect() wait for " + ( 5000 - elapsed ) + " sec to make sure bluetooth is stabled");
                 Thread.sleep( ( 5000 - elapsed ) );
             } catch ( InterruptedException e ) {
                 // The interrupt becomes a RuntimeException, which the catch below turns into an
                 // IOException. The thread's interrupt flag is not restored.
                 throw new RuntimeException("interrupt:"+e.getMessage());
             }
         }
         // remove this entry
            lastConnectTimes.remove( this.bluetoothDevice.getAddress() );
        }

    
        
        Method createSocketMethod = null;
        

        try {
            boolean useFallback = false;
            
            legacyMode = false;
            
            
            int connectMode = 0;
            
            connectMode = ConnectModeReader.getConnectMode();
            Log.i(TAG, "CONNECT-METHOD: " + connectMode);
            
            // Mode 1 is standard, mode 2 is the fallback, and mode 3 is legacy with the fallback.
            // Any other value keeps both flags false.
            switch (connectMode) {
                case 1:
                    legacyMode = false;
                    useFallback = false;
                break;
                case 2:
                    legacyMode = false;
                    useFallback = true;
                break;
                case 3:
                    legacyMode = true;
                    useFallback = true;
                break;
            }
            
            if (legacyMode && useFallback==false) {
                Log.e(TAG, "Failed configuration.");
                throw new RuntimeException("illegal mode");
            }
            
            
            // From API level 10 onward, the non-fallback path uses the insecure RFCOMM call looked
            // up by reflection. Otherwise the hidden BluetoothSocket constructor is used. Both
            // flags are static, so they are shared across connectors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && useFallback==false) {
                useInsecure = true;
            } else {
                useInsecure = false;
            } 
            
            // This device name gets the other UUID. A null uuid is only possible on the
            // constructor path; with useInsecure, uuid is always set.
            if (this.bluetoothDevice.getName().compareTo("Ixrilia JS1 D")!=0) {
                if ( ( useInsecure || !legacyMode )) {
                    this.uuid = new ParcelUuid( UUID.fromString( UUID_SPP ) );
                } else {
                    this.uuid = null;
                }
            } else {
                if (useInsecure) {
                    this.uuid = new ParcelUuid( UUID.fromString( UUID_EXPIMENTAL ) );
                } else {
                    this.uuid = null;
                }
            }
            

        
            Log.i(TAG, "**** Connecting... ******");

            IOException lastException = null;
            // kNumTries is 0, so i<=0 allows exactly one attempt.
            for (int i=0; sock==null && i<=kNumTries; ++i) {
                try {
                    try {
                        if (useInsecure) {
                            createSocketMethod = this.bluetoothDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord",new Class[] { UUID.class });
                            this.sock = (BluetoothSocket) createSocketMethod.invoke(this.bluetoothDevice, new Object[] { this.uuid.getUuid() });
                        } else {
                            Constructor<BluetoothSocket> constr = BluetoothSocket.class.getDeclaredConstructor(int.class, int.class, boolean.class, boolean.class, BluetoothDevice.class, int.class, ParcelUuid.class);
                            constr.setAccessible(true);
                            this.sock = constr.newInstance(1, -1, false, true, this.bluetoothDevice, 1, uuid );
                        }
                    } catch (InvocationTargetException  e) {
                        Throwable target = e.getCause();
                        // IOExceptions from the reflected call stay as IOExceptions so that the
                        // retry loop catches them. Other failures become RuntimeExceptions.
                        if (target!=null && target instanceof IOException) {
                            throw new IOException("sock: "+target.getMessage());
                        } else {
                            throw new RuntimeException("sock: "+e.getMessage());                
                        }
                    } catch (Exception e) {
                        throw new RuntimeException("sock: "+e.getMessage());                
                    }

                    // To avoid additional simultaneous discovery impact the connect() call.
                    if ( this.adapter.isDiscovering() ) {
                        this.adapter.cancelDiscovery();
                    }

                    this.sock.connect();
                    this.out = sock.getOutputStream();
                    this.in = new DataInputStream( sock.getInputStream() );
                    Log.i(TAG, "**** Connected. ******");
                    break;
                } catch(IOException e) {                  
                    lastException = e;
                    // Closes any half-open socket so that sock is null again for the next attempt
                    // and for the final check.
                    cleanup();
                }
            }

            if (sock==null) {
                Log.i(TAG, "**** Connect failed. ******");
                if (lastException!=null) {
                    String msg = lastException.getMessage();
                    if (msg!=null && msg.length() > 0) {
                        throw new IOException( msg );
                    }
                }
                throw new IOException("connect failed");
            }

        } catch(IllegalArgumentException e) {
            cleanup();
            throw new IOException("failed:"+e.getMessage());
        } catch(SecurityException e) {
            cleanup();
            throw e;
        } catch(RuntimeException e) {
            cleanup();
            throw new IOException("failed:"+e.getMessage());
        }
    
    }   
    
    /**
     * Writes the set of bytes to the physical device
     * @param bytesToWrite  The byte array of raw data to write over
     *   the communications connection.
     */
    @Override
    public final void write(byte[] bytesToWrite) throws IOException {
        this.out.write(bytesToWrite);
    }

    /**
     * Physically disconnect from the communications port to the device.
     */
    @Override
    public final void disconnect() 
    {
        
    	if ( this.sock != null ) {
    	    try {
    	        // Any close failure is rethrown unchecked. In that case the disconnect time below
    	        // is not recorded.
    	        closeStreams();
    	    } catch (IOException e) {
    	        // disconnect() declares no checked exception; pass the failure on unchanged
    	        throw BtSppConnector.<RuntimeException>sneakyThrow(e);
    	    }
    	    // save disconnect time
    	    lastConnectTimes.put( this.bluetoothDevice.getAddress(), SystemClock.elapsedRealtime() );
    	}
        
    }
    
    /**
     * Retrieves the physical connection state of the connector for the
     * communications port.
     * @return  True if the connector is still physically connected or
     *   false if it is disconnected.
     */
    @Override
    public final boolean isConnected() 
    {
        // Shows only that a socket is held; a link dropped by the remote side is not detected.
        boolean connected = (sock != null);
        return connected;
    }
    
    /**
     * Retrieves the connector's friendly name.
     * @return  The friendly name of the Bluetooth device in String form.
     */
    @Override
    public final String getName() { return this.name; }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so the original checked exception propagates
        // unchanged.
        throw (T) thrown;
    }

    private static final int kNumTries = 0; // a single connect attempt

    private static final String UUID_EXPIMENTAL = "8E1F0CF7-508F-4875-B62C-FBB67FD34812";
    private static final String UUID_SPP = "00001101-0000-1000-8000-00805F9B34FB";
    
    // static members
    private static final ConcurrentHashMap lastConnectTimes = new ConcurrentHashMap( 1 );
    private static boolean useInsecure = false;
    private static boolean legacyMode = false;
    
    private ParcelUuid uuid;
    private BluetoothDevice bluetoothDevice;
}
