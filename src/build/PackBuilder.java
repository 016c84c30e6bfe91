import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Build tool: turns each plain-text pack source IN/NAME.txt into the binary pack OUT/NAME.
 * Run as `java src/build/PackBuilder.java IN OUT`.
 *
 * Pack (big-endian): int N, N cumulative end offsets of the entries in the data area, the data.
 * Source: '#' lines are comments, blank lines are skipped, and each entry starts with a header
 * (a '#' after a header starts a comment):
 *   @texts        one text per following line, as a string table (int count, count cumulative
 *                 end offsets, ISO-8859-1 bytes); escapes \n line break, \\ backslash, \- nothing
 *                 (a line "\-" is an empty text, "\-#" starts a text with '#')
 *   @ints         whitespace-separated ints (decimal, 0x hex, or 'c: the code of the character
 *                 c), 4 bytes each; '#' ends a line
 *   @shorts       the same, 2 bytes each (a sheet, in SpriteSheet's layout, may end with marks:
 *                 frame N, then N character codes, where 'c writes a label's characters)
 *   @bytes        the same, 1 byte each
 *   @png W H [C]  a blank W×H RGBA PNG filled with colour C (AARRGGBB hex, default transparent)
 *   @tone HZ MS   an 8-bit mono PCM WAV (8 kHz) of a sine tone that swells and fades
 *   @empty        an entry of no bytes
 */
public class PackBuilder {

    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        for (File src : new File(args[0]).listFiles()) {
            String name = src.getName();
            if (name.endsWith(".txt")) {
                try {
                    Files.write(new File(out, name.substring(0, name.length() - 4)).toPath(),
                            pack(Files.readAllLines(src.toPath(), StandardCharsets.UTF_8)));
                } catch (RuntimeException e) {
                    throw new IOException(name + ": " + e.getMessage(), e);
                }
            }
        }
    }

    static byte[] pack(List<String> lines) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        String header = null;
        List<String> body = new ArrayList<>();
        int at = 0;
        for (String line : lines) {
            at++;
            String t = line.trim();
            if (t.startsWith("@")) {
                if (header != null) {
                    entries.add(entry(header, body));
                }
                int hash = t.indexOf('#');
                header = (hash < 0 ? t.substring(1) : t.substring(1, hash)).trim();
                body.clear();
            } else if (!t.isEmpty() && !t.startsWith("#")) {
                if (header == null) {
                    throw new IllegalArgumentException("line " + at + ": data before any header");
                }
                body.add(line.replaceAll("\\s+$", ""));
            }
        }
        if (header != null) {
            entries.add(entry(header, body));
        }
        return table(entries);
    }

    // int count, count cumulative end offsets, then the parts one after another
    static byte[] table(List<byte[]> parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(parts.size());
        int end = 0;
        for (byte[] part : parts) {
            end += part.length;
            data.writeInt(end);
        }
        for (byte[] part : parts) {
            data.write(part);
        }
        return bytes.toByteArray();
    }

    static byte[] entry(String header, List<String> body) throws IOException {
        String[] words = header.split("\\s+");
        switch (words[0]) {
            case "texts": {
                List<byte[]> texts = new ArrayList<>();
                for (String line : body) {
                    String text = line.replace("\\\\", "\u0000").replace("\\n", "\n")
                            .replace("\\-", "").replace('\u0000', '\\');
                    if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(text)) {
                        throw new IllegalArgumentException("not ISO-8859-1: " + line);
                    }
                    texts.add(text.getBytes(StandardCharsets.ISO_8859_1));
                }
                return table(texts);
            }
            case "ints":
                return numbers(body, 4);
            case "shorts":
                return numbers(body, 2);
            case "bytes":
                return numbers(body, 1);
            case "png":
                return png(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                        words.length > 3 ? (int) Long.parseLong(words[3], 16) : 0);
            case "tone":
                return tone(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            case "empty":
                return new byte[0];
            default:
                throw new IllegalArgumentException("unknown entry type: " + header);
        }
    }

    static byte[] numbers(List<String> body, int size) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String line : body) {
            int hash = line.indexOf('#');
            for (String word : (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+")) {
                if (word.isEmpty()) {
                    continue;
                }
                long v = word.charAt(0) == '\'' ? word.charAt(1) : Long.decode(word);
                if (size < 4 && (v < -(1 << (8 * size - 1)) || v >= 1 << (8 * size))) {
                    throw new IllegalArgumentException("out of range for " + size + " bytes: " + word);
                }
                for (int shift = 8 * (size - 1); shift >= 0; shift -= 8) {
                    bytes.write((int) (v >> shift));
                }
            }
        }
        return bytes.toByteArray();
    }

    static byte[] png(int w, int h, int argb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                z.write(0); // filter: none
                for (int x = 0; x < w; x++) {
                    z.write(argb >> 16);
                    z.write(argb >> 8);
                    z.write(argb);
                    z.write(argb >>> 24);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(head);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[] {8, 6, 0, 0, 0}); // 8-bit RGBA, no interlace
        chunk(data, "IHDR", head.toByteArray());
        chunk(data, "IDAT", pixels.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.writeInt(body.length);
        out.write(name);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }

    static byte[] tone(int hz, int ms) throws IOException {
        int rate = 8000;
        int n = rate * ms / 1000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("RIFF");
        data.writeInt(Integer.reverseBytes(36 + n));
        data.writeBytes("WAVEfmt ");
        data.writeInt(Integer.reverseBytes(16));
        data.writeShort(Short.reverseBytes((short) 1)); // PCM
        data.writeShort(Short.reverseBytes((short) 1)); // mono
        data.writeInt(Integer.reverseBytes(rate));
        data.writeInt(Integer.reverseBytes(rate)); // bytes per second
        data.writeShort(Short.reverseBytes((short) 1)); // block align
        data.writeShort(Short.reverseBytes((short) 8));
        data.writeBytes("data");
        data.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            // a half-sine envelope, so the tone starts and ends without a click
            double level = 60 * Math.sin(Math.PI * i / n);
            data.write(128 + (int) Math.round(level * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return bytes.toByteArray();
    }
}
