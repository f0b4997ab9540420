/*
 * Polls the BluetoothModule packet buffer until ecgReady turns true. Each time the packet counter
 * moves, it measures how well the newest window of filtered signal compresses. The window is
 * scaled, band-stopped with the module's 50hz and 60hz bounds, band-passed, cut to its middle
 * 20000 samples, normalized to bytes and deflated. Once per offsetSeconds period, the mean over
 * the deviation of the ratios goes to the module handler as message 108. At the end, both logs are
 * written to the app's files directory.
 */
package com.solrolix.kolibri;

import android.os.Message;

import com.solrolix.kolibri.Utils.Compress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.Deflater;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;

/**
 * Analyzes the incoming ECG signal to calculate Acoustic Noise
 */
public final class SignalAnalysisRunnable implements Runnable{

	public final BluetoothModule bluetoothModule;
	public SignalAnalysisRunnable(BluetoothModule module) {bluetoothModule = module;}

	@Override
	public final void run(){

		StringBuilder mlistOnline = new StringBuilder();
		StringBuilder mlistACNSign = new StringBuilder();

		// Holds noise_window*4 bytes, or ecgoffset*256, so the copy below fits only while
		// dataLength is at most 256.
		byte[] input = new byte[bluetoothModule.noise_window*4];
		bluetoothModule.fft = new FastFourierTransformer(DftNormalization.STANDARD);
		bluetoothModule.max = 1d;
		byte[] output = new byte[20000];

		double[] toFFT = new double[bluetoothModule.noise_window];
		double[] fromFFT = new double[20000];

		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION,false);

		int ecgoffset = bluetoothModule.noise_window/64;

		long time_ACN = System.currentTimeMillis();

		int[] dataSend = new int[3];
		dataSend[2] = 0;

		SummaryStatistics stats = new SummaryStatistics();

		int last_pointer = 0;

		double mSNR_signal = 0;

		while (!bluetoothModule.ecgReady){
			// Needs at least ecgoffset packets, so the copy index is never negative.
			if (bluetoothModule.ecgPacketCounter >= ecgoffset & (bluetoothModule.ecgPacketCounter != last_pointer)) {

				// Get latest ecg signal packages to calculate Acoustic Noise,
				// shift queue

				last_pointer = bluetoothModule.ecgPacketCounter;

				for (int i = 0; i < ecgoffset; i++) {
					if (bluetoothModule.ecgData != null) {
						// Copies packets last_pointer-ecgoffset through last_pointer-1 end to end.
						System.arraycopy(bluetoothModule.ecgData[i + (last_pointer - ecgoffset)], 0, input, (i * bluetoothModule.dataLength), bluetoothModule.dataLength);
					}
				}

				double[] input1 = Compress.toDoubleArray(input);

				for (int iv = 0; iv < input1.length; iv++) {
					// A raw value of 2^23 becomes 0, and 2^23+16000 becomes 2.45.
					input1[iv] -= Math.pow(2, 23);
					input1[iv] = (input1[iv] * 2.45) / 16000.0;
				}

				// Filter bounds are divided by fs to make them relative to the sampling rate.
				double[] notchFilter_50 = Compress.BSFilterFFT(input1, (bluetoothModule.fl_50hz / bluetoothModule.fs), (bluetoothModule.fu_50hz / bluetoothModule.fs), bluetoothModule.fft);
				double[] notchFilter_60 = Compress.BSFilterFFT(notchFilter_50, (bluetoothModule.fl_60hz / bluetoothModule.fs), (bluetoothModule.fu_60hz / bluetoothModule.fs), bluetoothModule.fft);
				double[] filtered = Compress.BPFilterFFT(notchFilter_60, 0, (bluetoothModule.fu_bp / bluetoothModule.fs), bluetoothModule.fft);

				// Take 20000 samples around the middle of the filtered signal
				System.arraycopy(filtered,(filtered.length/2 - 10000),fromFFT,0,20000);

				List<Double> vector_S = Arrays.asList(ArrayUtils.toObject(fromFFT));

				// Dividing by the maximum puts the largest sample at 1; (x+1)*127 maps -1..1 onto
				// 0..254.
				bluetoothModule.max = Collections.max(vector_S);

				for (int l=0; l<20000; l++) {

					fromFFT[l] /= bluetoothModule.max;
					output[l] = (byte) ((fromFFT[l] + 1) * 127.0);
				}

				deflater.setInput(output);
				// finish makes deflate emit all data; reset lets the same Deflater take the next
				// window.
				deflater.finish();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				byte[] buffer = new byte[8192];

				while (!deflater.finished()) {
					int sz = deflater.deflate(buffer);
					baos.write(buffer, 0, sz);
				}

				deflater.reset();

				// 20000 bytes deflated to 4000 give 5.0.
				double compressionRatio = (double) (output.length) / (double) baos.toByteArray().length;

				mlistOnline.append(compressionRatio + "\n");

				stats.addValue(compressionRatio);

				// Until the first finite value, a NaN or infinite result, such as from zero
				// deviation, is dropped and retried next period; after that, the else branch
				// reports every period.
				if (mSNR_signal == 0){
					if (System.currentTimeMillis() - time_ACN > (BluetoothModule.offsetSeconds*1000) ) {
						if (System.currentTimeMillis() - bluetoothModule.startTime > (BluetoothModule.offsetSeconds*1000+60000)){
							// Stays 1 once more than offsetSeconds plus 60 s have passed since
							// startTime.
							dataSend[2] = 1;
						}
						mSNR_signal = stats.getMean() / stats.getStandardDeviation();
						if (!Double.isInfinite(mSNR_signal) && !Double.isNaN(mSNR_signal)) {
							mlistACNSign.append(mSNR_signal + "\n");
							dataSend[0] = (int)(stats.getN());
							// Integer part, e.g. 7.8 becomes 7.
							dataSend[0] = (int) (stats.getMean() / stats.getStandardDeviation());
							dataSend[1] = bluetoothModule.LOST_COUNTER;
							Message msg = Message.obtain(bluetoothModule.handler, 108, dataSend);
							bluetoothModule.handler.sendMessage(msg);
						} else {
							mSNR_signal = 0;
						}
						stats.clear();
						time_ACN = System.currentTimeMillis();
					}
				} else{
					if (System.currentTimeMillis() - time_ACN > (BluetoothModule.offsetSeconds*1000) ) {
						if (System.currentTimeMillis() - bluetoothModule.startTime > (BluetoothModule.offsetSeconds*1000+60000)){
							dataSend[2] = 1;
						}
						mSNR_signal = stats.getMean() / stats.getStandardDeviation();
						mlistACNSign.append(mSNR_signal + "\n");
						dataSend[0] = (int)(stats.getN());
						dataSend[0] = (int) ( mSNR_signal);
						dataSend[1] = bluetoothModule.LOST_COUNTER;
						Message msg = Message.obtain(bluetoothModule.handler, 108, dataSend);
						bluetoothModule.handler.sendMessage(msg);
						stats.clear();
						time_ACN = System.currentTimeMillis();
					}
				}

				// Sent for every window while the lost count exceeds the threshold.
				if (bluetoothModule.LOST_COUNTER>bluetoothModule.LOST_COUNTER_THRESHOLD){
					bluetoothModule.handler.sendEmptyMessage(109);
				}


			}else{

				try {Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}

			}

		}


		deflater.end();

		String cr = mlistOnline.toString();

		// Any earlier file is replaced with one ratio per line; cv.txt holds one reported value
		// per line.
		File cr_file = new File(bluetoothModule.appcontext.getFilesDir(), "cr"+".txt");
		if (cr_file.exists ()) cr_file.delete ();
		try {
			FileOutputStream out = new FileOutputStream(cr_file);
			try {out.write(cr.getBytes()); } catch (IOException e) {e.printStackTrace();}
			try {out.close();} catch (IOException e) {e.printStackTrace();}
		} catch (FileNotFoundException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}

		String acn = mlistACNSign.toString();

		File acn_file = new File(bluetoothModule.appcontext.getFilesDir(), "cv"+".txt");
		if (acn_file.exists ()) acn_file.delete ();
		try {
			FileOutputStream out = new FileOutputStream(acn_file);
			try {out.write(acn.getBytes()); } catch (IOException e) {e.printStackTrace();}
			try {out.close();} catch (IOException e) {e.printStackTrace();}
		} catch (FileNotFoundException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}

	}

}
