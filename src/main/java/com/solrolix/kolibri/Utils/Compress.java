/*
 * Frequency-domain filters built on Apache Commons Math FFTs, plus a decoder from raw bytes to
 * samples. Both filters transform the signal and zero chosen bins together with their mirrored
 * bins at index N−k. They transform back, write the real parts into the input array and return
 * that same array. lowPass and highPass are fractions of the sample count N, and
 * FastFourierTransformer accepts only power-of-two lengths.
 */
package com.solrolix.kolibri.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;
import org.apache.commons.math3.util.FastMath;

public class Compress {

    /**
     * Example, N=16, lowPass 0.1, highPass 0.3: the first stage zeroes bins 0, 1 and 15, and the
     * second zeroes bins 3 to 13. Only bins 2 and 14 survive the inverse transform, and
     * subtracting them from the input leaves every other component.
     */
    public static double[] BPFilterFFT(double[] data, double lowPass, double highPass, FastFourierTransformer fft) {
        int N = data.length;
        Complex[] transform = fft.transform(data, TransformType.FORWARD);
        // zero the low-frequency bins and their mirrored counterparts
        IntBuffer rangesL = IntBuffer.allocate(2*(int) FastMath.ceil(lowPass*N));
        for (int i = 0; i < FastMath.ceil(lowPass*N); i++) {
            rangesL.put(i);
        }
        for (int i = (int) FastMath.ceil(lowPass*N); i < 2*(int)FastMath.ceil(lowPass*N); i++) {
            rangesL.put(((int) N-rangesL.get(i-(int)FastMath.ceil(lowPass*N))) % N);
        }
        if (rangesL != null) {
            for (int idx : rangesL.array()) {
                transform[idx] = Complex.ZERO;
            }
        }

        // zero the high-frequency bins up to the middle of the spectrum and their mirrors
        int R1 = (int) (FastMath.ceil(N/2)+1) - (int) (Math.floor(N*highPass)-1);
        int R1start = (int) (Math.floor(N*highPass)-1);

        rangesL.clear();
        rangesL =  IntBuffer.allocate(2*R1);
        for (int i = 0; i < R1; i++) {
            rangesL.put(R1start + i);
        }
        for (int i = R1; i < 2*R1; i++) {
            rangesL.put((int) N-rangesL.get(i-R1));
        }
        if (rangesL != null) {
            for (int idx : rangesL.array()) {
                transform[idx] = Complex.ZERO;
            }
        }
        Complex[] transformINV = fft.transform(transform, TransformType.INVERSE);
        for (int i = 0; i < data.length; i++) {
            data[i] = data[i] - transformINV[i].getReal();
        }
        return data;
    }


    /**
     * Example, N=16, lowPass 0.1, highPass 0.5: start=2 and finish=7, so bins 2 to 6 and their
     * mirrors 14 to 10 are zeroed, and the real part of the rest replaces the input. Index finish
     * itself is kept.
     */
    public static double[] BSFilterFFT(double[] data, double lowPass, double highPass, FastFourierTransformer fft) {
        double[] old_data = new double[2*(data.length)];
        System.arraycopy(data, 0, old_data, 0, data.length);
        int N = data.length;
        Complex[] transform = fft.transform(data, TransformType.FORWARD);

        int start = (int) FastMath.ceil(lowPass*N);
        int finish = (int) (FastMath.floor(highPass*N)-1);
        int R = finish-start;
        IntBuffer bandStop =  IntBuffer.allocate(2*R);
        for (int i = 0; i < R; i++) {
            bandStop.put(start+i);
        }

        for (int i = start; i < finish; i++) {
            bandStop.put(((int) N-bandStop.get(i-start)) % N);
        }

        if (bandStop != null) {
            for (int idx : bandStop.array()) {
                transform[idx] = Complex.ZERO;
            }
        }
        Complex[] transformINV = fft.transform(transform, TransformType.INVERSE);
        for (int i = 0; i < data.length; i++) {
            data[i] = transformINV[i].getReal();
        }
        return data;
    }

    // reads little-endian 32-bit integers as doubles
    public static double[] toDoubleArray(byte[] byteArray){
        // Four bytes make one value, so bytes beyond a multiple of four are ignored; for example,
        // bytes 01 00 00 00 read as 1.0.
        int times = Integer.SIZE / Byte.SIZE;
        double[] doubles = new double[byteArray.length / times];
        for(int i=0;i<doubles.length;i++){
            doubles[i] = ByteBuffer.wrap(byteArray, i*times, times).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        return doubles;
    }
}
