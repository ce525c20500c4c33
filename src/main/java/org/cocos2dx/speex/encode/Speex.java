/*
 * Loads the native speex library, opens it at compression level 4, and exposes native frame-size,
 * encode, decode and close calls.
 */
package org.cocos2dx.speex.encode;

public class Speex {
    private final static int DEFAULT_COMPRESSION = 4;

    public Speex() {
    }

    /**
     * The library must load before open; a load failure is printed and thrown on.
     */
    public void init() {
        load();
        // Runs after load, because a native method called before its library is loaded throws
        // UnsatisfiedLinkError.
        open(DEFAULT_COMPRESSION);
    }

    private void load() {
        try {
            System.loadLibrary("speex");
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    public native int open(int compression);

    public native int getFrameSize();

    public native int decode(byte encoded[], short lin[], int size);

    public native int encode(short lin[], int offset, byte encoded[], int size);

    public native void close();

}
