package app.net.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The project's JSON reader: objects become LinkedHashMap, arrays ArrayList, every number a
 * Double, plus String, Boolean and null. Strict: anything else throws IllegalArgumentException.
 * readValue reads one value from pos; the caller skips whitespace around it and checks pos.
 */
public final class JsonParser {
    public final String text;
    public int pos;

    public JsonParser(String text) {
        this.text = text;
    }

    public void skipWhitespace() {
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
    }

    public Object readValue() {
        char c = peek();
        if (c == '{') {
            pos++;
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            skipWhitespace();
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipWhitespace();
                if (peek() != '"') throw error("expected a key");
                String key = readString();
                skipWhitespace();
                expect(':');
                skipWhitespace();
                map.put(key, readValue());
                skipWhitespace();
                if (next() == '}') return map;
                if (text.charAt(pos - 1) != ',') throw error("expected , or }");
            }
        }
        if (c == '[') {
            pos++;
            ArrayList<Object> list = new ArrayList<>();
            skipWhitespace();
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                skipWhitespace();
                list.add(readValue());
                skipWhitespace();
                if (next() == ']') return list;
                if (text.charAt(pos - 1) != ',') throw error("expected , or ]");
            }
        }
        if (c == '"') return readString();
        if (text.startsWith("true", pos)) return word(4, Boolean.TRUE);
        if (text.startsWith("false", pos)) return word(5, Boolean.FALSE);
        if (text.startsWith("null", pos)) return word(4, null);
        return readNumber();
    }

    private Object word(int length, Object value) {
        pos += length;
        return value;
    }

    private Double readNumber() {
        int start = pos;
        if (pos < text.length() && text.charAt(pos) == '-') pos++;
        // A leading 0 stands alone, so "01" leaves the 1 unread and fails at the caller.
        if (pos < text.length() && text.charAt(pos) == '0') {
            pos++;
        } else if (digits() == 0) {
            throw error("unexpected character");
        }
        if (pos < text.length() && text.charAt(pos) == '.') {
            pos++;
            if (digits() == 0) throw error("bad number");
        }
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            pos++;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
            if (digits() == 0) throw error("bad number");
        }
        return Double.valueOf(text.substring(start, pos));
    }

    private int digits() {
        int start = pos;
        while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') pos++;
        return pos - start;
    }

    private String readString() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = next();
            if (c == '"') return sb.toString();
            if (c < ' ') throw error("control character in string");
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char escaped = next();
            switch (escaped) {
                case '"': case '\\': case '/': sb.append(escaped); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = "0123456789abcdef".indexOf(Character.toLowerCase(next()));
                        if (digit < 0) throw error("bad escape");
                        code = code * 16 + digit;
                    }
                    sb.append((char) code);
                    break;
                default: throw error("bad escape");
            }
        }
    }

    private void expect(char c) {
        if (next() != c) throw error("expected " + c);
    }

    private char peek() {
        if (pos >= text.length()) throw error("unexpected end");
        return text.charAt(pos);
    }

    private char next() {
        char c = peek();
        pos++;
        return c;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + pos);
    }
}
