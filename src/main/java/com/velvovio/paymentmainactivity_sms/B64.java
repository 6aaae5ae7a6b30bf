/*
 * Base64 codec whose alphabet ends in '.' and '/' where standard Base64 has '+' and '/', so index
 * 62 differs from standard encoders. encode packs every 3 bytes into four 6-bit symbols and pads
 * the tail with '='. decode reverses this four characters at a time, skipping whitespace only
 * between groups.
 */
package com.velvovio.paymentmainactivity_sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64加解密类
 */
public final class B64 {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789./"
			.toCharArray();

	private B64() {
	}

	/**
	 * '=' maps to 0 so that a padded group still combines into one value. Any other character
	 * outside the alphabet, including '+', throws a RuntimeException.
	 */
	private static int charToValue(char c) {
		int value;
		if ((c >= 'A') && (c <= 'Z')) {
			value = c - 'A';
		} else if ((c >= 'a') && (c <= 'z')) {
			value = c - 'a' + 26;
		} else if ((c >= '0') && (c <= '9')) {
			value = c - '0' + 26 + 26;
		} else {
			switch (c) {
			case '.':
				value = 62;
				break;
			case '/':
				value = 63;
				break;
			case '=':
				value = 0;
				break;
			default:
				throw new RuntimeException("unexpected code: " + c);
			}
		}
		return value;
	}

	private static void writeDecoded(String data,
			OutputStream out) throws IOException {
		int pos = 0;
		int length = data.length();
		while (true) {
			// skip whitespace and control characters
			if (pos < length && data.charAt(pos) <= ' ') {
				pos++;
				continue;
			}
			if (pos == length) {
				return;
			}
			// Every group needs four characters, so input whose non-whitespace length is not a
			// multiple of four runs charAt past the end and throws.
			int quad = (charToValue(data.charAt(pos)) << 18)
					+ (charToValue(data.charAt(pos + 1)) << 12)
					+ (charToValue(data.charAt(pos + 2)) << 6)
					+ charToValue(data.charAt(pos + 3));
			// For "TWE=": T=19, W=22, E=4 and '='=0, so quad is 4980736+90112+256=5071104.
			// Shifting right by 16 gives 77 ('M') and shifting by 8 then masking gives 97 ('a');
			// the '=' then stops decoding, giving "Ma".
			out.write(0xFF & quad >> 16);
			// '=' in the third position means the group holds one byte, and in the fourth position
			// two bytes. Either case ends decoding, so anything after padding is ignored.
			if (data.charAt(pos + 2) == '=') {
				return;
			}
			out.write(0xFF & quad >> 8);
			if (data.charAt(pos + 3) == '=') {
				break;
			}
			out.write(quad & 0xFF);
			pos += 4;
		}
	}

	/**
	 * Base64解密
	 * 
	 * @return Base64解密后的字节数组类型数据
	 */
	protected static byte[] decode(String data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeDecoded(data, out);
			byte[] result = out.toByteArray();
			try {
				out.close();
			} catch (IOException closeException) {
				System.err.println("Error while decoding BASE64: "
						+ closeException.toString());
			}
			return result;
		} catch (IOException decodeException) {
			throw new RuntimeException();
		}
	}

	/**
	 * Base64加密
	 * 
	 * @return Base64加密后的字符串
	 */
	protected static String encode(byte[] byteArray) {
		int groupCount = 0;
		int length = byteArray.length;
		// The capacity is only a starting size; the buffer grows when the output needs more room.
		StringBuffer buffer = new StringBuffer(
				3 * byteArray.length / 2);
		// Full groups are taken while three bytes remain. With 5 bytes, lastFullGroup is 2, so one
		// group is read at pos 0, pos moves to 3 and 2 bytes are left over.
		int lastFullGroup = length - 3;
		int pos = 0;
		while (pos <= lastFullGroup) {
			int bits = (0xFF & byteArray[pos]) << 16
					| (0xFF & byteArray[pos + 1]) << 8
					| 0xFF & byteArray[pos + 2];
			buffer.append(ALPHABET[(0x3F & bits >> 18)]);
			buffer.append(ALPHABET[(0x3F & bits >> 12)]);
			buffer.append(ALPHABET[(0x3F & bits >> 6)]);
			buffer.append(ALPHABET[(bits & 0x3F)]);
			pos += 3;
			int nextCount = groupCount + 1;
			if (groupCount >= 14) {
				groupCount = 0;
			} else {
				groupCount = nextCount;
			}
		}
		// One leftover byte yields two symbols plus "==", and two leftover bytes yield three
		// symbols plus "="; zero leftover bytes falls to default. For "Ma" (77, 97), bits is
		// 5071104, which gives symbols 19, 22 and 4, so the output is "TWE=", the exact input of
		// the decode example.
		switch (length - pos) {
		default:
			break;
		case 1: {
			int bits = (0xFF & byteArray[pos]) << 16;
			buffer.append(ALPHABET[(0x3F & bits >> 18)]);
			buffer.append(ALPHABET[(0x3F & bits >> 12)]);
			buffer.append("==");
			break;
		}
		case 2: {
			int bits = (0xFF & byteArray[pos]) << 16
					| (0xFF & byteArray[pos + 1]) << 8;
			buffer.append(ALPHABET[(0x3F & bits >> 18)]);
			buffer.append(ALPHABET[(0x3F & bits >> 12)]);
			buffer.append(ALPHABET[(0x3F & bits >> 6)]);
			buffer.append("=");
			break;
		}
		}
		return buffer.toString();
	}
}
