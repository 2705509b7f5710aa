/*
 * Runs the connector's connect and then a packet read loop on its own thread. Before finish, only
 * setup packets (0xA1 with subtype 3, 4, 5 or 27) are decoded into the CodeTable, until a subtype
 * 5 packet with setting -1 calls finish with state.isDynamic(). finish hands the table to the
 * manager, notifies status listeners and wakes the thread blocked in waitForFinish. After a
 * successful finish, sample, status and button packets are turned into manager notify calls. stop
 * clears running and disconnects the connector, which ends the loop; run then calls finish(false)
 * if setup never completed, or notifyDisconnected if it had succeeded.
 */
package com.ixrilia.connection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;

/**
 * <code>ReaderThread</code> reads and decodes packets on a thread.
 */
class ReaderThread implements Runnable {
	/**
	 * Name of the reader thread.
	 */
	private static final String threadName = ReaderThread.class.getName();

	/**
	 * Lock notified when the reader is stopped.
	 */
	private Object sleepLock = new Object();
	private Thread thread;
	/**
	 * Cleared only by stop(), and abort() calls stop(); it is checked after connect and each read
	 * so failures caused by a deliberate stop are not reported as errors.
	 */
	private volatile boolean running = true;
	private Connector connection;
	private ConnectionManager manager;
	private byte[] raw;
	private int payloadLength;
	/**
	 * Set once, under finishLock, by finish(); until then only setup packets are processed.
	 */
	volatile boolean finished;
	private volatile boolean success;
	private byte[] payload;
	/**
	 * Coordinates of the last subtype -3 sample, used to drop repeats of it.
	 */
	private int lastX;
	private int lastY;
	/**
	 * Button ids from the previous button packet, six slots with 254 or 255 ending the list;
	 * compared with currentIds to find presses and releases.
	 */
	private short[] previousIds;
	private short[] currentIds;
	private Object finishLock = new Object();
	private volatile byte responseCode = -1;
	private Object responseLock = new Object();
	private CodeTable state;
	private Throwable error = null;
	/**
	 * Holds the connect timeout; finish cancels it and sets it to null.
	 */
	Timer timer;

	public ReaderThread(final ConnectionManager aManager,
			final Connector myConnection) {
		manager = aManager;
		thread = new Thread(this, threadName);
		connection = myConnection;
		previousIds = new short[6];
		currentIds = new short[6];
		for (int i = 0; i < previousIds.length; ++i) {
			// 254 ends the list, so both arrays start out with no button held.
			previousIds[i] = 254;
			currentIds[i] = 254;
		}
		state = new CodeTable();
		timer = new Timer();
	}

	private static String decodeString(final byte[] data, final int off,
			final int len) {
		String result = null;
		try {
			result = new String(data, off, len, "UTF-8");
		} catch (UnsupportedEncodingException exc) {
		}
		return result;
	}

	/**
	 * Masking with 0xFF maps negative bytes into 0..255, e.g. byte -1 gives 255.
	 */
	private static short readUnsignedByte(final byte[] data, final int off) {
		short b0 = (short) ((data[off + 0] & 0xFF) << 0);
		return b0;
	}
	
    /**
     * Guarded by finished, so only the first call has any effect, whether it comes from setup, the
     * timeout or the end of run. setInfo runs before notifyStatusChange, so the table is already
     * set on the manager when status listeners are called.
     */
    private void finish(boolean success) {
    	synchronized(finishLock) {
    		if(!finished) {
    			finished = true;
    			this.success = success;
                if(this.success) {
                	// Status listener gets notified at this point.
                	manager.setInfo(state);
                	manager.notifyStatusChange();
                }
                // notify to ConnectionManager.connect() thread.
                finishLock.notify();
                
                if(timer != null) {
                	timer.cancel();
                	timer = null;
                }
    		}
    	}
    }

    /**
     * Big-endian signed 16-bit read: bytes 0xFF 0x38 give 0xFF00 as short (-256) plus 56, which is
     * -200.
     */
    private static short readShort(final byte[] data, final int off) {
		short b1 = (short) ((data[off + 1] & 0xFF) << 0);
		short b0 = (short) ((data[off + 0] & 0xFF) << 8);
		return (short) (b0 + b1);
	}

	/**
	 * Same bytes as readShort but kept in an int, so 0xFF 0x38 gives 65336.
	 */
	private static int readUnsignedShort(final byte[] data, final int off) {
		int b1 = (data[off + 1] & 0xFF) << 0;
		int b0 = (data[off + 0] & 0xFF) << 8;
		return b0 + b1;
	}

	/**
	 * Big-endian 32-bit read; the top byte carries the sign, so 0xFF 0xFF 0xFF 0xFE sums to -2.
	 */
	private static int readInt(final byte[] data, final int off) {
		int b3 = (data[off + 3] & 0xFF) << 0;
		int b2 = (data[off + 2] & 0xFF) << 8;
		int b1 = (data[off + 1] & 0xFF) << 16;
		int b0 = (data[off + 0] & 0xFF) << 24;
		return b0 + b1 + b2 + b3;
	}

	final void abort() {
		stop();
	}

	final void clearTimer() {
		timer = null;
	}

	/**
	 * Reads the next packet and copies its payload into <code>payload</code>.
	 * 
	 * @return 0 when a payload was read, -1 when no packet was available and
	 *         -2 when reading failed
	 */
	private int readPacket() {
		int result = -1;
		try {
			// The previous buffer is handed to the connector, and its return value replaces raw.
			raw = connection.readPacket(raw);
		} catch (IOException exc) {
			return -2;
		}
		if (null != raw && raw.length > 0) {
			// The first byte is the payload length; as a signed byte it is negative for 0x80 and
			// above, and the range check rejects that, so payloads hold at most 127 bytes. For
			// example, raw {3, a, b, c} copies a, b, c.
			payloadLength = raw[0];
			if (payloadLength >= 0 && payloadLength <= raw.length - 1) {
				// payload only ever grows, so bytes past payloadLength are left over from older
				// packets; every decoder checks payloadLength before indexing.
				if (null == payload || payload.length < payloadLength) {
					payload = new byte[payloadLength];
				}
				System.arraycopy(raw, 1, payload, 0, payloadLength);
				result = 0;
			}
		}
		return result;
	}

	public final boolean isConnected() {
		// Requires success, so this is false while setup is still running and after a setup that
		// ended unsuccessfully.
		return null != connection && connection.isConnected() && success;
	}

	public final void start() {
		thread.start();
	}

	public final void stop() {
		synchronized (sleepLock) {
			// running is cleared before the connector is disconnected, so the read failure that
			// follows is seen with running false and ends the loop quietly.
			running = false;
			sleepLock.notify();
		}
		connection.disconnect();
	}

    public final void waitForExit() throws InterruptedException {
        final long TIMEOUT = 5000;
        final long INTERVAL = 250;
        // Polls up to 20 times at 250 ms, about 5 seconds in all; the thread is never interrupted.
        for (long x = 0; x < TIMEOUT; x += INTERVAL) {
            if (!thread.isAlive()) {
                break;
            } else {
                Thread.sleep(INTERVAL);
            }
        }
        if (thread.isAlive()) {
            System.err
                    .println(getClass().getName() + ":Failed to join() with reader thread; reader thread did not properly exit");
        }
    }
	
	public final Throwable getError() {
		return error;
	}

	public final void waitForFinish() throws InterruptedException {
		synchronized (finishLock) {
			while (!finished) {
				// A timeout of 0 means no timeout; the loop re-checks finished after spurious
				// wakeups.
				finishLock.wait(0);
			}
		}
	}

	public final boolean isSuccess() {
		return success;
	}

	@Override
	public void run() {
		error = null;
		try {
			connection.connect();
		} catch (SecurityException exc) {
			error = exc;
			abort();
		} catch (IOException exc) {
			if (running) {
				error = exc;
				abort();
			}
		}

		if (running) {
			// Setup the connect timeout timer.
			ConnectTimeoutTask connectTimeout = new ConnectTimeoutTask(this);
			// Fires ConnectTimeoutTask after 15 seconds unless finish cancels the timer first.
			timer.schedule(connectTimeout, 15000L);
		}

		while (running) {
			int result = readPacket();
			// Checked after the read so that a packet read while stop runs is dropped.
			if (!running) {
				break;
			}
			switch (result) {
			case 0:
				if (payloadLength == 0) {
					// Nothing interesting to see here, let's keep moving...
				} else if (payload[0] == (byte) 0xA1 && payloadLength > 1) {
					if (!finished) {
						// Only setup packets are handled until connecting has finished.
						switch (payload[1]) {
						// Only these subtypes go on to the decoder; continue skips the packet and
						// reads the next one.
						case 3:
						case 4:
						case 5:
						case 27:
							break;
						default:
							continue;
						}
					} else if (!success) {
						// Nothing is handled after connecting has failed.
						continue;
					}
					switch (payload[1]) {
					case -3:
					case 8: {
						if (payloadLength < 5) {
							break;
						}
						// id keeps the low seven bits; x and y are signed single bytes, -128 to
						// 127.
						int id = payload[2] & 0x7F;
						int x = payload[3];
						int y = payload[4];
						
						// Subtype -3 is reported only when x or y differs from the last -3 sample;
						// subtype 8 is always reported and leaves lastX and lastY as they are.
						if(payload[1] == -3) {
							if(x == lastX && y == lastY) {
								// do nothing if value not changed.
								break;
							} else {
								lastX = x;
								lastY = y;
							}
						}
						
						// Both axes get the same minimum and maximum from the CodeTable.
						manager.notifySample(id, x, y, 
								state.getMinValue(), state.getMaxValue(), state.getMinValue(), state.getMaxValue());
					}
						break;
					case 9: {
						if (payloadLength < 7) {
							break;
						}
						
						byte id = (byte) (payload[2] & 0x7F); // 1 byte
						short x = readShort(payload, 3); // 2 bytes
						short y = readShort(payload, 5); // 2 bytes
						manager.notifySample(id, x, y, 
								state.getMinValue(), state.getMaxValue(), state.getMinValue(), state.getMaxValue());
					}
						break;
					case 10: {
						if (payloadLength < 11) {
							break;
						}
						
						byte id = (byte) (payload[2] & 0x7F); // 1 byte
						int x = readInt(payload, 3); // 4 bytes
						int y = readInt(payload, 7); // 4 bytes
						manager.notifySample(id, x, y, 
								state.getMinValue(), state.getMaxValue(), state.getMinValue(), state.getMaxValue());
					}
						break;
					case 17:
						if (payloadLength < 4) {
							break;
						}
						// Clamped into the mode..level range: with mode 10 and level 100, 5
						// becomes 10 and 250 becomes 100.
						int value = readUnsignedShort(payload, 2);
						int level = state.getLevel();
						int scale = state.getScale();
						int mode = state.getMode();
						
						// Clamp the value between mode and level.
						if(value < mode) {
							value = mode;
						} else if(value > level) {
							value = level;
						}
						
						manager.notifyStatus(value, level, scale, mode);
					break;
					case 7: {
						// Up to 6 pressed button ids are at payload[2..7];
						// 0xFE or 0xFF ends the list.
						if (payloadLength < 8) {
							// Discard the data if it's too short.
							break;
						}
						// Copy new payload information into currentIds.
						int j = 0; // index into currentIds
						for (int i = 2; i < 8; i++, j++) {
							currentIds[j] = readUnsignedByte(payload, i);
						}

						// Compare the currently pressed buttons to the
						// ones that were pressed earlier.
						j = 0; // index into previousIds
						// Merge walk that expects both lists in ascending order. For example,
						// previous {3, 5} and current {5, 7}: 5 > 3 releases 3 and re-checks 5, 5
						// matches and advances j, and 7 is below the 254 at previous[2], so 7 is
						// reported as pressed.
						for (int i = 0; i < currentIds.length; i++) {
							// Ignore all remaining ids after an invalid id.
							if ((currentIds[i] == 254) || 
									(currentIds[i] == 255)) {
								break;
							}
							
							if (j < previousIds.length && currentIds[i] == previousIds[j]) {
								// This button is still being held down.
								j++;
							} else if (j == previousIds.length || currentIds[i] < previousIds[j]) {
								// The current button is a newly pressed one.
								manager.notifyValue(currentIds[i]);
							} else {
								// The previous button is no longer being held down.
								manager.notifyValueReleased(previousIds[j]);
								// Decrement i to look at this button again.
								i--;
								j++;
							}
						}

						// The remaining previous buttons have been released.
						for (; j < previousIds.length; j++) {
							// Ignore all remaining ids after an invalid id.
							if ((previousIds[j] == 254) || (previousIds[j] == 255)) {
								break;
							}
							manager.notifyValueReleased(previousIds[j]);
						}

						// Finally, copy new payload information into previousIds for
						// the next packet.
						for (int i = 0; i < previousIds.length; i++) {
							// All six slots are copied, end markers included, so the next packet
							// compares against the full list.
							previousIds[i] = currentIds[i];
						}

					}
						break;
					case 3:
						if (payloadLength < 45) {
							break;
						}
						
						int flags = readUnsignedShort(payload,  2); // 2
						int width = readUnsignedShort(payload,  4); // 2
						int height = readUnsignedShort(payload,  6); // 2
						int offsetY = readUnsignedShort(payload,  8); // 2
						int stride = readUnsignedShort(payload,  10); // 2
						short length = readUnsignedByte(payload, 12); // 1
						// The label must fit inside the payload after its 13-byte header.
						if (length > payloadLength - 13) {
							break;
						}
						String label = decodeString(payload, 13, length);
						state.setFlags(flags);
						state.setWidth(width);
						state.setHeight(height);
						state.setOffsetY(offsetY);
						state.setStride(stride);
						state.setLabel(label);
						break;
					case 4:
						if (payloadLength < 37) {
							break;
						}
						
						short index = readUnsignedByte(payload, 2);	// 1
						short code = readUnsignedByte(payload, 3); // 1
						short size = readUnsignedByte(payload, 4); // 1
						if (size > payloadLength - 5) {
							break;
						}
						String symbol = decodeString(payload, 5, size);
						// Symbols whose index is not below state.getLength() are dropped.
						if (index < state.getLength()) {
							state.setSymbolValue(index, code);
							state.setSymbolName(index, symbol);
						}
						break;
					case 5:
						if (payloadLength < 7) {
							break;
						}
						// setting is a signed byte, so the case -1 matches 0xFF.
						byte setting = payload[2];
						int settingValue = readInt(payload, 3);
						switch (setting) {
						case -1:
							// End of the device information: connecting has finished.
							if (!finished) {
								// On BlackBerry devices one or two empty packets are written
								// first, the count chosen by stride, flags and width; a write
								// failure while running aborts.
								if (running && DeviceFactory.isBlackBerry()) {
									if ((state.getStride() == 3) && (state.getFlags() <= 1) && (state.getWidth() <= 0)) {
										try {
											connection.write(new byte[]{});
											connection.write(new byte[]{});
										} catch (IOException exc) {
											if(running) {
                                                abort();
                                            }
										}
									} else {
										try {
											connection.write(new byte[]{});
										} catch (IOException exc) {
											if(running) {
                                                abort();
                                            }
										}
									}
								}
								// Success comes from state.isDynamic(), so a complete setup can
								// still finish unsuccessfully, and after that every 0xA1 packet is
								// skipped.
								finish(state.isDynamic());
							}
							break;
						case 1:
							state.setLength(settingValue);
							break;
						case 2:
							state.setCount(settingValue);
							break;
						case 3:
							state.setCodeLength(settingValue);
							break;
						case 14:
							state.setLevel(settingValue);
							break;
						case 15:
							state.setMode(settingValue);
							break;
						case 16:
							state.setScale(settingValue);
							break;
						}
						break;
					case 27: {
						if (payloadLength < 8) {
							break;
						}
						int low = readUnsignedShort(payload, 2); // 2
						int mid = readUnsignedShort(payload, 4); // 2
						int high = readUnsignedShort(payload, 6); // 2
						state.setRangeLow(low);
						state.setRangeMid(mid);
						state.setRangeHigh(high);
					}
						break;
					default:
						break;
					}
				} else if ((payload[0] & 0xF0) == 0x00) {
					// Payloads whose first byte is below 0x10 are responses: the listed codes are
					// stored and the rest become -2, and either way a waiter on responseLock is
					// woken.
					switch (payload[0]) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 14:
					case 15:
						synchronized (responseLock) {
							responseCode = payload[0];
							responseLock.notify();
						}
						break;
					default:
						synchronized (responseLock) {
							responseCode = -2;
							responseLock.notify();
						}
						break;
					}
				}
				break;
			// No packet was available
			case -1: {
				// Only a read that ends while still running calls abort; after stop() the loop has
				// already exited at the running check.
				if(running) {
					abort();
				}
				break;
			}
			// Reading failed
			case -2: {
				if(running) {
					abort();
				}
				break;
			}
			default:
				if(running) {
					abort();
				}
				throw new IllegalStateException();
			}
		}
		// Wakes a connect() still blocked in waitForFinish; listeners hear of a disconnect only
		// after a successful setup.
		if (false == finished) {
			finish(false);
		} else if (success) {
			manager.notifyDisconnected();
		}
	}
	
}
