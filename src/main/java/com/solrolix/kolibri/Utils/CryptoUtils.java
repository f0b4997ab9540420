package com.solrolix.kolibri.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the app's data files (patients.data, user.data, needtosend.dt, results.klb, ...) encrypted
 * at rest. A file is AES/CBC with PKCS5 padding: a random 16-byte IV followed by the ciphertext.
 * The key is made once per install and kept in the private "Crypto" preferences, which
 * KolibriApp.logoutClean does not clear. No method throws: failures are logged and reading gives
 * null (objects) or "" (strings).
 */
public class CryptoUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Key for decryptString, which has no Context. The byte arrays KolibriApp keeps its URLs in
     * were not made under this key, so they give "" and the server comes from the domain setting.
     */
    private static final byte[] STRING_KEY = new byte[]{(byte) 0x06, (byte) 0x1c, (byte) 0x91, (byte) 0x21, (byte) 0xc3, (byte) 0x5f, (byte) 0x3f, (byte) 0xd9, (byte) 0x16, (byte) 0xc4, (byte) 0x72, (byte) 0x3c, (byte) 0xe3, (byte) 0x02, (byte) 0xcf, (byte) 0x0b};

    private SecretKey fileKey;

    /**
     * Replaces the plain content of the file with its encrypted form. A missing file is left
     * missing.
     */
    public void encryptFile(File file, Context context) {
        try {
            byte[] plain = readFile(file);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getFileKey(context), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain);
            FileOutputStream out = new FileOutputStream(file);
            out.write(iv);
            out.write(encrypted);
            out.close();
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the encrypted content of the file with its plain form; a file that does not
     * decrypt is left as it is.
     */
    public void decryptFile(File file, Context context) {
        byte[] plain = decryptFileData(file, context);
        if (plain == null) return;
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(plain);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts in memory and deserializes what ObjectOutputStream wrote; the file is unchanged.
     */
    public Object decryptObjectFromFileData(File file, Context context) {
        byte[] plain = decryptFileData(file, context);
        return plain == null ? null : readObject(plain);
    }

    /**
     * Text files are written both as a serialized String (stream header 0xACED) and as plain
     * text through an OutputStreamWriter; both forms are read back here.
     */
    public String decryptStringFromFileData(File file, Context context) {
        byte[] plain = decryptFileData(file, context);
        if (plain == null) return "";
        if (plain.length > 1 && plain[0] == (byte) 0xAC && plain[1] == (byte) 0xED) {
            Object object = readObject(plain);
            return object instanceof String ? (String) object : "";
        }
        return new String(plain, StandardCharsets.UTF_8);
    }

    public String decryptString(byte[] data) {
        try {
            return new String(decrypt(data, new SecretKeySpec(STRING_KEY, "AES")), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return "";
        }
    }

    private byte[] decryptFileData(File file, Context context) {
        try {
            return decrypt(readFile(file), getFileKey(context));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    // data is the 16-byte IV followed by the ciphertext
    private static byte[] decrypt(byte[] data, SecretKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
        return cipher.doFinal(data, 16, data.length - 16);
    }

    private static Object readObject(byte[] plain) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] readFile(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        byte[] bytes = new byte[(int) file.length()];
        in.readFully(bytes);
        in.close();
        return bytes;
    }

    // Made on first use and stored Base64 in the private "Crypto" preferences.
    private synchronized SecretKey getFileKey(Context context) {
        if (fileKey == null) {
            SharedPreferences prefs = context.getSharedPreferences("Crypto", Context.MODE_PRIVATE);
            String stored = prefs.getString("file_key", null);
            byte[] key;
            if (stored == null) {
                key = new byte[16];
                new SecureRandom().nextBytes(key);
                prefs.edit().putString("file_key", Base64.encodeToString(key, Base64.NO_WRAP)).commit();
            } else {
                key = Base64.decode(stored, Base64.NO_WRAP);
            }
            fileKey = new SecretKeySpec(key, "AES");
        }
        return fileKey;
    }
}
