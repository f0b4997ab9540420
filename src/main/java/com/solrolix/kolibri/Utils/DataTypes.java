package com.solrolix.kolibri.Utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Byte conversions and the checksums of the device's two frame formats. Every checksum is
 * CRC-16/CCITT-FALSE (polynomial 0x1021, start value 0xFFFF) and is stored low byte first.
 * V1 frame: AA F0 55 0F, header h0..h7 at [4..11] (h4 command, h5 payload length, h6..h7 the
 * header checksum over h0..h5), the payload from [12], then the payload checksum, present only
 * when the length is above 0. V2 frame: FA FF 00 FF, [4..5] total length, [6] type, the body, and
 * the last two bytes the checksum over everything before them. The device stand-in uses the same
 * methods, so both ends agree.
 */
public class DataTypes {

    public static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static void putCrc(byte[] data, int index, int crc) {
        data[index] = (byte) crc;
        data[index + 1] = (byte) (crc >> 8);
    }

    // two bytes, high byte first, unsigned: ByteToInt(0x01, 0x02) = 0x0102
    public static int ByteToInt(byte hi, byte lo) {
        return (hi & 0xFF) << 8 | (lo & 0xFF);
    }

    // four bytes, most significant first
    public static int ByteToInt4(byte b3, byte b2, byte b1, byte b0) {
        return (b3 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b1 & 0xFF) << 8 | (b0 & 0xFF);
    }

    // four bytes, least significant first
    public static int ByteToIntLE(byte[] bytes) {
        return ByteToInt4(bytes[3], bytes[2], bytes[1], bytes[0]);
    }

    // the 4-byte little-endian numbers of a lost-packet request, the inverse of ByteToIntLE
    public static byte[] IntToByteLost(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    // V1: writes the header checksum into frame[10..11] in place and returns the same array
    public static byte[] GetCrc12(byte[] frame) {
        putCrc(frame, 10, crc16(frame, 4, 6));
        return frame;
    }

    // V1: writes the payload checksum after the payload (frame[9] bytes from frame[12]) in place
    public static byte[] GetCrcFULL(byte[] frame) {
        int length = frame[9] & 0xFF;
        if (length > 0) putCrc(frame, 12 + length, crc16(frame, 12, length));
        return frame;
    }

    // V1 receive side: the header checksum of a header stored without its preamble (m[0..5])
    public static int returnGetCrc12(byte[] m) {
        return crc16(m, 0, 6);
    }

    // V1 receive side: the payload checksum of m[8 .. 8 + m[5])
    public static int returnCrcFULL(byte[] m) {
        return crc16(m, 8, m[5] & 0xFF);
    }

    // V2: writes the checksum into the last two bytes of the frame length given in [4..5]
    public static byte[] GetCrcV2(byte[] frame) {
        int length = ByteToInt(frame[5], frame[4]);
        putCrc(frame, length - 2, crc16(frame, 0, length - 2));
        return frame;
    }

    public static boolean CheckCRCV2(byte[] frame) {
        int length = ByteToInt(frame[5], frame[4]);
        return crc16(frame, 0, length - 2) == ByteToInt(frame[length - 1], frame[length - 2]);
    }

    // a firmware row: 0xFF, the data, and the checksum of row[0..255] in row[256..257]
    public static byte[] firmwareCRC(byte[] row) {
        putCrc(row, 256, crc16(row, 0, 256));
        return row;
    }

    public static void copyFile(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * The measurement that validation mode uploads: the asset valid_measurement.json, in the
     * upload's JSON form. Null when it cannot be read, which sends an empty body.
     */
    public static String readValidJson(Context context) {
        try (InputStream in = context.getAssets().open("valid_measurement.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
