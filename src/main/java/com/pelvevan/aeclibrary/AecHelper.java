/*
 * Declares the Java side of a JNI bridge: every method is native and implemented in the AecLibrary
 * shared library, which the static block loads once when the class is initialized. The methods
 * fall into groups for echo cancellation, user options, a suppressor with prediction readings per
 * index, and test calls.
 */
package com.pelvevan.aeclibrary;

import java.nio.ByteBuffer;

public class AecHelper {

	static{
		// If the library cannot be found this throws UnsatisfiedLinkError, so the class fails to
		// initialize and any caller creating an AecHelper fails with it.
		System.loadLibrary("AecLibrary");
	}
	
	// JNI functions for the plain AEC
	public native boolean Init();

	public native boolean AddRemoteBuffer(byte[] data, int offset, int size, int sampleRate);

	public native short[] ProcessData(short[] DataForAdd, int offset, int dataTotalCount);

	public native boolean Uninit();
	
	// JNI functions for  User-defined settings
    public native boolean SetUserOptions(String options);
    
    public native boolean GetUserOption(int option); 

	// JNI functions for the Suppressor 
    public native void  SuppressorSetParam(int suppressor, int param, float value, int reserve);
    	
    public native void  SuppressorSetPredictByByteBuffer(ByteBuffer byteBuffer, int index);

    public native void  SuppressorProcessData(short[] DataForProcess);

    public native float SuppressorGetPredictStrength(int suppressor);
    public native float SuppressorGetPredictStrengthRatio(int suppressor);
    public native float SuppressorGetPredictAverage(int suppressor);
    public native float SuppressorGetPredictMedian(int suppressor);
    
    // JNI test functions
    public native short[] ReturnArrayTest(); 
    
    public native boolean AddRemoteBufferByByteBuffer(ByteBuffer byteBuffer, int offset, int size, int sampleRate);
    
    public native void EmptyJniFunction();  
}
