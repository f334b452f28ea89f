package com.ibm.license.mgmt.util.rest;

import com.ibm.license.mgmt.pdf.Copyright;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads values of a Rails session: the decrypted session cookie holds the session hash written
 * by Ruby's Marshal.dump (format 4.8). Strings, symbols, integers, floats, true/false/nil,
 * arrays, hashes, object links and the ivars that carry string encodings are read; objects,
 * structs and user-marshalled data are read as far as needed to get past them.
 */
public final class RubySessionUnmarshaller {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final int MARSHAL_MAJOR = 4;

	private static final int MARSHAL_MINOR = 8;

	/** the session data being read */
	private final byte[] data;

	private int position;

	/** symbols in the order read, for symbol links (;) */
	private final List<String> symbols = new ArrayList<String>();

	/** objects in the order read, for object links (@) */
	private final List<Object> objects = new ArrayList<Object>();

	private RubySessionUnmarshaller(byte[] data) {
		this.data = data;
	}

	/**
	 * Returns the integer stored in the session under the key (a string or symbol key), or null if
	 * the session has no such key or holds nil there.
	 * @throws IOException if the data is not a marshalled hash or the value is no integer in the
	 *     range of int
	 */
	public static Long unmarshalIntNumber(byte[] session, String key) throws IOException {
		Long value = unmarshalLongNumber(session, key);
		// A Long outside the int range is rejected here rather than being cut down by the caller.
		if (value != null && (value.longValue() < Integer.MIN_VALUE || value.longValue() > Integer.MAX_VALUE)) {
			throw new IOException("The session value of '" + key + "' is out of the range of int: " + value);
		}
		return value;
	}

	/**
	 * Returns the integer stored in the session under the key (a string or symbol key), or null if
	 * the session has no such key or holds nil there.
	 * @throws IOException if the data is not a marshalled hash or the value is no integer in the
	 *     range of long
	 */
	public static Long unmarshalLongNumber(byte[] session, String key) throws IOException {
		// String and symbol keys are both read as String, so either kind matches. If both are
		// present, the pair read later wins.
		Object value = readSession(session).get(key);
		// A Bignum that fits in a long comes back as a Long, so it is accepted too. A larger one
		// is a BigInteger and is rejected.
		if (value == null || value instanceof Long) {
			return (Long) value;
		}
		throw new IOException("The session value of '" + key + "' is not an integer in the range of long: " + value);
	}

	private static Map<?, ?> readSession(byte[] session) throws IOException {
		if (session == null || session.length < 2) {
			throw new IOException("No marshalled session data");
		}
		// Only major version 4 is read. A minor version above 8 is rejected; lower ones are
		// accepted.
		if (session[0] != MARSHAL_MAJOR || session[1] > MARSHAL_MINOR) {
			throw new IOException("Unsupported Ruby Marshal format " + session[0] + "." + session[1]);
		}
		RubySessionUnmarshaller reader = new RubySessionUnmarshaller(session);
		// Skips the two version bytes.
		reader.position = 2;
		Object root = reader.readObject();
		if (!(root instanceof Map)) {
			throw new IOException("The session data is not a marshalled hash");
		}
		return (Map<?, ?>) root;
	}

	/** Reads one value: Long or BigInteger, Double, String (also for symbols), Boolean, null, List or Map. */
	private Object readObject() throws IOException {
		int type = readByte();
		switch (type) {
		case '0':
			return null;
		case 'T':
			return Boolean.TRUE;
		case 'F':
			return Boolean.FALSE;
		case 'i':
			return Long.valueOf(readLong());
		case ':':
			return readSymbolName();
		case ';':
			return symbolAt(readLong());
		case '"':
			// A string without ivars has no encoding, so each byte maps to exactly one char.
			return register(new String(readBytes(), StandardCharsets.ISO_8859_1));
		case 'I':
			return readWithIvars();
		case '[': {
			int count = readCount();
			List<Object> list = new ArrayList<Object>(count);
			// Registered before its elements, so a link inside the array to the array itself
			// resolves, and later objects keep the writer's numbering.
			register(list);
			for (int i = 0; i < count; i++) {
				list.add(readObject());
			}
			return list;
		}
		case '{':
		case '}': {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			register(map);
			readPairs(map, readCount());
			if (type == '}') {
				// The default value is read only to move past it; it is still registered like any
				// other object.
				readObject(); // the default value of the hash
			}
			return map;
		}
		case 'l':
			return register(readBignum());
		case 'f':
			return register(readFloat());
		case '@': {
			long index = readLong();
			if (index < 0 || index >= objects.size()) {
				throw new IOException("Object link to unknown object " + index);
			}
			// The cast is exact, since the index was checked against the list size.
			return objects.get((int) index);
		}
		case 'o':
		case 'S': {
			// The class name is dropped. For objects and structs alike, the map of fields stands
			// for the value.
			readSymbol(); // class name
			Map<Object, Object> fields = new LinkedHashMap<Object, Object>();
			register(fields);
			readPairs(fields, readCount());
			return fields;
		}
		case 'u':
			readSymbol(); // class name
			// _dump data is kept as raw bytes.
			return register(readBytes());
		case 'U': {
			readSymbol(); // class name
			// A placeholder keeps this object's link number while its marshal_dump data,
			// registered after it, is read.
			int index = objects.size();
			register(null);
			Object marshalled = readObject();
			objects.set(index, marshalled);
			return marshalled;
		}
		case 'C':
		case 'e':
			readSymbol(); // user class or extending module
			// These wrappers do not register themselves; only the wrapped value does.
			return readObject();
		case '/': {
			String source = new String(readBytes(), StandardCharsets.ISO_8859_1);
			// The regexp options byte is skipped.
			readByte(); // options
			return register(source);
		}
		case 'c':
		case 'm':
		case 'M':
			// Class and module names are registered like any other object.
			return register(new String(readBytes(), StandardCharsets.UTF_8));
		default:
			// position - 1 is the offset of the type byte itself.
			throw new IOException("Unsupported Ruby Marshal type '" + (char) type + "' at byte " + (position - 1));
		}
	}

	/** I: a value followed by its instance variables; for a string, they name its encoding. */
	private Object readWithIvars() throws IOException {
		// For any value other than a string, the ivars are read only to move past them.
		if (peekByte() != '"') {
			Object value = readObject();
			readPairs(new LinkedHashMap<Object, Object>(), readCount());
			return value;
		}
		// Skips the '"' type byte that was only peeked at.
		position++;
		byte[] bytes = readBytes();
		int index = objects.size();
		// The string's slot comes before its ivars, which may register objects of their own. The
		// slot is filled in once the charset is known.
		register(null);
		Map<Object, Object> ivars = new LinkedHashMap<Object, Object>();
		readPairs(ivars, readCount());
		Charset charset = StandardCharsets.ISO_8859_1;
		// E true means UTF-8 and E false means US-ASCII. An "encoding" ivar names any other
		// encoding. With none of these, or an encoding Java lacks, ISO-8859-1 is used.
		if (Boolean.TRUE.equals(ivars.get("E"))) {
			charset = StandardCharsets.UTF_8;
		} else if (Boolean.FALSE.equals(ivars.get("E"))) {
			charset = StandardCharsets.US_ASCII;
		} else if (ivars.get("encoding") instanceof String && Charset.isSupported((String) ivars.get("encoding"))) {
			charset = Charset.forName((String) ivars.get("encoding"));
		}
		String value = new String(bytes, charset);
		objects.set(index, value);
		return value;
	}

	private void readPairs(Map<Object, Object> map, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			Object key = readObject();
			// The key is read before its value. Each read advances the position and may register
			// objects, so this order must match the stream.
			map.put(key, readObject());
		}
	}

	private String readSymbol() throws IOException {
		Object symbol = readObject();
		if (!(symbol instanceof String)) {
			throw new IOException("Symbol expected at byte " + position);
		}
		return (String) symbol;
	}

	private String readSymbolName() throws IOException {
		String name = new String(readBytes(), StandardCharsets.UTF_8);
		// Every symbol definition is appended, so a ';' link n refers to the nth symbol defined.
		// Symbols never enter the list of objects.
		symbols.add(name);
		return name;
	}

	private String symbolAt(long index) throws IOException {
		if (index < 0 || index >= symbols.size()) {
			throw new IOException("Symbol link to unknown symbol " + index);
		}
		return symbols.get((int) index);
	}

	private Object readBignum() throws IOException {
		int sign = readByte();
		int words = readCount();
		// Bignum words are 16 bits, so each takes 2 bytes. readRaw rejects a count that runs past
		// the data.
		byte[] littleEndian = readRaw(words * 2);
		byte[] bigEndian = new byte[littleEndian.length];
		for (int i = 0; i < littleEndian.length; i++) {
			bigEndian[i] = littleEndian[littleEndian.length - 1 - i];
		}
		// The bytes are reversed and read as an unsigned magnitude; the sign is applied
		// afterwards. Example: sign '+' with bytes 01 02 gives 0x0201 = 513.
		BigInteger value = new BigInteger(1, bigEndian);
		if (sign == '-') {
			value = value.negate();
		}
		// bitLength below 64 means the value fits in a long, including -2^63. 2^63 stays a
		// BigInteger.
		return value.bitLength() < Long.SIZE ? (Object) Long.valueOf(value.longValue()) : value;
	}

	private Double readFloat() throws IOException {
		String text = new String(readBytes(), StandardCharsets.US_ASCII);
		// Anything after a NUL byte is dropped.
		int end = text.indexOf('\0');
		if (end >= 0) {
			text = text.substring(0, end);
		}
		switch (text) {
		// These are the spellings used for the special values.
		case "nan":
			return Double.NaN;
		case "inf":
			return Double.POSITIVE_INFINITY;
		case "-inf":
			return Double.NEGATIVE_INFINITY;
		default:
			try {
				return Double.valueOf(text);
			} catch (NumberFormatException e) {
				throw new IOException("Invalid marshalled float '" + text + "'", e);
			}
		}
	}

	private Object register(Object value) {
		objects.add(value);
		return value;
	}

	/** Reads a length-prefixed byte sequence. */
	private byte[] readBytes() throws IOException {
		return readRaw(readCount());
	}

	private byte[] readRaw(int length) throws IOException {
		// Comparing against the remaining length keeps position + length from overflowing.
		if (length > data.length - position) {
			throw new IOException("The marshalled session data is truncated");
		}
		byte[] bytes = new byte[length];
		System.arraycopy(data, position, bytes, 0, length);
		position += length;
		return bytes;
	}

	/** Reads a length or count: a marshalled integer that is not negative and fits the data. */
	private int readCount() throws IOException {
		long count = readLong();
		// A length can never exceed the whole data. This keeps the cast to int exact, and
		// ArrayList(count) from allocating far more than the data could fill.
		if (count < 0 || count > data.length) {
			throw new IOException("Invalid length " + count + " at byte " + position);
		}
		return (int) count;
	}

	/**
	 * Reads a marshalled integer: 0; 6..127 for 1..122 and -128..-6 for -123..-1; else 1 to 4
	 * little-endian bytes, their count being the first byte (negative for negative numbers).
	 */
	private long readLong() throws IOException {
		// The cast sign-extends, so 0x80..0xFF become -128..-1.
		int c = (byte) readByte();
		if (c == 0) {
			return 0;
		}
		if (c > 0) {
			if (c > 4) {
				// Example: 6 gives 1, and 127 gives 122.
				return c - 5;
			}
			// Example: 02 2C 01 means two bytes, giving 0x012C = 300.
			long x = 0;
			for (int i = 0; i < c; i++) {
				x |= (long) readByte() << (8 * i);
			}
			return x;
		}
		if (c < -4) {
			// Example: -6 gives -1, and -128 gives -123.
			return c + 5;
		}
		// Starts from all one bits and replaces the low bytes. Example: FF 38 means one byte,
		// giving 0x...FF38 = -200.
		long x = -1;
		for (int i = 0; i < -c; i++) {
			x &= ~(0xffL << (8 * i));
			x |= (long) readByte() << (8 * i);
		}
		return x;
	}

	private int readByte() throws IOException {
		int b = peekByte();
		// The position moves only after peekByte's bounds check has passed.
		position++;
		return b;
	}

	private int peekByte() throws IOException {
		if (position >= data.length) {
			throw new IOException("The marshalled session data is truncated");
		}
		// The mask gives 0..255, so the type codes compare as unsigned characters.
		return data[position] & 0xff;
	}
}
