/*
 * Exposes the native echo canceller through one lazily created, synchronized singleton. Each
 * method forwards to a single AecHelper and boxes its boolean result. Two calls adapt data on the
 * way: remote audio is copied into a direct ByteBuffer before the native call, and processed audio
 * is copied back into a caller-supplied array. Suppressor readings for indexes 0 to 4 are gathered
 * into one SuppressorPredict.
 */
package com.pelvevan.aeclibrary;

import android.util.Log;

import java.nio.ByteBuffer;

public class VIAAecLibrary   {

    private  String TAG = "VIAAecLibrary";
    private static VIAAecLibrary mInstance;
    private IVIAAecDataCallback outputCallback;
    private AecHelper aecHelper = new AecHelper();
    private  boolean sampleRateIsSet = false;
    public class SuppressorPredict {
        public float [] strength = new float[5];
        public float [] ratio    = new float[5];
        public float [] average  = new float[5];
        public float [] median   = new float[5];
    }

    public static synchronized VIAAecLibrary getInstance() {
        if (null == mInstance) {
            mInstance = new VIAAecLibrary();
        }
        return mInstance;
    }

    public Boolean VIA_Aec_Init() {
        return aecHelper.Init();
    }

    public Boolean VIA_Aec_AddRemoteBuffer(ByteBuffer byteBuffer, int offset, int size, int sampleRate){
        Log.d(TAG,"[JAVA]: VIA_Aec_AddRemoteBuffer in");
        ByteBuffer buf = ByteBuffer.allocateDirect(byteBuffer.capacity()) ;
        byteBuffer.rewind();
        // Copies from position 0 up to the source's limit, not its capacity. For capacity 1024 and
        // limit 640, 640 bytes move and flip leaves buf with limit 640. The source is left at
        // position 0 rather than where it was.
        buf.put(byteBuffer);
        byteBuffer.rewind();
        buf.flip();
        return aecHelper.AddRemoteBufferByByteBuffer(buf, offset, size, sampleRate);
    }

    public Boolean VIA_Aec_ProcessData(short[] DataForAdd, short[] DataForSend, int offset, int dataTotalCount) {

        short[] processed = aecHelper.ProcessData(DataForAdd, offset, dataTotalCount);
        // A null result from the native side is reported as failure, and DataForSend is left
        // untouched.
        if (processed == null)
            return false;
        if (DataForSend != null)
            System.arraycopy(processed, 0, DataForSend, 0, Math.min(processed.length, DataForSend.length));
        return true;
    }

    public Boolean VIA_Aec_Release() {
        return aecHelper.Uninit();
    }

    public Boolean VIA_Aec_SetUserOptions(String options) {
        return aecHelper.SetUserOptions(options);
    }

    public Boolean VIA_Aec_GetUserOption(int option) {
        return aecHelper.GetUserOption(option);
    }

    public void VIA_Aec_Suppressor_SetParam(int suppressor, int param, float value, int reserve) {
        aecHelper.SuppressorSetParam(suppressor, param, value, reserve);
    }

    public void VIA_Aec_Suppressor_SetPredict(ByteBuffer byteBuffer, int size){
        aecHelper.SuppressorSetPredictByByteBuffer(byteBuffer, size);
    }

    public void VIA_Aec_Suppressor_ProcessData(short[] DataForProcess){
        aecHelper.SuppressorProcessData(DataForProcess);
    }

    public SuppressorPredict VIA_Aec_Suppressor_GetCurrentPredict(){
        SuppressorPredict predict = new SuppressorPredict();
        for(int i=0 ; i<5 ; i++){
            predict.strength[i] = aecHelper.SuppressorGetPredictStrength(i);
            predict.ratio[i]    = aecHelper.SuppressorGetPredictStrengthRatio(i);
            predict.average[i]  = aecHelper.SuppressorGetPredictAverage(i);
            predict.median[i]   = aecHelper.SuppressorGetPredictMedian(i);
        }
        return predict;
    }

    public void VIA_Aec_EmptyJniFunction(){
        aecHelper.EmptyJniFunction();
    }
    public void VIA_Aec_EmptyFunction(){

    }
}
