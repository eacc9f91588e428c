/*
 * Encrypts a dictation's audio file with the profile's passphrase into an OpenPGP-style binary
 * file. The file holds a symmetric-key session key packet with salt and iteration count, an
 * optional identifier packet, and one integrity-protected packet whose contents are AES-128
 * encrypted in CFB mode. The constructor captures the profile, dictation and passphrase.
 * asyncEncrypt then derives the key by iterated salted SHA-1 hashing, builds the literal data
 * header in a buffer, and streams that header, the file bytes and a SHA-1 modification detection
 * code through a hand-built CFB loop into the output file. The other methods supply the suffix,
 * MIME type and description used when sharing the result.
 */
package com.zenveno.dictation.sharing.encryption;

import android.content.Context;

import com.zenveno.dictation.R;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class GPGEncryption  {
    /**
     * A generic binary type, because the output is raw packet bytes rather than armored text.
     */
    private static final String gpgMimeType = "application/octet-stream";
    private final Context context;
    private final Dictation dictation;
    private final Profile profile;
    /**
     * Read once in the constructor, so later changes to the profile's passphrase do not reach this
     * instance.
     */
    private final String passphrase;
    /**
     * One generator supplies both the S2K salt and the random CFB prefix.
     */
    private final SecureRandom secureRandom;

    /**
     * The text is resolved through the profile's context.
     */
    public String getDescription() {
        return context.getString(R.string.gpgecnryptiondescription);
    }

    public GPGEncryption(Profile profile, Dictation dictation) {
        this.context = profile.getContext();
        this.dictation = dictation;
        this.profile = profile;
        this.passphrase = profile.getEncryptionPassphrase();
        this.secureRandom = new SecureRandom();
    }

    /**
     * The same suffix is removed and allowed for when long file names are shortened in
     * asyncEncrypt.
     */
    public String getFileSuffixForEncryption() {
        return profile.getEncryptionSuffix();
    }

    public String getMimeTypeForEncryption() {
        return gpgMimeType;
    }


    /**
     * Builds a five-octet length: a 0xFF marker, then the value as four big-endian bytes. The byte
     * cast keeps the right low eight bits even for negative remainders, because x minus x % 256 is
     * always a multiple of 256. Example: 1058 gives FF 00 00 04 22.
     */
    private byte[] makeFiveOctetLength(int length) {
        byte[] result = new byte[5];
        result[0] = (byte) 0xFF;
        result[1] = (byte) ((length>>24) % 256);
        result[2] = (byte) ((length>>16) % 256);
        result[3] = (byte) ((length>>8) % 256);
        result[4] = (byte) (length % 256);

        return result;
    }

    /**
     * Only the first length bytes of dest are written and the rest are left as they were, which
     * lets a short final block be encrypted.
     */
    private void xor(byte[] dest, byte[] arr1, byte[] arr2, int length) {
        for (int i=0; i<length;i++) {
            dest[i] = (byte) (arr1[i] ^ arr2[i]);
        }
    }

    /**
     * Does the whole encryption in the calling thread and returns only after the last MDC byte is
     * written. IOExceptions are wrapped, the crypto exceptions propagate, and both streams are
     * closed in finally.
     */
    public void asyncEncrypt()
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, ShortBufferException {
        File inputFile = dictation.getDictationFile(this.profile, false);


        FileInputStream in = null;
        FileOutputStream out = null;

        // Taken before any reading, because every packet length below is derived from it.
        long inputFileLength = inputFile.length();

        String fileName = profile.getWaveFileName(dictation);

        // Names over 250 characters lose the encryption suffix and are cut to 245 minus the suffix
        // length, so a 3-character suffix leaves 242 characters.
        if (fileName.length() > 250) {

            fileName = fileName.replaceAll("\\."+getFileSuffixForEncryption(), "");
            fileName = fileName.substring(0, 245-getFileSuffixForEncryption().length());
        }

        // UTF-8 can need several bytes per character, so the byte count may exceed the character
        // count, which is why a byte cap follows.
        byte[] fileNameBytes = fileName.getBytes(Charset.forName("UTF-8"));
        // The literal packet gives the name's length in one byte.
        fileNameBytes = Arrays.copyOf(fileNameBytes, Math.min(fileNameBytes.length, 255));

        // literal packet body: format, name length, name, date and file contents
        int contentsHeaderPacketBodyLength = (int) (1+1+fileNameBytes.length+4+ inputFileLength);
        // version, random prefix with its repeat, literal packet header and body, MDC packet
        int encryptedPacketBodyLength = 1+16+2+6+contentsHeaderPacketBodyLength+2+20;

        // Counts the literal header bytes placed in dataBuffer: 8, plus the name, plus 4 date
        // bytes. For a 5-byte name and a 1000-byte file the literal body is 1+1+5+4+1000 = 1011
        // and the encrypted body is 1+16+2+6+1011+2+20 = 1058.
        int dataLength = 0;

        try {
            File outputFile = dictation.getDictationFile(this.profile, true);
            out = new FileOutputStream(outputFile);
            in = new FileInputStream(inputFile);

            // Symmetric-key encrypted session key packet: version 4, AES-128, iterated and salted S2K with SHA-1
            out.write(new byte[]{(byte) 0x8C, 13, 4, 7, 3, 2});

            // Salt
            byte[] salt = new byte[8];
            secureRandom.nextBytes(salt);

            // The session key packet's declared body length of 13 covers the version, cipher, S2K
            // type and hash bytes, these 8 salt bytes and the coded count byte.
            out.write(salt);

            // Must agree with the coded count byte written next, or a reader would hash a
            // different number of bytes and derive another key.
            int count = 65536;

            // coded form of the iteration count
            out.write(0x60);

            // Used only for the key derivation; the MDC has its own digest, md.
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");

            final byte[] passwdBytes = passphrase.getBytes(Charset.forName("UTF-8"));
            int off = 0;

            BigInteger saltLen = BigInteger.valueOf(salt.length); // 8

            BigInteger passwordLen = BigInteger.valueOf(passwdBytes.length);


            BigInteger i = BigInteger.valueOf(count); // 65536

            // The count is never below salt plus passphrase length, so both are hashed in full at
            // least once.
            if (i.compareTo(saltLen.add(passwordLen)) < 0) {
                i = saltLen.add(passwordLen);
            }
            byte[] dataBuffer = new byte[1024];

            // Each pass consumes up to 8 salt bytes, then up to the whole passphrase, from i. With
            // a 10-byte passphrase a round uses 18 bytes, 3640 rounds use 65520, and the last
            // round hashes 8 salt and 8 passphrase bytes, leaving i at 0. The else branch then
            // writes everything and returns, so this loop ends only there or by an exception.
            while (true) {

                // Clamps to what remains, so the last round may hash only part of the salt.
                BigInteger partLen = i.compareTo(BigInteger.valueOf(8)) > 0 ? BigInteger.valueOf(8) : i;


                if (partLen.longValue() > 0) {
                    // hash salt and passphrase until the iteration count is used up
                    off = partLen.intValue();
                    sha1.update(salt, 0, off);
                    i = i.subtract(BigInteger.valueOf(off));

                    // min(i, passphrase length); an empty passphrase gives 0, so only salt is
                    // hashed.
                    int passwordPart = Long.valueOf(
                            i.longValue() > passwdBytes.length ? passwdBytes.length : i.longValue()).intValue();
                    if (passwordPart > 0) {
                        sha1.update(passwdBytes, 0, passwordPart);
                    }
                    i = i.subtract(BigInteger.valueOf(passwordPart));
                } else {

                    // The 20-byte SHA-1 digest is cut to 16 bytes below to form the AES-128 key.
                    byte[] hash = Arrays.copyOfRange(sha1.digest(), 0, 20);

                    // For DCGPG profiles the DCUID travels unencrypted in its own packet, written
                    // as a header byte, a five-octet length and the UTF-8 bytes, ahead of the
                    // encrypted packet.
                    if (profile.getEncryptionType().equals(EncryptionType.DCGPG)) {
                        byte[] dcUidBytes = profile.getDCUID().getBytes(Charset.forName("UTF-8"));
                        int zeroByteIdPacketBodyLength = dcUidBytes.length;

                        byte [] dest = new byte[6];
                        dest[0] = (byte) 0xCD;

                        byte[] bodyLengthBytes = makeFiveOctetLength(zeroByteIdPacketBodyLength);

                        for (int k=0,l=1; k<bodyLengthBytes.length; l++,k++) {
                            dest[l] = bodyLengthBytes[k];
                        }

                        out.write(dest);
                        out.write(dcUidBytes);


                    }

                    // Computed before any content is produced, so the loop below must emit exactly
                    // encryptedPacketBodyLength bytes after this header.
                    byte encryptedPacketLengthBytes[] = makeFiveOctetLength(encryptedPacketBodyLength);

                    // symmetrically encrypted integrity protected data packet, version 1
                    out.write(0xD2);
                    out.write(encryptedPacketLengthBytes);

                    // The version byte is the leading 1 in encryptedPacketBodyLength and is
                    // written outside the CFB stream.
                    out.write(0x01);


                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");

                    // Used only as the raw block function: each 16-byte update yields one
                    // encrypted block, and doFinal is never called, so no padding is ever added.
                    // CFB chaining is built by hand below.
                    Cipher aesEcbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    aesEcbCipher.init(Cipher.ENCRYPT_MODE, key);

                    // literal data packet header
                    int fileNameLength = fileNameBytes.length;
                    // Layout: [0] tag, [1..5] five-octet length, [6] format, [7] name length, then
                    // the name and 4 date bytes. At most 8+255+4 = 267 bytes, which fits in 1024.
                    dataBuffer[0] = (byte) 0xCB;


                    byte[] octets = makeFiveOctetLength(contentsHeaderPacketBodyLength);
                    for (int x=0; x<5; x++) {
                        dataBuffer[1+x] = octets[x]; // 5
                    }

                    // binary format
                    dataBuffer[6] = 'b';

                    dataBuffer[7] = (byte) fileNameLength;
                    dataLength += 8;

                    for (int x=0; x<fileNameLength; x++) {
                        dataBuffer[7+x+1] = fileNameBytes[x];
                    }

                    dataLength += fileNameLength;
                    // The date is the four big-endian bytes of lastModified() cast to int, taken
                    // from octets 1..4 to skip the 0xFF marker.
                    octets = makeFiveOctetLength( (int) (inputFile.lastModified()));
                    for (int x=0; x<4; x++) {
                        dataBuffer[7+x+1+fileNameLength] = octets[x+1];
                    }

                    dataLength += 4;


                    // random prefix, later reused as the plaintext block
                    byte[] plainBlock = new byte[16];
                    byte[] zeroBlock = new byte[16];
                    byte[] cipherBlock = new byte[18];

                    secureRandom.nextBytes(plainBlock);

                    // the last two prefix bytes are repeated at the start of the next block
                    byte[] prefixRepeat = new byte[]{plainBlock[14], plainBlock[15]};

                    Arrays.fill(zeroBlock, (byte) 0x00);

                    // The block cipher applied to an all-zero IV gives the keystream for the first
                    // block, so C1 = prefix XOR E(0).
                    byte[] buffer16 = aesEcbCipher.update(zeroBlock, 0, 16);

                    // The MDC digest starts with the random prefix and later takes every further
                    // plaintext byte exactly once.
                    md.update(plainBlock);

                    xor(cipherBlock, plainBlock, buffer16, 16);

                    out.write(cipherBlock, 0, 16);

                    byte[] previousCipherBlock = Arrays.copyOfRange(cipherBlock, 0, 16);

                    // Each keystream block is the encryption of the previous ciphertext block,
                    // which is CFB without resynchronisation.
                    byte[] keyStream = aesEcbCipher.update(previousCipherBlock, 0, 16);

                    // modification detection code packet header
                    byte[] mdcHeader = new byte[]{(byte) 0xD3, 0x14};
                    byte[] mdcHash = new byte[20];

                    // position indexes dataBuffer and filePosition the input file; the two MDC
                    // positions count emitted header and hash bytes, and end is set once the last
                    // hash byte is placed.
                    int position = 0;
                    boolean prefixRepeated = false;
                    int filePosition = 0;
                    int mdcHeaderPosition = 0;
                    int mdcHashPosition = 0;
                    boolean end = false;

                    // CFB encryption: fill each 16 byte block from the literal header, the file and the MDC packet
                    while (true) {
                        // Each pass fills up to 16 plaintext bytes in a fixed order: repeat bytes
                        // (first pass only), literal header, file contents, MDC header, MDC hash.
                        // A source is used only after the earlier ones are exhausted. With a
                        // 5-byte name (dataLength 17), block one is 2 repeat bytes and 14 header
                        // bytes, and block two is 3 header bytes and 13 file bytes.
                        int max = 16;
                        int filled;
                        if (!prefixRepeated) {
                            plainBlock[0] = prefixRepeat[0];
                            plainBlock[1] = prefixRepeat[1];
                            filled = 2;
                            prefixRepeated = true;
                        } else {
                            filled = 0;
                        }

                        if (filled < max && position < dataLength) {
                            int dataCount = dataLength - position;
                            int spaceLeft = max - filled;
                            int dataPart = (dataCount > spaceLeft) ? spaceLeft : dataCount;

                            for (int j = 0; j < dataPart; j++) {
                                plainBlock[j + filled] = dataBuffer[position + j];
                            }

                            position += dataPart;
                            filled += dataPart;
                        }

                        if (filled < max && inputFileLength > filePosition) {
                            long fileBytesLeft = inputFileLength - filePosition;
                            long spaceLeft = max - filled;
                            long filePart = (fileBytesLeft > spaceLeft) ? spaceLeft : fileBytesLeft;

                            byte[] fileBytes = new byte[Long.valueOf(filePart).intValue()];

                            in.read(fileBytes);

                            for (int k = 0; k < filePart; k++) {
                                plainBlock[k + filled] = fileBytes[k];
                            }

                            filePosition = (int) (filePosition + filePart);
                            filled = (int) (filled + filePart);
                        }

                        // The two header bytes may be split across blocks when only one byte of
                        // space is left.
                        if (filled < max && mdcHeaderPosition < 2) {
                            int headerCount = 2 - mdcHeaderPosition;
                            int spaceLeft = max - filled;
                            if (headerCount > spaceLeft) {
                                headerCount = spaceLeft;
                            }

                            for (int k = 0; k < headerCount; k++) {
                                plainBlock[k + filled] = mdcHeader[k + mdcHeaderPosition];
                            }

                            mdcHeaderPosition += headerCount;
                            filled += headerCount;
                            if (mdcHeaderPosition >= 2) {
                                // Once the header is complete, the block so far is hashed and the
                                // digest taken. The MDC thus covers the prefix, repeat bytes,
                                // literal packet and 0xD3 0x14, but not itself.
                                md.update(plainBlock, 0, filled);
                                mdcHash = md.digest();
                            }
                        }

                        if (filled < max && mdcHashPosition < 20) {
                            int hashCount = 20 - mdcHashPosition;
                            int spaceLeft = max - filled;
                            if (hashCount > spaceLeft) {
                                hashCount = spaceLeft;
                            }

                            for (int k = 0; k < hashCount; k++) {
                                plainBlock[k + filled] = mdcHash[k + mdcHashPosition];
                            }

                            mdcHashPosition += hashCount;
                            filled += hashCount;
                            if (mdcHashPosition >= 20) {
                                end = true;
                            }
                        }

                        // Blocks finished before the header completes are hashed here; the
                        // completing block was already hashed above, so no byte is hashed twice.
                        if (mdcHeaderPosition < 2) {
                            md.update(plainBlock, 0, filled);
                        }

                        // A short final block is XORed and written only up to filled, so the
                        // output is not padded to a multiple of 16.
                        xor(cipherBlock, plainBlock, keyStream, filled);
                        out.write(cipherBlock, 0, filled);

                        // Copies all 16 bytes even after a short block; the stale tail is harmless
                        // because the loop then ends.
                        for (int h = 0; h < 16; h++) {
                            previousCipherBlock[h] = cipherBlock[h];
                        }

                        keyStream = aesEcbCipher.update(previousCipherBlock, 0, 16);

                        if (end) {
                            return;
                        }
                    }
                }
            }

        } catch (IOException e) {
            // I/O failures fail the share like the other encryption errors
            throw new DictamusHandleException("GPGE", e);
        } finally {
            // Close failures are only printed, so they never replace an earlier exception or turn
            // a normal return into a failure.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    System.out.println("ENCRYPT" + e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    System.out.println("ENCRYPT" + e);
                }
            }
        }
    }

    /**
     * Always false; this encryption needs no sender id.
     */
    public boolean needSenderIdForEncryption() {
        return false;
    }
}
