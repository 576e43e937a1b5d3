package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in helper (test code): the little JSON the stand-in server (StandInServer, which replaces
 * the service's API and streaming server) reads and writes. Objects are LinkedHashMaps, arrays
 * Lists, numbers Long or Double, plus String, Boolean and null.
 */
final class Json {
	private final String mText;
	private int mPos;

	private Json(String text) {
		mText = text;
	}

	/** Parses one JSON value; throws IllegalArgumentException on malformed text. */
	static Object parse(String text) {
		Json p = new Json(text);
		Object value = p.value();
		p.skipSpace();
		if (p.mPos != text.length())
			throw new IllegalArgumentException("trailing text at " + p.mPos);
		return value;
	}

	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				writeString(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object item : (List<?>) value) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, item);
			}
			sb.append(']');
		} else if (value instanceof String) {
			writeString(sb, (String) value);
		} else {
			// Numbers, booleans and null print as Java prints them.
			sb.append(value);
		}
	}

	private static void writeString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append('"');
	}

	private void skipSpace() {
		while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
			mPos++;
	}

	private char next() {
		skipSpace();
		if (mPos >= mText.length())
			throw new IllegalArgumentException("unexpected end");
		return mText.charAt(mPos);
	}

	private void expect(char c) {
		if (next() != c)
			throw new IllegalArgumentException("expected " + c + " at " + mPos);
		mPos++;
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			mPos++;
			if (next() == '}') {
				mPos++;
				return map;
			}
			do {
				if (next() != '"')
					throw new IllegalArgumentException("expected a key at " + mPos);
				String key = string();
				expect(':');
				map.put(key, value());
			} while (more('}'));
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			mPos++;
			if (next() == ']') {
				mPos++;
				return list;
			}
			do {
				list.add(value());
			} while (more(']'));
			return list;
		}
		if (c == '"')
			return string();
		if (mText.startsWith("true", mPos)) {
			mPos += 4;
			return Boolean.TRUE;
		}
		if (mText.startsWith("false", mPos)) {
			mPos += 5;
			return Boolean.FALSE;
		}
		if (mText.startsWith("null", mPos)) {
			mPos += 4;
			return null;
		}
		int start = mPos;
		while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0)
			mPos++;
		String num = mText.substring(start, mPos);
		if (num.isEmpty())
			throw new IllegalArgumentException("unexpected " + c + " at " + start);
		// A number with a dot or an exponent becomes a Double, any other a Long: "2" gives 2L,
		// "2e0" gives 2.0.
		if (num.contains(".") || num.contains("e") || num.contains("E"))
			return Double.valueOf(num);
		return Long.valueOf(num);
	}

	/** After an item: true on ',', false on the closing bracket. */
	private boolean more(char close) {
		char c = next();
		mPos++;
		if (c == ',')
			return true;
		if (c == close)
			return false;
		throw new IllegalArgumentException("expected , or " + close + " at " + (mPos - 1));
	}

	private String string() {
		StringBuilder sb = new StringBuilder();
		mPos++;
		while (true) {
			if (mPos >= mText.length())
				throw new IllegalArgumentException("unterminated string");
			char c = mText.charAt(mPos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = mText.charAt(mPos++);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'r': sb.append('\r'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
				mPos += 4;
				break;
			default: sb.append(e);
			}
		}
	}
}
