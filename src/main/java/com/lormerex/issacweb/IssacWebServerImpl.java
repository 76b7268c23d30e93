/*
 * Implements the library's cryptographic calls on top of the key and session state held by its
 * base class. The symmetric ciphers run in CBC mode with PKCS5 padding under a 16-byte session
 * key, RSA runs through the Bouncy Castle provider, and hybrid envelopes join the two. Text forms
 * hex-decode their input and hex-encode their output around the byte forms. Both forms route
 * through symmetric and rsa, which pick the cipher from this instance's two algorithm indices.
 * Opening an envelope with the server private key stores the recovered key as the session key, so
 * later encrypt and decrypt calls use the sender's key. Failures surface as
 * IssacWebServerException from call, or as -1 from methods that return numbers.
 */
package com.lormerex.issacweb;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

/**
 * The library's concrete server: keys are base64 of PKCS#1 DER, ciphertext in text is hex, and a
 * hybrid envelope is the RSA-wrapped 16-byte key followed by IV and data under that key.
 */
public class IssacWebServerImpl extends IssacWebServer {

    /**
     * One provider instance is passed straight to every Cipher.getInstance here, so SEED and ARIA
     * resolve without registering the provider globally.
     */
    private static final BouncyCastleProvider provider = new BouncyCastleProvider();
    /**
     * Shared by all instances for IVs and file-envelope keys.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Indexed by sy_algorithm and asy_algorithm. Each symmetric name serves both as the
     * transformation prefix and as the SecretKeySpec algorithm.
     */
    private static final String[] symmetric_names = { "SEED", "ARIA", "AES" };
    private static final String[] asymmetric_names = { "RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPWithSHA1AndMGF1Padding" };

    /**
     * Per-instance indices, 0 by default (SEED with PKCS#1 v1.5 padding). Only the range-checked
     * setters and issacweb_initialize_cis change them. Sender and receiver must use the same pair
     * or decryption fails.
     */
    private int sy_algorithm = 0;
    private int asy_algorithm = 0;

    public IssacWebServerImpl() {
    }

    public IssacWebServerImpl(IssacWebServerPriKey ispk) {
        super(ispk);
    }

    public IssacWebServerImpl(IssacWebServerPriKey ispk, HttpServletRequest request) {
        super(ispk, request);
    }

    public String issacweb_server_version() {
        return "1.0";
    }

    public void issacweb_set_session_key_base64(String base64) {
        issacweb_set_session_key(issacweb_base64_decode(base64));
    }

    public String issacweb_get_session_key_base64() {
        return issacweb_base64_encode(key());
    }

    /**
     * Unlike the file variant, this opens with keep set, so the envelope's key replaces the
     * session key. The plaintext is decoded with the platform charset.
     */
    public String issacweb_hybrid_decrypt_s(String edata) {
        return new String(issacweb_hybrid_decrypt(unhex(edata)));
    }

    /**
     * Ignores any RSA part: edata must be the hex of IV and ciphertext under the current session
     * key.
     */
    public String issacweb_hybrid_decrypt_with_sessionkey_s(String edata) {
        return issacweb_decrypt_s(edata);
    }

    public byte[] issacweb_hybrid_decrypt(byte[] edata) {
        return issacweb_hybrid_decrypt(edata, 0, edata.length);
    }

    public byte[] issacweb_hybrid_decrypt(byte[] edata, int off, int len) {
        // off and len bound the envelope inside edata. The private key is reparsed from privateKey
        // on every call.
        return call(() -> open(edata, off, len, rsaPrivate(privateKey), true));
    }

    public String issacweb_decrypt_s(String edata) {
        return issacweb_decrypt_s_charset(edata, 0);
    }

    public String issacweb_decrypt_s_charset(String edata, int charset) {
        // Charset code 3 selects UTF-8 and any other value the platform default, so both ends must
        // pass the same code.
        return new String(issacweb_decrypt(unhex(edata)), charset(charset));
    }

    public byte[] issacweb_decrypt(byte[] edata) {
        return issacweb_decrypt(edata, 0, edata.length);
    }

    public byte[] issacweb_decrypt(byte[] edata, int off, int len) {
        return call(() -> symmetric(Cipher.DECRYPT_MODE, key(), edata, off, len));
    }

    public String issacweb_hybrid_encrypt_s(String data, byte[] key, String keyname) {
        // data.getBytes uses the platform charset. key is used directly as the symmetric key, so
        // its length must suit the selected cipher.
        return Hex.toHexString(issacweb_hybrid_encrypt(data.getBytes(), key, keyname));
    }

    public byte[] issacweb_hybrid_encrypt(byte[] data, byte[] key, String keyname) {
        // The output is the RSA block, as long as the modulus in bytes, followed by IV and
        // ciphertext. A null keyname wraps under s_pubKey; otherwise keyname is the path of an
        // X.509 certificate whose public key wraps.
        return call(() -> Arrays.concatenate(
                rsa(Cipher.ENCRYPT_MODE, keyname == null ? rsaPublic(s_pubKey) : certificate(read(keyname)).getPublicKey(), key),
                symmetric(Cipher.ENCRYPT_MODE, key, data, 0, data.length)));
    }

    public String d2b_hybrid_decrypt(String edata, byte[] cert, String prikeypath) {
        return d2b_hybrid_decrypt_with_priKeyPath(edata, cert, prikeypath);
    }

    public String d2b_hybrid_decrypt2(String edata, String keyName) {
        // Reads keyName as a file holding the base64 PKCS#1 private key; there is no certificate
        // check and the session key is left unchanged.
        return call(() -> open(edata, rsaPrivate(new String(read(keyName)))));
    }

    public String d2b_hybrid_decrypt_with_priKeyPath(String edata, byte[] cert, String prikeypath) {
        // Throws when the key's modulus differs from the certificate's, before anything is
        // decrypted.
        return call(() -> open(edata, matching(rsaPrivate(new String(read(prikeypath))), cert)));
    }

    public byte[] d2b_get_certificate(String path) {
        return call(() -> certificate(read(path)).getEncoded());
    }

    public String issacweb_encrypt_s(String data) {
        return issacweb_encrypt_s_charset(data, 0);
    }

    public String issacweb_encrypt_s_charset(String data, int charset) {
        return Hex.toHexString(issacweb_encrypt(data.getBytes(charset(charset))));
    }

    public byte[] issacweb_encrypt(byte[] data) {
        return issacweb_encrypt(data, 0, data.length);
    }

    public byte[] issacweb_encrypt(byte[] data, int off, int len) {
        return call(() -> symmetric(Cipher.ENCRYPT_MODE, key(), data, off, len));
    }

    public byte[] issacweb_publickey_encrypt(byte[] data) {
        return call(() -> rsa(Cipher.ENCRYPT_MODE, rsaPublic(s_pubKey), data));
    }

    public byte[] issacweb_publickey_decrypt(byte[] edata) {
        return call(() -> rsa(Cipher.DECRYPT_MODE, rsaPrivate(privateKey), edata));
    }

    public int issacweb_timestamp_verify(String t1, int window) {
        // Compares Unix seconds, so a t1 up to window before or after now gives 0. For example,
        // with now 1000, t1 950 and window 60, the difference of 50 gives 0. A non-numeric t1
        // makes parseLong throw, and count turns that into -1.
        return count(() -> Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(t1)) <= window ? 0 : -1);
    }

    public String issacweb_timestamp_get() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public byte[] issacweb_base64_decode(String base64) {
        return call(() -> Base64.getDecoder().decode(base64));
    }

    public String issacweb_base64_encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public String issacweb_hybrid_encrypt_file_s(String src_s, String out_s) {
        return Hex.toHexString(issacweb_hybrid_encrypt_file(read(src_s), out_s));
    }

    public String issacweb_hybrid_decrypt_file_s(String src_s, String out_s) {
        return new String(issacweb_hybrid_decrypt_file(read(src_s), out_s));
    }

    public int issacweb_encrypt_file_s(String src_s, String out_s) {
        // Returns the number of bytes written, or -1 on any failure, including a missing file or
        // an unset session key.
        return count(() -> write(out_s, issacweb_encrypt(read(src_s))).length);
    }

    public int issacweb_decrypt_file_s(String src_s, String out_s) {
        return count(() -> write(out_s, issacweb_decrypt(read(src_s))).length);
    }

    public byte[] issacweb_hybrid_encrypt_file(byte[] src, String filepath) {
        // Draws a fresh 16-byte key on each call and wraps it under s_pubKey. The bytes returned
        // are exactly those written to filepath.
        return write(filepath, issacweb_hybrid_encrypt(src, randomBytes(), null));
    }

    public byte[] issacweb_hybrid_decrypt_file(byte[] src, String filepath) {
        // keep is false, so the session key is not touched.
        return write(filepath, call(() -> open(src, 0, src.length, rsaPrivate(privateKey), false)));
    }

    public int issacweb_encrypt_file(byte[] src, byte[] out) {
        // For example, 9 input bytes pad to 16, and 16 more bytes of IV give 32; out needs at
        // least that or -1 comes back.
        return count(() -> copy(issacweb_encrypt(src), out));
    }

    public int issacweb_decrypt_file(byte[] src, byte[] out) {
        return count(() -> copy(issacweb_decrypt(src), out));
    }

    public byte[] issacweb_message_hash(byte[] src) {
        return call(() -> MessageDigest.getInstance("SHA-256").digest(src));
    }

    public String issacweb_getLicenseInfo() {
        return String.join(";", hs_license);
    }

    public int issacweb_initialize_cis() {
        // Resets only the algorithm choice; the keys stay as they are.
        sy_algorithm = 0;
        asy_algorithm = 0;
        return 0;
    }

    public int issacweb_finalize_cis() {
        // Overwrites the key bytes before dropping the reference. Afterwards every session-key
        // call throws until a new key is set.
        if ( sessionKey != null ) {
            Arrays.fill(sessionKey, (byte)0);
        }
        sessionKey = null;
        privateKey = null;
        return 0;
    }

    public int issacweb_set_symmetric_algorithm(int sy_algorithm) {
        // An out-of-range index returns -1 and keeps the previous choice.
        if ( sy_algorithm < 0 || sy_algorithm >= symmetric_names.length ) {
            return -1;
        }
        this.sy_algorithm = sy_algorithm;
        return 0;
    }

    public int issacweb_set_asymmetric_algorithm(int asy_algorithm) {
        if ( asy_algorithm < 0 || asy_algorithm >= asymmetric_names.length ) {
            return -1;
        }
        this.asy_algorithm = asy_algorithm;
        return 0;
    }

    public byte[] issacweb_publickey_encrypt_c(byte[] data, String certPath) {
        return call(() -> rsa(Cipher.ENCRYPT_MODE, certificate(read(certPath)).getPublicKey(), data));
    }

    public byte[] issacweb_publickey_decrypt_c(byte[] edata, String certPath) {
        // The certificate only proves the private key belongs to it; decryption uses the key from
        // privateKey.
        return call(() -> rsa(Cipher.DECRYPT_MODE, matching(rsaPrivate(privateKey), read(certPath)), edata));
    }

    public byte[] issacweb_publickey_encrypt_cs(String data, String certPath) {
        return issacweb_publickey_encrypt_c(data.getBytes(), certPath);
    }

    public byte[] issacweb_publickey_decrypt_cs(String edata, String certPath) {
        return issacweb_publickey_decrypt_c(unhex(edata), certPath);
    }

    public String issacweb_make_response_s(String s, String nonceS, String keyname) {
        // The nonce goes in front of s in the text handed to issacweb_print_keyname.
        return issacweb_print_keyname(nonceS + s, keyname);
    }

    public void issacweb_set_publickey(String publickey) {
        if(publickey == null)
            throw new NullPointerException("Invalid public key");

        s_pubKey = publickey;
    }

    public void issacweb_set_privatekey(String privatekey) {
        issacweb_set_private_key(privatekey);
    }

    public String issacweb_keyprotect_decrypt(String in) {
        return new String(issacweb_publickey_decrypt(unhex(in)));
    }

    private byte[] key() {
        // The session key must first be set, either by a setter or by opening an envelope with
        // keep.
        if ( sessionKey == null ) {
            throw new IssacWebServerException("Session key is not set");
        }
        return sessionKey;
    }

    private byte[] symmetric(int mode, byte[] key, byte[] data, int off, int len) throws Exception {
        // Encryption draws a fresh IV and prepends it. Decryption takes the 16 bytes at off as the
        // IV and the rest of the range as ciphertext.
        String name = symmetric_names[sy_algorithm];
        Cipher cipher = Cipher.getInstance(name + "/CBC/PKCS5Padding", provider);
        if ( mode == Cipher.ENCRYPT_MODE ) {
            byte[] iv = randomBytes();
            cipher.init(mode, new SecretKeySpec(key, name), new IvParameterSpec(iv));
            return Arrays.concatenate(iv, cipher.doFinal(data, off, len));
        }
        cipher.init(mode, new SecretKeySpec(key, name), new IvParameterSpec(data, off, 16));
        return cipher.doFinal(data, off + 16, len - 16);
    }

    private byte[] rsa(int mode, Key key, byte[] data) throws Exception {
        return rsa(mode, key, data, 0, data.length);
    }

    private byte[] rsa(int mode, Key key, byte[] data, int off, int len) throws Exception {
        Cipher cipher = Cipher.getInstance(asymmetric_names[asy_algorithm], provider);
        cipher.init(mode, key);
        return cipher.doFinal(data, off, len);
    }

    /**
     * Opens a hybrid envelope; keep makes the key inside the session key.
     */
    private byte[] open(byte[] edata, int off, int len, RSAPrivateKey priKey, boolean keep) throws Exception {
        // The wrapped key occupies the modulus length rounded up to whole bytes, so 1024 bits give
        // 128. The rest of the range goes to symmetric.
        int keylen = (priKey.getModulus().bitLength() + 7) / 8;
        byte[] key = rsa(Cipher.DECRYPT_MODE, priKey, edata, off, keylen);
        byte[] data = symmetric(Cipher.DECRYPT_MODE, key, edata, off + keylen, len - keylen);
        // The session key is replaced only after both decryptions succeed, so an envelope that
        // fails leaves the old key in place.
        if ( keep ) {
            sessionKey = key;
        }
        return data;
    }

    private String open(String hexa, RSAPrivateKey priKey) throws Exception {
        byte[] edata = unhex(hexa);
        return new String(open(edata, 0, edata.length, priKey, false));
    }

    /**
     * The MIME decoder skips line breaks, so wrapped base64 is accepted. The DER is parsed as a
     * PKCS#1 RSAPublicKey, not as SubjectPublicKeyInfo.
     */
    private static Key rsaPublic(String base64) throws Exception {
        org.bouncycastle.asn1.pkcs.RSAPublicKey k =
                org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(Base64.getMimeDecoder().decode(base64));
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
    }

    private static RSAPrivateKey rsaPrivate(String base64) throws Exception {
        org.bouncycastle.asn1.pkcs.RSAPrivateKey k =
                org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(Base64.getMimeDecoder().decode(base64));
        // Only the modulus and private exponent are carried over, so the resulting key has no CRT
        // components.
        return (RSAPrivateKey)KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(k.getModulus(), k.getPrivateExponent()));
    }

    private static Certificate certificate(byte[] cert) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    private static RSAPrivateKey matching(RSAPrivateKey priKey, byte[] cert) throws Exception {
        // A non-RSA certificate makes the cast throw ClassCastException, which call wraps.
        if ( !((RSAKey)certificate(cert).getPublicKey()).getModulus().equals(priKey.getModulus()) ) {
            throw new IssacWebServerException("Private key does not belong to the certificate");
        }
        return priKey;
    }

    private static Charset charset(int code) {
        return code == 3 ? StandardCharsets.UTF_8 : Charset.defaultCharset();
    }

    private static byte[] randomBytes() {
        // Sixteen bytes serve both as an IV and as a file-envelope key.
        byte[] b = new byte[16];
        random.nextBytes(b);
        return b;
    }

    private static byte[] unhex(String hexa) {
        return call(() -> Hex.decode(hexa));
    }

    private static byte[] read(String path) {
        return call(() -> Files.readAllBytes(Paths.get(path)));
    }

    private static byte[] write(String path, byte[] data) {
        call(() -> Files.write(Paths.get(path), data));
        // Returns its input so callers can chain on the written bytes.
        return data;
    }

    private static int copy(byte[] data, byte[] out) {
        // On -1, out is untouched; otherwise only its first data.length bytes are overwritten.
        if ( data.length > out.length ) {
            return -1;
        }
        System.arraycopy(data, 0, out, 0, data.length);
        return data.length;
    }

    /**
     * An IssacWebServerException passes through unchanged, so the messages from key() and matching
     * survive. Any other exception, checked or unchecked, is wrapped with its toString as the
     * message.
     */
    private static <T> T call(Callable<T> c) {
        try {
            return c.call();
        }
        catch ( IssacWebServerException e ) {
            throw e;
        }
        catch ( Exception e ) {
            throw new IssacWebServerException(e.toString());
        }
    }

    /**
     * Any exception, IssacWebServerException included, becomes -1.
     */
    private static int count(Callable<Integer> c) {
        try {
            return c.call();
        }
        catch ( Exception e ) {
            return -1;
        }
    }
}
