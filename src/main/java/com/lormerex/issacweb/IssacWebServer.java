/*
 * Abstract base for a server-side encryption helper used by servlets. It holds a private key, an
 * optional 16-byte session key kept in the HTTP session, and a parameter table parsed from an
 * encrypted query string. The init methods decrypt that string through abstract methods that
 * subclasses supply and fill hashParams, which the getParameter methods then read. The print
 * methods encrypt page text with the session key and wrap it in JavaScript for a browser-side
 * ActiveX object, so the page must first include the script from issacweb_server_encrypt_init,
 * which defines IssacWebDec and keyname2. A domain license check counts distinct request hosts
 * once issacweb_set_req has stored the URL.
 */
package com.lormerex.issacweb;

import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public abstract class IssacWebServer {

    /**
     * A null key means the print methods return text unencrypted. The request constructor restores
     * it from the session attribute "issacweb_sessionkey", and init_session writes it back.
     */
    byte[] sessionKey = null;
    String privateKey = null;
    /**
     * Maps each parameter name to a String[] of values, as HttpUtils.parseQueryString returns. It
     * stays null until an init method runs; until then getParameter throws NullPointerException
     * and the other two getters return null.
     */
    Hashtable hashParams = null;
    /**
     * A null buffer means no batch has been started; issacweb_print_init creates it and a
     * successful flush sets it back to null, so each batch needs a new init.
     */
    StringBuffer printBuffer = null;

    byte[] certBuffer = null;
    HttpSession ssn = null;

    StringBuffer req_url = null;
    /**
     * Distinct hosts seen by the license check on this instance; the set only grows and is never
     * cleared here.
     */
    HashSet hs_license = new HashSet();

    String s_priKey  = "PRIVATE_KEY_PLACEHOLDER";

    String s_pubKey  = "MIGIAoGAcLXicXHD1eDSIL3D3JLb4xsQ7ooPlbKfVQ8Dg2kyWw4sGkAxPXex29fp"
            +"c/RSjzRwRmCWTMZwT+r6ArMb4YgIBTzBmy/lBYWsFozwJ/meTQojBNPM+bAdp2aY"
            +"SwoxsmZ8B1PyAnPDtWGzckB01YB3ZeKGmUpvKdqSYRrLuti4Y50CAwEAAQ==";


    public IssacWebServer() {
    }

     public IssacWebServer(IssacWebServerPriKey ispk) {
        privateKey = ispk.issacweb_get_prikey();
     }

    /**
     * Reads back the key that an earlier init_session stored, so a key carries from one request to
     * the next; if none was stored, sessionKey stays null.
     */
    public IssacWebServer(IssacWebServerPriKey ispk, HttpServletRequest request) {
        ssn = request.getSession();
        sessionKey = (byte[])ssn.getAttribute("issacweb_sessionkey");
        privateKey = ispk.issacweb_get_prikey();
    }

    public void issacweb_set_req(HttpServletRequest request) {
        if(request == null)
           throw new NullPointerException("HttpServletRequest Null");
        // Must be called before the license check, which reads req_url and hs_license; each call
        // keeps the host set that earlier calls filled.
        req_url = request.getRequestURL();
    }

    /**
     * licenseType is split on ";" and only a first token of "domain" is checked; any other first
     * token returns true. Example "domain;2": hosts a.com and b.com pass, and a third distinct
     * host makes the set size 3 > 2, so it is recorded and false is returned. Repeat hosts don't
     * grow the set. req_url must be set first, or a NullPointerException follows.
     */
    protected boolean issacweb_check_license_by_domain(String licenseType) {
        boolean onOff = true;
        int limit = 0;
        String delimits = ";";
        String token[] = new String[64];
        int idx = 0;
        String tempLicense = "";

        if(licenseType == null)
             throw new NullPointerException("Invalid licenseType");

        // Tokens past the 64th are dropped; an empty or delimiter-only licenseType leaves token[0]
        // null, so the comparison below throws NullPointerException.
        StringTokenizer st = new StringTokenizer(licenseType, delimits);
        while(st.hasMoreElements()) {
            token[idx++] = st.nextElement().toString();
            if(64 == idx) break;
        }

        if(token[0].equalsIgnoreCase("domain")) {
            tempLicense = req_url.toString().replaceAll("(?i:https?://([^/]+)/.*)", "$1");
            hs_license.add(tempLicense);

           // Returns false once the number of distinct hosts seen exceeds the count in the second
           // token; a missing or non-numeric second token throws.
           if(hs_license.size() > Integer.parseInt(token[1])) {
               try {
                   // Appends the host, one a line.
                   FileWriter fw = new FileWriter("/etc/domain_list", true);
                   fw.write(tempLicense + "\n");
                   fw.close();
               }
               catch (IOException f) {
                   // A write failure is only printed; the check still returns false.
                   f.printStackTrace();
               }
               onOff = false;
           }
        }
        return onOff;
    }


    public String issacweb_get_pubkey() {
        return s_pubKey;
    }

    /**
     * Hashes the bytes in the platform default charset; returns null when MD5 is unavailable.
     */
    public static byte[] md5(String credential) {
        try {
            return MessageDigest.getInstance("MD5").digest(credential.getBytes());
        }
        catch (NoSuchAlgorithmException e) {

            return null;
        }
    }



    /**
     * Expects a hybrid-encrypted query string, decrypts it and parses "name=value&..." pairs,
     * replacing any earlier table.
     */
    public void init(String parmlist) {
        parmlist = issacweb_hybrid_decrypt_s(parmlist);
        hashParams = HttpUtils.parseQueryString(parmlist);
    }

    /**
     * Same as init but uses the symmetric issacweb_decrypt_s.
     */
    public void init2(String parmlist) {
        parmlist = issacweb_decrypt_s(parmlist);
        hashParams = HttpUtils.parseQueryString(parmlist);
    }

    /**
     * Parses an already plain query string.
     */
    public void init3(String parmlist) {
        hashParams = HttpUtils.parseQueryString(parmlist);
    }

    /**
     * Uses session-key decryption when a key is already known, else hybrid decryption, then stores
     * sessionKey in the session even if null. ssn is set only by the request constructor, so other
     * constructors lead to a NullPointerException here.
     */
    public void init_session(String parmlist) {
        if ( sessionKey != null ) {
            parmlist = issacweb_hybrid_decrypt_with_sessionkey_s(parmlist);
            hashParams = HttpUtils.parseQueryString(parmlist);
        }
        else {
            parmlist = issacweb_hybrid_decrypt_s(parmlist);
            hashParams = HttpUtils.parseQueryString(parmlist);
        }

        ssn.setAttribute("issacweb_sessionkey", sessionKey);
    }


    public void issacweb_set_private_key(String priKey) {
       if(priKey == null)
           throw new NullPointerException("Invalid private key");

       privateKey = priKey;
    }

    /**
     * Returns only the first value. Names ending in "_doubly_encrypted_hexa" have that value
     * passed through issacweb_keyprotect_decrypt first.
     */
    public String getParameter(String key) {
        String[] values = (String[])hashParams.get(key);

        if(values == null) return null;
        else if(key.endsWith("_doubly_encrypted_hexa"))
            return issacweb_keyprotect_decrypt(values[0]);
        else
           return values[0];
    }

    public String[] getParameterValues(String key) {
        return (hashParams != null)?(String[])hashParams.get(key):null;
    }

    public Enumeration getParameterNames() {
        return (hashParams != null)?hashParams.keys():null;
    }


    public byte[] issacweb_get_session_key() {
         return sessionKey;
    }

    public void issacweb_set_session_key(byte[] sessionkey) {
        // Only a 16-byte key is accepted.
        if ( sessionkey == null || sessionkey.length != 16 ) {
            throw new IssacWebServerException("Invalid session key");
        }
        this.sessionKey = sessionkey;
    }

    /**
     * Gives the "0x..," text form; a null key throws NullPointerException inside byte2String.
     */
    public String issacweb_get_session_key_s() {
        return byte2String(sessionKey);
    }

    public void issacweb_set_session_key_s(String sessionkey) {
        if ( sessionkey == null ) {
            throw new IssacWebServerException("Invalid session key");
        }
        // Parses the "0x..," form that issacweb_get_session_key_s gives.
        this.sessionKey = String2byte(sessionkey);
    }

    public abstract String issacweb_server_version();

    public abstract void issacweb_set_session_key_base64(String base64);

    public abstract String issacweb_get_session_key_base64();

    public String issacweb_server_encrypt_init() {
        return "<script language=javascript>\n" +
                "var keyname2 = new String(this.location.href);\n" +
                "keyname2 = keyname2.substr(0, " +
                "(keyname2.indexOf(\"?\")!=-1?keyname2.indexOf(\"?\"):" +
                "keyname2.length));\n" +
                "IssacWebDec = new ActiveXObject(\"ENCActiveX.IssacWebSE\");" +
                "</script>\n";
    }

    /**
     * Emitted after the encrypted output; asks the ActiveX object to delete the key held under
     * keyname2.
     */
    public String issacweb_server_encrypt_end() {
        return "<script language=javascript>\n" +
                "IssacWebDec.issacweb_delete_key(keyname2)" +
                "</script>\n";
    }


	/**
	 * Encrypts with charset code 3 and wraps the result in a script that calls
	 * issacweb_decrypt_s_utf8. Failures are printed to stdout and rethrown as
	 * IssacWebServerException; with no session key the text goes out as plain HTML.
	 */
	public String issacweb_print(String s) {
		if ( sessionKey != null ) {
			String enc = "";
			try {
				enc = issacweb_encrypt_s_charset(s,3);
			}
			catch ( Exception e ) {
				System.out.println("issacweb_print exception!!!");
				System.out.println(e.toString());
				throw new IssacWebServerException(e.toString());
			}
			return "<script language=\"javascript\">\n" +
							"document.writeln(IssacWebDec.issacweb_decrypt_s_utf8(\"" + enc + "\", " + "keyname2" +"));"+
										   "\n</script>";
		}
		else {
			return s;
		}
	}

    /**
     * Uses issacweb_encrypt_s and document.write with no newline, and logs when the key is null.
     */
    private String issacweb_print_pda(String s) {
        if ( sessionKey != null ) {
            String enc = "";
			try {
                enc = issacweb_encrypt_s(s);

			}
			catch ( Exception e ) {
                System.out.println("issacweb_print_pda issacweb_encrypt_s exception!!!");
				System.out.println(e.toString());
				throw new IssacWebServerException(e.toString());
			}
            return "<script language=javascript>var dec = IssacWebDec.issacweb_decrypt_s(\""+enc+"\",keyname2);"
                    +"document.write(dec);</script>";
        }
        else {
            System.out.println("issacweb_print_pda sessionkey is null");
            return s;
        }
    }

    /**
     * Cuts text into 10000-char pieces, each encrypted and wrapped in its own script, so 25000
     * chars give blocks of 10000, 10000 and 5000. Text under 10000 chars becomes one block, and an
     * empty string returns "" because the loop body never runs.
     */
    public String issacweb_print_slice_for_pda(String s) {
        int slice_size = 10000;
        int length = s.length();
        int temp_slice = 0;
        String temp = "";

        StringBuffer sb = new StringBuffer();


         for (int i = 0 ; i<length ;i+=slice_size)
         {

            temp = "";
            // Can only be true on the first pass, since length doesn't change.
            if(length < slice_size)
                return issacweb_print_pda(s);

            temp_slice = i+slice_size;
            if(temp_slice > length)
                temp = s.substring(i,length);
            else
                temp = s.substring(i,temp_slice);

            sb.append(issacweb_print_pda(temp));

        }
        return sb.toString();

    }

    /**
     * Encrypts the whole text as one block whether or not a session key is set. The browser
     * decrypts it and then writes it in 20000-char pieces.
     */
    public String issacweb_print_slice(String s) {

            String enc = "";
            try {
                enc = issacweb_encrypt_s(s);
            }
            catch ( Exception e ) {
                System.out.println("issacweb_print_slice exception!!!");
                System.out.println(e.toString());
                throw new IssacWebServerException(e.toString());
            }
            return "<script language=\"javascript\">\n" +
							"var dec = IssacWebDec.issacweb_decrypt_s(\"" + enc + "\", keyname2 );" +
                            "var declen = dec.length;\n" +
                            "var slice_size = 20000;\n" +
                            "var i=0;\n" +
                            "var j=0;\n" +
							"for(i=0;i<declen;i=i+slice_size){\n" +
                            "if(declen<slice_size ){\n" +
                            " document.write(dec);"+
                            " break;\n" +
							    "}\n"+
                                "temp=\"\";\n" +
								"j=i+slice_size;\n" +
								"if(j>declen){\n"+
                                " temp=dec.substring(i,declen);}\n"+
								"else{\n" +
								 " temp = dec.substring(i,i+slice_size);}\n"  +
                                "document.write(temp);\n"+
							"} \n" +
							"\n</script>";

    }



    /**
     * Uses the caller's keyname instead of keyname2, quoted in single quotes, and doesn't check
     * for a session key.
     */
    public String issacweb_print_keyname(String s, String keyname) {
		String enc = "";
		try {
			enc = issacweb_encrypt_s(s);
		}
		catch ( Exception e ) {
			System.out.println("issacweb_print2 exception!!!");
			System.out.println(e.toString());
			throw new IssacWebServerException(e.toString());
		}
		return "<script language=\"javascript\">\n" +
				"document.writeln(IssacWebDec.issacweb_decrypt_s('" + enc + "', '" + keyname +"'));"+
							   "\n</script>";
	}
    /**
     * Calls issacweb_decrypt_ex_s with the extra argument 2; unlike issacweb_print, encryption
     * exceptions pass through unwrapped.
     */
    public String issacweb_print_neat(String s) {
		if ( sessionKey != null ) {
			return  "<script language=\"javascript\">\n" +
					"document.writeln(IssacWebDec.issacweb_decrypt_ex_s(\"" + issacweb_encrypt_s(s) + "\", " + "keyname2" +",2));"+
					"\n</script>";
		}
		else {
			return s;
		}
	}
    /**
     * Returns only the JavaScript expression, without script tags, for use inside the caller's own
     * script.
     */
    public String issacweb_print_noscript(String s) {
        if ( sessionKey != null ) {
             return  "IssacWebDec.issacweb_decrypt_s(\"" + issacweb_encrypt_s(s) + "\", " + "keyname2" +")";
         }
         else {
             return s;
         }
    }
    public String issacweb_print_noscript_neat(String s) {
        if ( sessionKey != null ) {
             return  "IssacWebDec.issacweb_decrypt_ex_s(\"" + issacweb_encrypt_s(s) + "\", " + "keyname2" +",2)";
         }
         else {
             return s;
         }
    }


	public void issacweb_print_init() {
		printBuffer = new StringBuffer();
	}

	/**
	 * issacweb_print_init must run first; the pieces are joined and later encrypted as one block.
	 */
	public void issacweb_print_to_buffer(String s) {
		if ( printBuffer == null ) {
			throw new IssacWebServerException("Print buffer is not initialized");
		}
		printBuffer.append(s);
	}

	public String issacweb_print_flush() {
		if ( printBuffer == null ) {
			throw new IssacWebServerException("No data to print");
		}
		// printBuffer is cleared only after encryption succeeds, so after an exception the
		// buffered text is still there.
		String rtn = issacweb_print(printBuffer.toString());
		printBuffer = null;
		return rtn;
	}

	public String issacweb_print_flush_neat() {
		if ( printBuffer == null ) {
			throw new IssacWebServerException("No data to print");
		}
		String rtn = issacweb_print_neat(printBuffer.toString());
		printBuffer = null;
		return rtn;
	}

    /**
     * Cryptographic primitives are left to subclasses; the concrete methods above call the string
     * decrypt and encrypt variants and issacweb_keyprotect_decrypt.
     */
    public abstract String issacweb_hybrid_decrypt_s(String edata);
    public abstract String issacweb_hybrid_decrypt_with_sessionkey_s(String edata);

    public abstract byte[] issacweb_hybrid_decrypt(byte[] edata);

    public abstract byte[] issacweb_hybrid_decrypt(byte[] edata, int off, int len);


    public abstract String issacweb_decrypt_s(String edata);
    public abstract String issacweb_decrypt_s_charset(String edata, int charset);

    public abstract byte[] issacweb_decrypt(byte[] edata);

    public abstract byte[] issacweb_decrypt(byte[] edata, int off, int len);


    public abstract String issacweb_hybrid_encrypt_s(String data, byte[] key, String keyname);

    public abstract byte[] issacweb_hybrid_encrypt(byte[] data, byte[] key, String keyname);

    public abstract String d2b_hybrid_decrypt(String edata, byte[] cert,String prikeypath);
    public abstract String d2b_hybrid_decrypt2(String edata, String keyName);
    public abstract String d2b_hybrid_decrypt_with_priKeyPath(String edata, byte[] cert,String prikeypath);

    public abstract byte[] d2b_get_certificate(String path);


    public abstract String issacweb_encrypt_s(String data);
    public abstract String issacweb_encrypt_s_charset(String data, int charset);
    public abstract byte[] issacweb_encrypt(byte[] data);

    public abstract byte[] issacweb_encrypt(byte[] data, int off, int len);


    public abstract byte[] issacweb_publickey_encrypt(byte[] data);
    public abstract byte[] issacweb_publickey_decrypt(byte[] edata);

    public abstract int issacweb_timestamp_verify(String t1, int window);

    public abstract String issacweb_timestamp_get();


    public abstract byte[] issacweb_base64_decode(String base64);

    public abstract String issacweb_base64_encode(byte[] data);

    public abstract String issacweb_hybrid_encrypt_file_s(String src_s, String out_s);
    public abstract String issacweb_hybrid_decrypt_file_s(String src_s, String out_s);
    public abstract int issacweb_encrypt_file_s(String src_s, String out_s);
    public abstract int issacweb_decrypt_file_s(String src_s, String out_s);

    public abstract byte[] issacweb_hybrid_encrypt_file(byte[] src, String filepath);
    public abstract byte[] issacweb_hybrid_decrypt_file(byte[] src, String filepath);
    public abstract int issacweb_encrypt_file(byte[] src, byte[] out);
    public abstract int issacweb_decrypt_file(byte[] src, byte[] out);


    public abstract byte[] issacweb_message_hash(byte []src);
    public abstract String issacweb_getLicenseInfo();
    public abstract int issacweb_initialize_cis();
    public abstract int issacweb_finalize_cis();
    public abstract int issacweb_set_symmetric_algorithm(int sy_algorithm);
    public abstract int issacweb_set_asymmetric_algorithm(int asy_algorithm);

    /**
     * Writes each byte as "0x", two lowercase hex digits and ",", e.g. {0x0A, (byte)0xFF} gives
     * "0x0a,0xff,". position grows by 4 per byte and first exceeds 76 at the 20th byte, where CRLF
     * is added, so a 16-byte key stays on one line.
     */
    private static String byte2String(byte[] b) {
        int  position = 0;
        StringBuffer sb = new StringBuffer();

        for ( int i = 0; i < b.length; i++ ) {
            sb.append("0x");
            // Maps a signed byte to 0..255, e.g. -1 becomes 255.
            int b1 = b[i] < 0 ? 256 + b[i] : b[i];
            if ( b1 < 16 ) {
                sb.append("0" + Integer.toString(b1, 16));
            }
            else {
                sb.append(Integer.toString(b1, 16));
            }
            sb.append(",");
            if ( (position += 4) > 76 ) {
                sb.append("\r\n");
                position = 0;
            }
        }
        return( sb.toString() );
    }

    public abstract byte[] issacweb_publickey_encrypt_c(byte[] data, String certPath);
    public abstract byte[] issacweb_publickey_decrypt_c(byte[] edata, String certPath);
    public abstract byte[] issacweb_publickey_encrypt_cs(String data, String certPath);
    public abstract byte[] issacweb_publickey_decrypt_cs(String edata, String certPath);

    public abstract String issacweb_make_response_s(String s,String nonceS,String keyname);

    public abstract void issacweb_set_publickey(String publickey);

    public abstract void issacweb_set_privatekey(String privatekey);


    /**
     * Reads characters 2 and 3 of each comma-separated token as hex, e.g. "0x0a,0xff," gives 0x0a,
     * 0xff. The result is always 16 bytes: fewer tokens leave trailing zeros, and more than 16
     * throw ArrayIndexOutOfBoundsException.
     */
    private static byte[] String2byte(String s) {
        byte[]  buffer = new byte[16];
        StringTokenizer  token = new StringTokenizer(s, ",");
        int  position = 0;
        while ( token.hasMoreTokens() ) {
            String  hexaToken = token.nextToken();
            Integer  intToken = Integer.valueOf(hexaToken.substring(2, 4), 16);
            buffer[position++] = intToken.byteValue();
        }
        return( buffer );
    }


    /**
     * getParameter calls this for names ending in "_doubly_encrypted_hexa".
     */
    public abstract String issacweb_keyprotect_decrypt(String in);
}
