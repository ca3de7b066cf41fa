/*
 * Converts text and Java-serializable objects to and from Base64 strings of gzip-compressed bytes.
 * compressJson and toByteSerialized turn UTF-8 text or an ObjectOutputStream image into bytes,
 * pass them through gzip and then Base64-encode them. uncompressJson and deSerializedBytes go back
 * through gunzip, which Base64-decodes before inflating. Checked IO failures are rethrown
 * unchecked.
 */
package kd.sdk.sihc.soehrr.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip in Base64: the form of stored spread content, client payloads and serialized page-cache objects.
 */
public final class GzipTools {

    public static String compressJson(String json) {
        return json == null ? null : Base64.getEncoder().encodeToString(gzip(json.getBytes(StandardCharsets.UTF_8)));
    }

    public static String uncompressJson(String compressed) {
        // Null and empty input are returned unchanged, so "" gives "". deSerializedBytes instead
        // gives null for "".
        return compressed == null || compressed.isEmpty() ? compressed : new String(gunzip(compressed), StandardCharsets.UTF_8);
    }

    public static String toByteSerialized(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before the bytes are read, which flushes the serialized image into
        // the buffer.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(gzip(bytes.toByteArray()));
    }

    public static Object deSerializedBytes(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(gunzip(text)))) {
            return in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the bytes are read only after the try;
        // reading them inside it would give a truncated stream.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] gunzip(String text) {
        // Malformed Base64 makes the decoder throw IllegalArgumentException, which is not wrapped.
        // Bytes that are not gzip fail as an IOException and are rethrown as UncheckedIOException.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private GzipTools() {
    }
}
