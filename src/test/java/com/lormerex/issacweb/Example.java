package com.lormerex.issacweb;

import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Reads a form that the browser sent encrypted and answers with an encrypted page. The browser's
 * part is played with the library's own calls.
 */
public class Example {

    /**
     * A fresh RSA-1024 pair as { public, private }, each the base64 of its PKCS#1 DER form.
     */
    static String[] keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // With 1024 bits, every RSA block, including the wrapped session key, is 128 bytes.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // The JCA encodings (X.509 and PKCS#8) are unwrapped to the bare PKCS#1 structures that
        // the server parses.
        return new String[] {
            Base64.getEncoder().encodeToString(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()).parsePublicKey().getEncoded()),
            Base64.getEncoder().encodeToString(PrivateKeyInfo.getInstance(pair.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded())
        };
    }

    public static void main(String[] args) throws Exception {
        String[] keys = keyPair();
        IssacWebServerImpl server = new IssacWebServerImpl(() -> keys[1]);
        server.issacweb_set_publickey(keys[0]);

        // The browser: the form under a fresh session key, wrapped with the server public key.
        byte[] sessionkey = new byte[16];
        new SecureRandom().nextBytes(sessionkey);
        // URL-encoding keeps an & or = in the arguments from splitting or adding fields.
        String form = "name=" + URLEncoder.encode(args.length > 0 ? args[0] : "Kim", "ISO-8859-1")
                + "&city=" + URLEncoder.encode(args.length > 1 ? args[1] : "Seoul", "ISO-8859-1");
        // Only a public key is needed to build an envelope, so this instance has no private key.
        IssacWebServerImpl browser = new IssacWebServerImpl();
        browser.issacweb_set_publickey(server.issacweb_get_pubkey());
        // A null keyname wraps the session key with the public key set just above.
        String sent = browser.issacweb_hybrid_encrypt_s(form, sessionkey, null);

        server.init(sent);
        System.out.println("name = " + server.getParameter("name"));
        System.out.println("city = " + server.getParameter("city"));
        System.out.println();
        System.out.println(server.issacweb_server_encrypt_init()
                + server.issacweb_print("Hello, " + server.getParameter("name") + " of " + server.getParameter("city") + "!")
                + "\n" + server.issacweb_server_encrypt_end());
    }
}
