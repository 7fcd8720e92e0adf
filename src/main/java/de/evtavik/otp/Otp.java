/*
 * Encrypts and decrypts files by XOR with bytes from a one-time key file, and keeps track of how
 * much of that key has been used. The key file starts with two 16-byte header fields, a key id and
 * a read position, each written as ASCII digits padded with zero bytes, and the key material
 * follows. Both encrypt and decrypt first call getKeyInfo and then getFileInfo. These fill the
 * shared fields keyId, pos, keyAvailable, fileLength and filePos, which the XOR loops rely on.
 * Encrypted output uses the same header layout, and encrypt writes the advanced position back into
 * the key file.
 */
package de.evtavik.otp;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class Otp {

    private String inPath;
    private String outpath;

    private String keyPath;

    /**
     * Key bytes left after pos, computed as the key file length minus pos.
     */
    private long keyAvailable;
    private long keyId;
    /**
     * Absolute offset in the key file of the next unused key byte; a stored 0 or an unparseable
     * value becomes 32, the first byte after the header.
     */
    private int pos;

    /**
     * Payload byte count: the whole input for plain files, or the input minus its 32-byte header
     * for encrypted ones.
     */
    private long fileLength;
    /**
     * Absolute key offset read from an encrypted file's header; decrypt takes its key bytes
     * starting here.
     */
    private int filePos;

    Otp(String inPath, String outPath, String keyPath){
        this.inPath = inPath;
        this.outpath = outPath;
        this.keyPath = keyPath;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    void encrypt() throws IOException {
        try {
            getKeyInfo();
            getFileInfo(false);

            System.out.println("Readed Key and File info");

            if(keyAvailable < fileLength + 256/8){
                System.out.println("Not enough key available!");
            }
            byte [] keyBytes = readFile(keyPath);

            System.out.println("Readed Key File Bytes");

            // Copies the fileLength key bytes starting at pos; for example, pos 32 and a 100-byte
            // input take key bytes 32 to 131.
            byte [] key = new byte[(int) fileLength];

            for (int i = 0; i < fileLength; i++) {
                key[i] = keyBytes[pos + i];
            }

            System.out.println("Readed bytes needed for encryption");

            FileInputStream input = new FileInputStream(new File(inPath));
            FileOutputStream output = new FileOutputStream(outpath);
            System.out.println("Opened Streams");

            // The output header records the key id and the starting pos, so decrypt can find the
            // same key slice.
            output.write(getHeaderField(String.valueOf(keyId)));
            output.write(getHeaderField(String.valueOf(pos)));

            System.out.println("Wrote info to output file");

            // XORs each input byte with its key byte; write(int) keeps only the low 8 bits of the
            // result.
            for (byte b : key) {
                int nextByte = input.read();
                output.write(nextByte ^ b);
            }


            input.close();
            output.close();

            System.out.println("Finished to write output file");

            // Moves past the consumed bytes, for example 32 + 100 = 132, so the next encryption
            // starts on unused key.
            pos = pos + (int)fileLength;
            System.out.println("Running Garbage Collector");
            System.gc();
            System.out.println("Runned Garbage Collector");

            // Rewrites the key file with a new header carrying the updated pos, followed by the
            // key material from offset 32 unchanged, so the file keeps its length.
            FileOutputStream keyoutput = new FileOutputStream(new File(keyPath));
            keyoutput.write(getHeaderField(String.valueOf(keyId)));
            keyoutput.write(getHeaderField(String.valueOf(pos)));
            System.out.println("Wrote info to key file");

            byte[] bytesKey = new byte[keyBytes.length - 256/8];

            for (int i = 256/8; i < keyBytes.length; i++) {
                bytesKey[i - 256/8] = keyBytes[i];
            }

            keyoutput.write(bytesKey);

            keyoutput.close();
            System.out.println("Wrote key file");
        }  catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    // Builds a 16-byte header field from the value, padded with zero bytes
    private byte[] getHeaderField(String value) {
        // For "132" the field holds the three digit bytes followed by 13 zero bytes; any bytes
        // past the 16th are dropped.
        byte[] valueBytes = value.getBytes();
        byte[] field = new byte[16];
        for( int i = 0; i < field.length; i++ )
        {
            if( i < valueBytes.length )
                field[i] = valueBytes[i];
            else
                field[i] = 0;
        }
        return field;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    String decrypt() throws IOException {
        try {
            getKeyInfo();
            getFileInfo(true);

            byte [] keyBytes = readFile(keyPath);

            FileInputStream input = new FileInputStream(new File(inPath));
            FileOutputStream output = new FileOutputStream(outpath);

            // Skips the two 16-byte header fields that getFileInfo has already parsed.
            input.skip(256/8);

            for (int i = 0; i < fileLength; i++) {
                // filePos is the absolute key offset stored at encryption, so XOR with the same
                // key bytes restores the plaintext.
                byte b = keyBytes[filePos+i];
                int nextByte = input.read();
                output.write(b ^ nextByte);
            }

            input.close();
            output.flush();
            output.close();
            return "";
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reads the whole file into an array sized from File.length(), using a single read call.
     */
    private byte[] readFile(String path) throws IOException {

        File file = new File(path);
        byte [] bytes = new byte[(int) file.length()];
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            in.read(bytes,0,bytes.length);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return bytes;

    }

    /**
     * Parses the key file header into keyId and pos and derives keyAvailable; keyLength comes from
     * available() on the freshly opened stream.
     */
    private void getKeyInfo() throws IOException {
        try {
            FileInputStream input = new FileInputStream(new File(keyPath));

            int keyLength = 0;
            try {
                keyLength = input.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte [] bytesKeyId = new byte[256/16];
            for (int i = 0; i < 256/16; i++) {
                try {
                    bytesKeyId[i] = (byte) input.read();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String idStr = "";

            // Zero padding bytes are dropped and the rest are taken as digit characters; an empty
            // or non-numeric id makes parseLong throw NumberFormatException, which this method
            // does not catch.
            for (byte b : bytesKeyId) {
                if(b != 0){
                    idStr += (char)b;
                }
            }

            keyId = Long.parseLong(idStr);

            byte [] bytesPos = new byte[256/16];
            for (int i = 0; i < 256/16; i++) {
                try {
                    bytesPos[i] = (byte) input.read();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String posStr = "";

            for (byte b : bytesPos) {
                if(b != 0){
                    posStr += (char)b;
                }
            }

            try {
                pos = Integer.parseInt(posStr);
            }catch (Exception e){
                pos = 0;
            }


            // A zero or unparseable position means no key has been used yet, so reading starts
            // just after the 32-byte header.
            if(pos == 0){
                pos = 256/8;
            }


            // For example, a 1032-byte key file with pos 132 leaves 900 bytes.
            keyAvailable = keyLength - pos;

            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Sets fileLength from the input file; for encrypted input it also parses the header, rejects
     * a key id that differs from the one getKeyInfo read, and stores the recorded key offset in
     * filePos.
     */
    private void getFileInfo(boolean isEncrypted) throws IOException {
        try {
            FileInputStream input = new FileInputStream(new File(inPath));
            try {
                fileLength = input.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(isEncrypted){
                fileLength -= 256/8;

                byte [] bytesKeyId = new byte[256/16];
                for (int i = 0; i < 256/16; i++) {
                    try {
                        bytesKeyId[i] = (byte) input.read();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                String idStr = "";

                for (byte b : bytesKeyId) {
                    if(b != 0){
                        idStr += (char)b;
                    }
                }

                // keyId must already be set by getKeyInfo, so this comparison depends on that call
                // running first.
                if(Long.parseLong(idStr) != keyId){
                    throw new IOException("Encrypted with key id " + idStr + ", not " + keyId);
                }

                byte [] bytesPos = new byte[256/16];
                for (int i = 0; i < 256/16; i++) {
                    try {
                        bytesPos[i] = (byte) input.read();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                String posStr = "";

                for (byte b : bytesPos) {
                    if(b != 0){
                        posStr += (char)b;
                    }
                }

                filePos = Integer.parseInt(posStr);
            }

            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

}
