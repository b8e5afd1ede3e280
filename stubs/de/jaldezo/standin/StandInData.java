/*
 * Part of the stand-in for the app's SOAP web service (see ServiceStandIn): the data it keeps.
 * Named tables of rows (field name -> text), seeded from seed.txt and changed by the writes.
 *
 * seed.txt: one row per line, "table | Field=value | Field=value ..."; "#" starts a comment line.
 * A field DaysAgo=n becomes Time (epoch ms, n days before the start); ValidDays=n (messages)
 * becomes ValidUntil n days after the start.
 */
package de.jaldezo.standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class StandInData {

    static final long DAY = 24L * 60 * 60 * 1000;

    final long startTime = System.currentTimeMillis();
    private final Map<String, List<Map<String, String>>> tables = new HashMap<String, List<Map<String, String>>>();
    /** uploaded bytes: "media/<id>" for images, "user/<id>" for profile pictures */
    final Map<String, byte[]> files = new HashMap<String, byte[]>();

    List<Map<String, String>> table(String name) {
        List<Map<String, String>> t = tables.get(name);
        if (t == null) {
            t = new ArrayList<Map<String, String>>();
            tables.put(name, t);
        }
        return t;
    }

    static StandInData load(InputStream in) throws IOException {
        StandInData d = new StandInData();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\\|");
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int i = 1; i < cells.length; i++) {
                int eq = cells[i].indexOf('=');
                if (eq > 0) {
                    row.put(cells[i].substring(0, eq).trim(), cells[i].substring(eq + 1).trim());
                }
            }
            if (row.containsKey("DaysAgo")) {
                row.put("Time", "" + (d.startTime - (long) (Double.parseDouble(row.remove("DaysAgo")) * DAY)));
            }
            if (row.containsKey("ValidDays")) {
                row.put("ValidUntil", "" + (d.startTime + Long.parseLong(row.remove("ValidDays")) * DAY));
            }
            d.table(cells[0].trim()).add(row);
        }
        r.close();
        return d;
    }

    /** The first row of a table whose field has that value, or null. */
    Map<String, String> find(String table, String field, String value) {
        for (Map<String, String> row : table(table)) {
            if (value != null && value.equals(row.get(field))) {
                return row;
            }
        }
        return null;
    }

    List<Map<String, String>> all(String table, String field, String value) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> row : table(table)) {
            if (value != null && value.equals(row.get(field))) {
                out.add(row);
            }
        }
        return out;
    }

    /** One more than the largest number in these fields of these tables, at least min. */
    long nextId(long min, String... tablesAndFields) {
        long max = min - 1;
        for (int i = 0; i < tablesAndFields.length; i += 2) {
            for (Map<String, String> row : table(tablesAndFields[i])) {
                try {
                    max = Math.max(max, Long.parseLong(row.get(tablesAndFields[i + 1])));
                } catch (RuntimeException e) {
                    // not a number: no id
                }
            }
        }
        return max + 1;
    }

    static String get(Map<String, String> row, String field, String def) {
        String v = row == null ? null : row.get(field);
        return v == null || v.length() == 0 ? def : v;
    }

    /** A PNG of w x h pixels in one colour, derived from the key. */
    static byte[] png(int w, int h, String key) throws IOException {
        int hash = key.hashCode();
        byte red = (byte) (90 + (hash & 0x7f)), green = (byte) (90 + ((hash >> 8) & 0x7f)), blue = (byte) (90 + ((hash >> 16) & 0x7f));
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++) {
            int p = y * (1 + w * 3) + 1;
            for (int x = 0; x < w; x++, p += 3) {
                raw[p] = red;
                raw[p + 1] = green;
                raw[p + 2] = blue;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a});
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }

    /** Reads JSON text into Map (objects), List (arrays), String, Double, Boolean or null. */
    static Object parseJson(String s) {
        int[] pos = {0};
        Object v = jsonValue(s, pos);
        skipSpace(s, pos);
        if (pos[0] != s.length()) {
            throw new IllegalArgumentException("JSON: text after the value at " + pos[0]);
        }
        return v;
    }

    private static Object jsonValue(String s, int[] pos) {
        skipSpace(s, pos);
        if (pos[0] >= s.length()) {
            throw new IllegalArgumentException("JSON: unexpected end");
        }
        char c = s.charAt(pos[0]);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            pos[0]++;
            skipSpace(s, pos);
            if (s.charAt(pos[0]) == '}') {
                pos[0]++;
                return map;
            }
            while (true) {
                skipSpace(s, pos);
                String key = jsonString(s, pos);
                skipSpace(s, pos);
                expect(s, pos, ':');
                map.put(key, jsonValue(s, pos));
                skipSpace(s, pos);
                if (s.charAt(pos[0]) == ',') {
                    pos[0]++;
                } else {
                    expect(s, pos, '}');
                    return map;
                }
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<Object>();
            pos[0]++;
            skipSpace(s, pos);
            if (s.charAt(pos[0]) == ']') {
                pos[0]++;
                return list;
            }
            while (true) {
                list.add(jsonValue(s, pos));
                skipSpace(s, pos);
                if (s.charAt(pos[0]) == ',') {
                    pos[0]++;
                } else {
                    expect(s, pos, ']');
                    return list;
                }
            }
        }
        if (c == '"') {
            return jsonString(s, pos);
        }
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, pos[0])) {
                pos[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos[0];
        while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0) {
            pos[0]++;
        }
        if (start == pos[0]) {
            throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
        }
        return Double.valueOf(s.substring(start, pos[0]));
    }

    private static String jsonString(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder b = new StringBuilder();
        while (true) {
            char c = s.charAt(pos[0]++);
            if (c == '"') {
                return b.toString();
            }
            if (c == '\\') {
                char e = s.charAt(pos[0]++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
                    default: b.append(e);
                }
            } else {
                b.append(c);
            }
        }
    }

    private static void skipSpace(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    private static void expect(String s, int[] pos, char c) {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != c) {
            throw new IllegalArgumentException("JSON: '" + c + "' expected at " + pos[0]);
        }
        pos[0]++;
    }
}
