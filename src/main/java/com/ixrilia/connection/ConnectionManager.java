package com.ixrilia.connection;

import com.ixrilia.zc.input.ButtonInput;
import com.ixrilia.zc.input.Input;
import com.ixrilia.zc.input.InputVisitor;
import com.ixrilia.zc.input.Joystick;
import com.ixrilia.zc.input.JoystickListener;
import com.ixrilia.zc.input.KeyListener;
import com.ixrilia.zc.input.Key;
import com.ixrilia.zc.input.SampleEvent;

import java.io.IOException;
import java.util.Vector;

/**
 * <code>ConnectionManager</code> deals with the connection to a controller.
 */
public final class ConnectionManager {

    private final Object listenerLock = new Object();
    private final Object connectLock = new Object();
    private Vector statusListeners = null;
    private Vector valueListeners = null;
    private Vector sampleListeners = null;
    private volatile boolean enabled = true;
    private ReaderThread reader = null;
    private CodeTable info;
    // False while a disconnect requested by disconnect() is being reported
    private boolean notifyPending = true;

    /**
     * Connection mode returned by getMode().
     */
    private int mode = 1;

    /**
     * Returns the device information received while connecting.
     */
    public CodeTable getInfo() {
        return info;
    }
    
    final void notifyValue(int key) {
    	synchronized (listenerLock) {
    		if (enabled && (valueListeners != null)) {
	            Key kv = new Key(ConnectionManager.this, key);
	            for (int i = 0; i < valueListeners.size(); i++) {
	            	KeyListener listener = (KeyListener) valueListeners.elementAt(i);
	            	listener.onKeyPressed(kv);
	            }
	        }
    	}
    }
    
    final void notifyStatus(int value, int max, int scale, int min) {
	    	synchronized (listenerLock) {
	    		if (enabled && (statusListeners != null)) {
	    			SampleEvent trigger = new SampleEvent(ConnectionManager.this, value, max, scale, min);
	
	    			// Notify the trigger listeners
	    			for (int i = 0; i < statusListeners.size(); i++) {
	    				InputVisitor listener = (InputVisitor) statusListeners.elementAt(i);
	    				listener.visitTrigger(trigger);
	    			}
	    		}
	    	}
    }
    
    final void notifySample(int id, int x, int y, int minX, int maxX, int minY, int maxY) {
    	synchronized (listenerLock) {
    		if (enabled && (sampleListeners != null)) {
    			Joystick joy = new Joystick(ConnectionManager.this, id, x, y, minX, maxX, minY, maxY);
	
	            // Notify the joystick listeners
	            for (int i = 0; i < sampleListeners.size(); i++) {
	            	JoystickListener listener = (JoystickListener) sampleListeners.elementAt(i);
	            	listener.onJoystick(joy);
	            }
    		}
    	}
    }

    /**
     * Adds a listener for joystick events.
     * 
     * @param listener
     *            <code>JoystickListener</code> to receive joystick events
     */
    public final void addSampleListener(final JoystickListener listener) {
        if (listener == null) {
    		throw new NullPointerException();
    	}
    	synchronized (listenerLock) {
    		if (null == sampleListeners) {
    			sampleListeners = new Vector(1);
    		}
    		sampleListeners.addElement(listener);
    	}
    }
    

	public final void addStatusListener(final InputVisitor listener) {
        if (listener == null) {
    		throw new NullPointerException();
    	}
    	synchronized (listenerLock) {
    		if (null == statusListeners) {
    			statusListeners = new Vector(1);
    		}
    		statusListeners.addElement(listener);
    	}
	}

    /**
     * Adds a listener for key events.
     * 
     * @param listener
     *            <code>KeyListener</code> to receive key events
     */
    public final void addValueListener(final KeyListener listener) {
        if (listener == null) {
    		throw new NullPointerException();
    	}
        synchronized (listenerLock) {
    		if (null == valueListeners) {
    			valueListeners = new Vector(1);
    		}
    		valueListeners.addElement(listener);
    	}
    }
    
    /**
     * Connect to a controller.
     * 
     * @param connector
     *            the <code>Connector</code> to connect with; must not be null
     * 
     * @throws IOException
     *             when the connection could not be established
     */
    public final void connect(final Connector connector) throws IOException {
        synchronized (connectLock) {
            if (this.isConnected()) {
                throw new IllegalStateException();
            }

            if (connector == null) {
                throw new NullPointerException();
            }

            reader = new ReaderThread(this, connector);
            reader.start();
            // Wait until the reader has finished connecting
            try {
                reader.waitForFinish();
            } catch (InterruptedException exc) {
                exc.printStackTrace();
                Thread.currentThread().interrupt();
            }

            // Rethrow the error raised while connecting
            Throwable error = reader.getError();
            if (null != error) {
                if (error instanceof SecurityException) {
                    throw (SecurityException) error;
                } else if (error instanceof IOException) {
                    throw (IOException) error;
                }
            }

            // Here when no error has occurred, we simply weren't able to
            // connect to the controller.
            if (!reader.isSuccess()) {
                throw new IOException();
            }
        }
    }

    final void setInfo(CodeTable info) {
    	this.info = info;
    }

    /**
     * Returns the connection mode.
     * 
     * @return the connection mode
     */
    public final int getMode() {
        return mode;
    }
    
    final void notifyValueReleased(int key) {
    	synchronized (listenerLock) {
    		if (enabled && (valueListeners != null)) {
	            Key kv = new Key(ConnectionManager.this, key);
	            for (int i = 0; i < valueListeners.size(); i++) {
	            	KeyListener listener = (KeyListener) valueListeners.elementAt(i);
	            	listener.onKeyReleased(kv);
	            }
	        }
    	}
    }
    
    final void notifyStatusChange() {
    	synchronized (listenerLock) {
    		if (enabled && (statusListeners != null)) {
	            Input f = new Input(ConnectionManager.this);
	
	            // Notify the status listeners
	            for (int i = 0; i < statusListeners.size(); i++) {
	            	InputVisitor listener = (InputVisitor) statusListeners.elementAt(i);
	            	listener.visitInput(f);
	            }
	        }
    	}
    }
    
    final void notifyDisconnected() {
        synchronized (listenerLock) {
    		if (enabled && (statusListeners != null)) {
	    		// Tell the status listeners that the connection has ended
	    		{
	                ButtonInput s = new ButtonInput(ConnectionManager.this, notifyPending);
	                for (int i = 0; i < statusListeners.size(); i++) {
	                	InputVisitor listener = (InputVisitor) statusListeners.elementAt(i);
	                	listener.visitButton(s);
	                }
	            }
    		}
        }
        notifyPending = true;
    }

    /**
     * Returns true if a connection has been established and not stopped.
     * 
     * @return true if connection is established but not stopped
     */
    public final boolean isConnected() {
        return (reader != null) && reader.isConnected();
    }

    /**
     * Disconnect from the controller.
     */
    public final void disconnect() {
        synchronized (connectLock) {
            if (isConnected()) {
                notifyPending = false;
                try {
                    reader.stop();
                    // Wait for thread to stop, max about 5 seconds
                    try {
                        reader.waitForExit();
                    } catch (InterruptedException exc) {
                    }
                } finally {
                    reader = null;
                }
            }
        }
    }
    
}
