package org.bouncycastle.asn1;

/**
 * R8 outline: one shared body for call sites that add four ints. BluetoothModule.checkAnswer
 * gets the expected length of a V2 ECG frame from it, m(dataLength, 6, 2, 7).
 */
public final class ASN1Enumerated$$ExternalSyntheticOutline0 {
    public static int m(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
