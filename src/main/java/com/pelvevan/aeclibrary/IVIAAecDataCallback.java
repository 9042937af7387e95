/*
 * Receives a span of audio bytes together with their bit depth.
 */
package com.pelvevan.aeclibrary;

public interface IVIAAecDataCallback {
    public void onData(byte[] data, int data_off, int length, int bit_depth);
}
