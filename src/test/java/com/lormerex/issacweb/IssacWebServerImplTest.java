/*
 * Exercises IssacWebServerImpl end to end, with the test-side server also playing the browser. The
 * key pair is made once and shared, while each test builds a fresh server that can both wrap
 * envelopes under its public key and open them with its private key. Opening an envelope sets the
 * session key to the fixed sessionkey, which the page-output and symmetric checks then rely on.
 * Other tests run the calls in a Jetty servlet, against a certificate and key file under test
 * resources, through temporary files, and against a proxied request for domain licensing.
 */
package com.lormerex.issacweb;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.util.encoders.Hex;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IssacWebServerImplTest {

    static final String CERT = "src/test/resources/cert.pem";
    static final String CERT_KEY = "src/test/resources/cert.key";
    static String[] keys;

    /**
     * Sixteen ASCII bytes, a 128-bit key that suits SEED, ARIA and AES alike.
     */
    final byte[] sessionkey = "0123456789abcdef".getBytes();
    IssacWebServerImpl server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void makeKeys() throws Exception {
        // A single RSA-1024 pair is made for the class and shared by every test.
        keys = Example.keyPair();
    }

    @Before
    public void makeServer() {
        // Holding both halves of the pair lets one instance seal an envelope and open it again.
        server = new IssacWebServerImpl(() -> keys[1]);
        server.issacweb_set_publickey(keys[0]);
    }

    /** The form as the browser sends it: an envelope under the server public key. */
    String envelope(String form) {
        // Wraps the fixed sessionkey under the server's own public key; opening the result later
        // makes sessionkey the session key.
        return server.issacweb_hybrid_encrypt_s(form, sessionkey, null);
    }

    /** The text of every ciphertext in a piece of page markup, joined. */
    String decrypted(String markup, int charset) {
        StringBuilder sb = new StringBuilder();
        // Each run of at least 32 lowercase hex digits is decrypted as one ciphertext under the
        // current session key, and the pieces are joined in order.
        Matcher m = Pattern.compile("[0-9a-f]{32,}").matcher(markup);
        while (m.find())
            sb.append(server.issacweb_decrypt_s_charset(m.group(), charset));
        return sb.toString();
    }

    @Test
    public void readsEncryptedForm() {
        // The repeated city keeps both values in their original order.
        server.init(envelope("name=Kim&city=Seoul&city=Busan"));
        assertEquals("Kim", server.getParameter("name"));
        assertArrayEquals(new String[] { "Seoul", "Busan" }, server.getParameterValues("city"));
        assertEquals(new HashSet<>(Arrays.asList("name", "city")), new HashSet<>(Collections.list(server.getParameterNames())));

        // init2 receives text encrypted under the session key that the envelope just set, while
        // init3 receives the form in clear.
        server.init2(server.issacweb_encrypt_s("name=Lee"));
        assertEquals("Lee", server.getParameter("name"));
        server.init3("name=Park");
        assertEquals("Park", server.getParameter("name"));
    }

    @Test
    public void sessionFlowInServletContainer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the connector.
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
                // A new instance per request, bound to that request, mirrors real servlet use.
                IssacWebServerImpl s = new IssacWebServerImpl(() -> keys[1], request);
                s.init_session(request.getParameter("data"));
                response.getWriter().print(s.getParameter("name"));
            }
        }), "/");
        jetty.setHandler(context);
        jetty.start();
        try {
            String url = "http://127.0.0.1:" + ((ServerConnector)jetty.getConnectors()[0]).getLocalPort() + "/?data=";
            HttpURLConnection first = (HttpURLConnection)new URL(url + envelope("name=Kim")).openConnection();
            assertEquals("Kim", new Scanner(first.getInputStream()).nextLine());

            // The test-side server encrypts as the browser would with the same key. Only the
            // session cookie from the first response links the two requests, so the second
            // succeeds only if the key from the first envelope is recovered through the HTTP
            // session.
            server.issacweb_set_session_key(sessionkey);
            HttpURLConnection second = (HttpURLConnection)new URL(url + server.issacweb_encrypt_s("name=Lee")).openConnection();
            // Keeps just the name=value part of the cookie and drops attributes such as Path.
            second.setRequestProperty("Cookie", first.getHeaderField("Set-Cookie").split(";")[0]);
            assertEquals("Lee", new Scanner(second.getInputStream()).nextLine());
        }
        finally {
            jetty.stop();
        }
    }

    @Test
    public void doublyEncryptedFieldComesBackInClear() {
        // The field value is RSA-encrypted and hex-encoded before the whole form is enveloped;
        // getParameter must return it in clear.
        String pw = Hex.toHexString(server.issacweb_publickey_encrypt("secret".getBytes()));
        server.init(envelope("pw_doubly_encrypted_hexa=" + pw));
        assertEquals("secret", server.getParameter("pw_doubly_encrypted_hexa"));
    }

    @Test
    public void pageOutputDecryptsBackToText() {
        // Before any init, the output comes back as plain text.
        assertEquals("plain", server.issacweb_print("plain"));

        server.init(envelope("a=1"));
        String utf8 = "\uc548\ub155 page";
        // Korean text needs charset 3 (UTF-8) so the round trip holds whatever the platform
        // default is.
        assertEquals(utf8, decrypted(server.issacweb_print(utf8), 3));
        assertEquals("neat", decrypted(server.issacweb_print_neat("neat"), 0));
        assertEquals("noscript", decrypted(server.issacweb_print_noscript("noscript"), 0));
        assertEquals("slice", decrypted(server.issacweb_print_slice("slice"), 0));
        assertEquals("key", decrypted(server.issacweb_print_keyname("key", "page"), 0));
        // 25004 characters; decrypted joins every ciphertext piece, so the text returns whole
        // however the output is split.
        String big = String.join("", Collections.nCopies(2500, "0123456789")) + "tail";
        assertEquals(big, decrypted(server.issacweb_print_slice_for_pda(big), 0));

        // Buffered pieces come out together at flush, joined in order.
        server.issacweb_print_init();
        server.issacweb_print_to_buffer("buf");
        server.issacweb_print_to_buffer("fered");
        assertEquals("buffered", decrypted(server.issacweb_print_flush(), 3));
    }

    @Test
    public void symmetricAndAsymmetricCodes() {
        // Covers all 3 × 2 algorithm pairs. Each envelope is sealed and opened under the pair just
        // set.
        for (int sy = 0; sy < 3; sy++) {
            for (int asy = 0; asy < 2; asy++) {
                assertEquals(0, server.issacweb_set_symmetric_algorithm(sy));
                assertEquals(0, server.issacweb_set_asymmetric_algorithm(asy));
                assertEquals("text", server.issacweb_hybrid_decrypt_s(envelope("text")));
            }
        }
        // After the opens, the session key equals sessionkey.
        assertArrayEquals(sessionkey, server.issacweb_get_session_key());
        // Encrypts bytes 2 to 5, "data", giving 16 IV plus 16 cipher bytes. The result is then
        // shifted 3 bytes into a larger array to check offset handling on decrypt.
        byte[] enc = server.issacweb_encrypt("..data..".getBytes(), 2, 4);
        byte[] padded = new byte[enc.length + 3];
        System.arraycopy(enc, 0, padded, 3, enc.length);
        assertEquals("data", new String(server.issacweb_decrypt(padded, 3, enc.length)));
        assertEquals("\uc548\ub155", server.issacweb_decrypt_s_charset(server.issacweb_encrypt_s_charset("\uc548\ub155", 3), 3));

        // 3 and 2 are the first out-of-range indices; the server keeps SEED/ARIA/AES index 2 and
        // RSA index 1.
        assertEquals(-1, server.issacweb_set_symmetric_algorithm(3));
        assertEquals(-1, server.issacweb_set_asymmetric_algorithm(2));
        IssacWebServerImpl other = new IssacWebServerImpl(() -> keys[1]);
        // The second instance has its own settings, so it must be set to the same 2 and 1 the
        // server still uses.
        other.issacweb_set_symmetric_algorithm(2);
        other.issacweb_set_asymmetric_algorithm(1);
        assertEquals("kept", other.issacweb_hybrid_decrypt_s(envelope("kept")));
        // Resetting the server to 0 and 0 makes its envelopes readable by an untouched default
        // instance.
        assertEquals(0, server.issacweb_initialize_cis());
        assertEquals("default", new IssacWebServerImpl(() -> keys[1]).issacweb_hybrid_decrypt_s(envelope("default")));

        // After finalize, the session key is gone and so is the private key. Encrypting fails for
        // lack of a key, and opening fails even though wrapping still works with s_pubKey.
        assertEquals(0, server.issacweb_finalize_cis());
        assertNull(server.issacweb_get_session_key());
        assertThrows(IssacWebServerException.class, () -> server.issacweb_encrypt_s("no key"));
        assertThrows(IssacWebServerException.class, () -> server.issacweb_hybrid_decrypt_s(envelope("no private key")));
    }

    @Test
    public void publicKeyCallsWithServerPairAndCertificate() throws Exception {
        byte[] data = "secret".getBytes();
        // Round trip through the server's own pair.
        assertArrayEquals(data, server.issacweb_publickey_decrypt(server.issacweb_publickey_encrypt(data)));

        IssacWebServerImpl holder = new IssacWebServerImpl();
        // This instance has no pair of its own; its private key comes from the key file that
        // matches CERT.
        holder.issacweb_set_privatekey(new String(Files.readAllBytes(Paths.get(CERT_KEY))));
        assertArrayEquals(data, holder.issacweb_publickey_decrypt_c(holder.issacweb_publickey_encrypt_c(data, CERT), CERT));
        assertArrayEquals(data, holder.issacweb_publickey_decrypt_cs(Hex.toHexString(holder.issacweb_publickey_encrypt_cs("secret", CERT)), CERT));

        // The envelope is wrapped to the certificate. Both d2b calls read the key file themselves,
        // and the first also checks it against the certificate bytes.
        String sent = holder.issacweb_hybrid_encrypt_s("text", sessionkey, CERT);
        byte[] cert = holder.d2b_get_certificate(CERT);
        assertEquals("text", holder.d2b_hybrid_decrypt(sent, cert, CERT_KEY));
        assertEquals("text", holder.d2b_hybrid_decrypt2(sent, CERT_KEY));

        // The server's private key does not match CERT, so the modulus check throws.
        assertThrows(IssacWebServerException.class, () -> server.issacweb_publickey_decrypt_c(holder.issacweb_publickey_encrypt_c(data, CERT), CERT));
    }

    @Test
    public void filesRoundTrip() throws Exception {
        String dir = folder.getRoot() + File.separator;
        Files.write(Paths.get(dir + "plain"), "file text".getBytes());
        server.issacweb_set_session_key(sessionkey);
        // Nine bytes pad to 16, and the 16-byte IV makes 32; decryption writes back the 9
        // plaintext bytes.
        assertEquals(32, server.issacweb_encrypt_file_s(dir + "plain", dir + "enc"));
        assertEquals(9, server.issacweb_decrypt_file_s(dir + "enc", dir + "dec"));
        assertEquals("file text", new String(Files.readAllBytes(Paths.get(dir + "dec"))));

        byte[] enc = new byte[32];
        byte[] dec = new byte[9];
        assertEquals(32, server.issacweb_encrypt_file("file text".getBytes(), enc));
        assertEquals(9, server.issacweb_decrypt_file(enc, dec));
        assertEquals("file text", new String(dec));
        // A 31-byte buffer is one byte short, so -1 is returned and nothing is copied.
        assertEquals(-1, server.issacweb_encrypt_file("file text".getBytes(), new byte[31]));

        // Each file envelope gets a random key under the server public key. Opening it leaves the
        // session key as it was.
        byte[] sealed = server.issacweb_hybrid_encrypt_file("file text".getBytes(), dir + "sealed");
        assertArrayEquals("file text".getBytes(), server.issacweb_hybrid_decrypt_file(sealed, dir + "opened"));
        String sealedHex = server.issacweb_hybrid_encrypt_file_s(dir + "opened", dir + "sealed2");
        // The returned hex matches the bytes written to the file.
        assertEquals(sealedHex, Hex.toHexString(Files.readAllBytes(Paths.get(dir + "sealed2"))));
        assertEquals("file text", server.issacweb_hybrid_decrypt_file_s(dir + "sealed2", dir + "opened2"));
    }

    @Test
    public void sessionKeyFormsTimestampsHashAndResponse() {
        // This base64 text must decode to sessionkey, as the next assertion shows.
        server.issacweb_set_session_key_base64("MDEyMzQ1Njc4OWFiY2RlZg==");
        assertArrayEquals(sessionkey, server.issacweb_get_session_key());
        assertEquals("MDEyMzQ1Njc4OWFiY2RlZg==", server.issacweb_get_session_key_base64());
        // Characters outside the alphabet make the decoder throw, and call wraps the error.
        assertThrows(IssacWebServerException.class, () -> server.issacweb_base64_decode("not base64!"));

        IssacWebServerImpl other = new IssacWebServerImpl();
        // The _s forms carry the key from one instance to another.
        other.issacweb_set_session_key_s(server.issacweb_get_session_key_s());
        assertEquals("text", other.issacweb_decrypt_s(server.issacweb_encrypt_s("text")));

        long now = Long.parseLong(server.issacweb_timestamp_get());
        // A difference of 50 lies within 60, while 100 ahead does not, since the check is
        // symmetric. Text that is not numeric also gives -1.
        assertEquals(0, server.issacweb_timestamp_verify(String.valueOf(now - 50), 60));
        assertEquals(-1, server.issacweb_timestamp_verify(String.valueOf(now + 100), 60));
        assertEquals(-1, server.issacweb_timestamp_verify("soon", 60));

        // Checked against a fixed SHA-256 digest of "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Hex.toHexString(server.issacweb_message_hash("abc".getBytes())));
        // The nonce comes first in the text that is encrypted.
        assertEquals("noncetext", decrypted(server.issacweb_make_response_s("text", "nonce", "page"), 0));
        assertFalse(server.issacweb_server_version().isEmpty());
    }

    @Test
    public void domainLicenceServesItsCountOfHosts() throws Exception {
        assertEquals("", server.issacweb_getLicenseInfo());
        for (String host : new String[] { "a.example", "b.example", "a.example", "c.example", "d.example" }) {
            // Every method of the proxy returns a StringBuffer holding the request URL for this
            // host.
            server.issacweb_set_req((HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] { HttpServletRequest.class }, (p, m, a) -> new StringBuffer("http://" + host + "/page")));
            // "domain;2" admits a.example and b.example, admits a repeated a.example again, and
            // refuses c.example and d.example.
            assertEquals(host.compareTo("c") < 0, server.issacweb_check_license_by_domain("domain;2"));
        }
        // The last refused host is expected as the last line of that file.
        List<String> refused = Files.readAllLines(Paths.get("/etc/domain_list"));
        assertEquals("d.example", refused.get(refused.size() - 1));
        // The licence info lists every host seen, refused ones included.
        assertEquals(new HashSet<>(Arrays.asList("a.example", "b.example", "c.example", "d.example")),
                new HashSet<>(Arrays.asList(server.issacweb_getLicenseInfo().split(";"))));
    }
}
