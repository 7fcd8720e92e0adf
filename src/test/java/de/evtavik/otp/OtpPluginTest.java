/*
 * Exercises the OTP plugin end to end under Robolectric: plugin.xml is parsed into plugin entries
 * and preferences, a real CordovaWebViewImpl is initialised with them, and each call goes through
 * the engine's CordovaBridge as a prompt message. setUp must run first, because the bridge secret
 * it obtains goes into every later call. Key files carry a 32-byte header of two 16-byte fields
 * (id, then offset) before the key bytes. Tests check the output file, the rewritten key header
 * and the plugin's reply text.
 */
package de.evtavik.otp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Xml;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

/** Calls the plugin as an app's page does: through Cordova's own bridge, with plugin.xml's registration. */
@RunWith(RobolectricTestRunner.class)
public class OtpPluginTest {
    private static final String ORIGIN = "file:///android_asset/www/index.html";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CordovaBridge bridge;
    private String secret;

    @Before
    public void setUp() throws Exception {
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SystemWebViewEngine engine = new SystemWebViewEngine(activity, parser.getPreferences());
        new CordovaWebViewImpl(engine).init(new CordovaInterfaceImpl(activity),
                parser.getPluginEntries(), parser.getPreferences());
        // The bridge is a private field of SystemWebViewEngine, so reflection reads it once init
        // has built it.
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(engine);
        // The gap_init prompt returns the secret the bridge expects inside each later gap:
        // message; without it, calls are not dispatched to the plugin.
        secret = bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0");
    }

    private String call(String action, File... paths) {
        JSONArray args = new JSONArray();
        for (File path : paths) {
            args.put(path.getPath());
        }
        // Arguments travel as the prompt's JSON value, always in the order key, input, output; the
        // message names service, action and a callback id.
        return bridge.promptOnJsPrompt(ORIGIN, args.toString(),
                "gap:[" + secret + ",\"OtpPlugin\",\"" + action + "\",\"OtpPlugin1\"]");
    }

    /** A 16-byte header field: the value's digits, then zero bytes. */
    private static byte[] field(String value) {
        // copyOf pads short values with zero bytes and would cut anything longer than 16 bytes.
        return Arrays.copyOf(value.getBytes(), 16);
    }

    /** A fresh key: id 7, offset 0 (so 32), then bytes 1, 2, 3, ... */
    private File key(int bytes) throws Exception {
        byte[] key = new byte[32 + bytes];
        System.arraycopy(field("7"), 0, key, 0, 16);
        for (int i = 32; i < key.length; i++) {
            // Key bytes run 1, 2, 3, …; the byte cast wraps them after 255, so a byte's value
            // shows its position in the key.
            key[i] = (byte) (i - 31);
        }
        return write("key", key);
    }

    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void encryptWritesHeaderAndXorAndSpendsKey() throws Exception {
        File key = key(100);
        byte[] keyBefore = read(key);
        byte[] plain = "attack at dawn".getBytes();
        File out = new File(folder.getRoot(), "out");

        String reply = call("encrypt", key, write("plain", plain), out);

        // The plugin's status text follows the bridge's message-type prefix, hence the leading s.
        assertTrue(reply, reply.endsWith("sencoded"));
        byte[] encrypted = read(out);
        assertEquals(32 + plain.length, encrypted.length);
        assertArrayEquals(field("7"), Arrays.copyOfRange(encrypted, 0, 16));
        // The recorded offset is where this encryption began reading key bytes: 32, the first byte
        // after the header.
        assertArrayEquals(field("32"), Arrays.copyOfRange(encrypted, 16, 32));
        for (int i = 0; i < plain.length; i++) {
            // Each ciphertext byte is the plaintext byte XOR the key byte at the same distance
            // past offset 32.
            assertEquals((byte) (plain[i] ^ keyBefore[32 + i]), encrypted[32 + i]);
        }
        byte[] keyAfter = read(key);
        // Encrypting the 14 bytes of "attack at dawn" advances the stored offset from 32 to 46, so
        // those key bytes are not reused.
        assertArrayEquals(field("46"), Arrays.copyOfRange(keyAfter, 16, 32));
        // Only the header changes; the key bytes themselves stay in place.
        assertArrayEquals(Arrays.copyOfRange(keyBefore, 32, 132), Arrays.copyOfRange(keyAfter, 32, 132));
    }

    @Test
    public void decryptRoundTripsAFileEncryptedPastTheFirstOffset() throws Exception {
        File key = key(100);
        call("encrypt", key, write("first", "first file".getBytes()), new File(folder.getRoot(), "first.otp"));
        byte[] plain = "the second file".getBytes();
        File encrypted = new File(folder.getRoot(), "second.otp");
        call("encrypt", key, write("second", plain), encrypted);
        // "first file" is 10 bytes, so the second encryption starts at 32 + 10 = 42 and records
        // that offset.
        assertArrayEquals(field("42"), Arrays.copyOfRange(read(encrypted), 16, 32));
        File out = new File(folder.getRoot(), "second.out");

        String reply = call("decrypt", key, encrypted, out);

        assertTrue(reply, reply.endsWith("sdecrypted: "));
        assertArrayEquals(plain, read(out));

        byte[] otherKey = read(key);
        // Changing the id's first digit from 7 to 8 makes the key's id differ from the encrypted
        // file's, so decryption must report an error.
        otherKey[0] = '8';
        reply = call("decrypt", write("other", otherKey), encrypted, out);
        assertTrue(reply, reply.contains("serror"));
    }

    @Test
    public void errorsReachThePage() throws Exception {
        File key = key(100);
        File missing = new File(folder.getRoot(), "missing");
        File out = new File(folder.getRoot(), "out");

        String reply = call("decrypt", key, missing, out);
        // The exception text for the missing input file reaches the page unchanged.
        assertTrue(reply, reply.endsWith("serror" + missing.getPath() + " (No such file or directory)"));

        byte[] keyBefore = read(key);
        // 101 plaintext bytes exceed the 100 key bytes; the failed call must leave the key file
        // byte-for-byte as it was.
        reply = call("encrypt", key, write("long", new byte[101]), out);
        assertTrue(reply, reply.contains("serror"));
        assertArrayEquals(keyBefore, read(key));

        // A directory as the key fails before any output file is created.
        reply = call("encrypt", folder.getRoot(), write("plain", new byte[] {1}), out);
        assertTrue(reply, reply.contains("serror") && !out.exists());

        reply = call("sign", key, missing, out);
        // An action the plugin does not handle gets the "Invalid action" reply.
        assertTrue(reply, reply.endsWith("sInvalid action"));
    }
}
