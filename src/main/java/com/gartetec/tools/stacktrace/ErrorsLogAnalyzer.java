/*
 * Parses a text error log into LogEntry objects and can write the valid ones back out as text.
 * parse() splits the input at lines of asterisks and hands each block to parseInputBlock with its
 * position in the entry. Blocks 1 to 3 fill the header, the version and memory data, and the
 * product and license data. Any later block is read as the stack trace, which closes the entry.
 * Every block parser writes into the shared currentEntry, which is added to entries and replaced
 * once the entry closes, so getInTextFormat and getEntries only show results after parse has run.
 */
package com.gartetec.tools.stacktrace;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;

public class ErrorsLogAnalyzer {
	/**
	 * Used for headers without a '|' and for the local time in getInTextFormat, in the default
	 * time zone; newDateFormat expects the zone in parentheses. These formatter instances are
	 * shared by every call, and SimpleDateFormat is not thread-safe.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("d.M.yyyy H:mm:ss");
	private final DateFormat newDateFormat = new SimpleDateFormat("d.M.yyyy H:mm:ss (z)");
	/**
	 * parse reads this scanner to its end, so a second call to parse finds nothing left to read.
	 */
	private Scanner scanner;
	private List<LogEntry> entries = new ArrayList<LogEntry>();
	/**
	 * The entry currently being built; block parsers write into it until a stack-trace block adds
	 * it to entries and a fresh one takes its place.
	 */
	private LogEntry currentEntry = new LogEntry();

	public ErrorsLogAnalyzer(InputStream stream) {
		// Bytes from the stream are read as windows-1252; the String constructor scans the text as
		// given.
		this.scanner = new Scanner(stream, "windows-1252");
	}

	public ErrorsLogAnalyzer(String s) {
		this.scanner = new Scanner(s);
	}

	/**
	 * Returns the live list rather than a copy; it stays empty until parse has run.
	 */
	public List<LogEntry> getEntries() {
		return this.entries;
	}
	/**
	 * Writes each entry in the asterisk-framed layout that parse reads, with CRLF line ends;
	 * entries failing LogEntry.isValid are skipped entirely.
	 */
	public String getInTextFormat() {
		StringBuilder sb = new StringBuilder(8 * 1024);
		// A second formatter fixed to UTC, so the header shows the same instant in local time and
		// in UTC with the zone name in parentheses.
		DateFormat utcFormat = new SimpleDateFormat("d.M.yyyy H:mm:ss (z)");
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		for(LogEntry entry : entries) {
			if (entry.isValid()) {
				sb.append("********************************************************************\r\n");
				// The part after " | " is what parseErrorInfoBlock reads back with newDateFormat,
				// so this output can be parsed again.
				sb.append(dateFormat.format(entry.getTimeStamp())).append(" | ").append(utcFormat.format(entry.getTimeStamp())).append("\r\n");
				sb.append(entry.getMessage()).append("\r\n");
				sb.append("********************************************************************\r\n");
				sb.append("Package Time: ").append(entry.getBuildDate()).append("\r\n");
				sb.append("Fridge versionInfo - FridgeFormat: ").append(entry.getFridgeFormat()).append(" - ");
				sb.append("SourceFrDll: ").append(entry.getSourceFrDll()).append(" - FridgeDLL: ").append(entry.getFridgeDLL()).append("\r\n");
				sb.append("OldSpace total: ").append(entry.getOldSpaceTotal()).append(" - OldSpace free: ").append(entry.getOldSpaceFree()).append("\r\n");
				sb.append("********************************************************************\r\n");
				sb.append(entry.getProductId());
				String tmp = entry.getWindowsVersion();
				if (tmp != null && tmp.length() > 0) {
					sb.append("; [Windows Version ").append(tmp).append("]");
				}
				sb.append("\r\ndb: ");
				tmp = entry.getDatabase();
				if (tmp != null && tmp.length() > 0) {
					sb.append(tmp);
				}
				sb.append("\r\n");
				tmp = entry.getApmInfo();
				if (tmp != null && tmp.length() > 0) {
					sb.append(tmp);
					sb.append("\r\n");
				}
				// Fields are joined by '|' in the order parseSoftwareInfoBlock reads them at
				// indices 1 to 5.
				sb.append("LI1|").append(entry.getLicenseNumber()).append("|").append(entry.getLicenseIndex()).append("|").append(entry.getProductVersion()).append("|").append(entry.getProductBuild()).append("|");
				sb.append(entry.getLicenseData()).append("\r\n");
				sb.append("********************************************************************\r\n");
				for (StackElement element : entry.getStackElements()) {
					if (element instanceof StStackElement) {
						StStackElement sse = (StStackElement) element;
						sb.append(sse.getMessage()).append("\r\n");
						for (MethodVariable variable : sse.getVariables()) {
							String name = variable.getName();
							// Variables named self are held back and written after the arguments
							// by the loop below.
							if (!name.equalsIgnoreCase("self")) {
								sb.append("    ").append(name).append(" = ").append(variable.getValue()).append("\r\n");
							}
						}
						for (MethodArgument arg : sse.getArguments()) {
							sb.append("    ").append(arg.getName()).append(" = ").append(arg.getValue()).append("\r\n");
						}
						for (MethodVariable variable : sse.getVariables() ) {
							String name = variable.getName();
							if (name.equalsIgnoreCase("self")) {
								sb.append("    ").append(name).append(" = ").append(variable.getValue()).append("\r\n");
							}
						}
					}
					// Java traces are framed by lines of '+', which parseStackTraceBlock treats as
					// on/off toggles.
					if (element instanceof JavaStackElement) {
						JavaStackElement jse = (JavaStackElement) element;
						sb.append("+++++++++++++++++++++++++++++\r\n");
						for (String s : jse.getTrace()) {
							sb.append(s).append("\r\n");
						}
						sb.append("+++++++++++++++++++++++++++++\r\n");
					}
				}
				sb.append("********************************************************************\r\n");
				sb.append("\r\n");
			}
		}
		return sb.toString();
	}
	/**
	 * The first asterisk line only opens an entry; each later one closes the text gathered since
	 * the previous one as block blockNumber. When parseInputBlock reports the entry complete
	 * (block 4), the counter returns to 1 and the next asterisk line opens a new entry. Empty
	 * lines are dropped, and text after the last asterisk line is never parsed.
	 */
	public void parse() {
		// parse fridge log
		boolean atBlockStart = false;
		int blockNumber = 1;
		StringBuilder sb = new StringBuilder(8 * 1024);
		while (scanner.hasNextLine()) {
			String res = scanner.nextLine();
			if (res != null && res.length() > 0) {
				if (res.matches("\\*+")) {
					if (!atBlockStart) {
						atBlockStart = true;
						continue;
					}
					boolean blockComplete = parseInputBlock(new Scanner(sb.toString()), blockNumber);
					blockNumber++;
					if (blockComplete) {
						atBlockStart = false;
						blockNumber = 1;
					}
					sb.setLength(0);
				} else {
					sb.append(res);
					sb.append("\r\n");
				}
			}
		}
	}

	/**
	 * Lines are decoded from their UTF markers before dispatch. Blocks 2 and 3 are parsed only if
	 * a line carries their label, and any block numbered 4 or higher always ends the entry.
	 */
	private boolean parseInputBlock(Scanner scan, int blockNumber) {
		boolean entryComplete = false;
		List<String> lines = new ArrayList<String>();
		while (scan.hasNext()) {
			String res = scan.nextLine();
			res = decodeUnicodeStrings(res);
			lines.add(res);
		}
		switch (blockNumber) {
		case 1:
			// When the first line is not a timestamp, the entry keeps no timestamp or message and
			// is later skipped by isValid.
			if (lines.get(0).matches("\\d+\\.\\d+\\.\\d+\\s+\\d+:\\d+:.+")) {
				parseErrorInfoBlock(lines);
			}
			break;
		case 2:
			for (String line : lines) {
				if (line.startsWith("Fridge versionInfo")) {
					parseFridgeInfoBlock(lines);
				}
			}
			break;
		case 3:
			for (String line : lines) {
				if (line.startsWith("db:")) {
					parseSoftwareInfoBlock(lines);
				}
			}
			break;
		default:
			parseStackTraceBlock(lines);
			// The entry is added even if earlier blocks were not recognised; getInTextFormat
			// filters them out with isValid.
			this.entries.add(this.currentEntry);
			this.currentEntry = new LogEntry();
			entryComplete = true;
			break;
		}
		return entryComplete;
	}

	/**
	 * Replaces each "UTF16X(...)", "UTF16WSX(...)" or "UTF8X(...)" span with the text its hex
	 * bytes form. The first two markers are read as UTF-16LE and the last as UTF-8. Each pass
	 * searches from the start of the line again until no marker is left, so "UTF8X(48 69)" becomes
	 * "Hi".
	 */
	private String decodeUnicodeStrings(String s) {
		int utf16WSStart=-1;
		int utf8Start =-1;
		int utf16Start;
		// Because || short-circuits, later indexes are computed only when earlier markers are
		// absent, and the if chain below relies on that order.
		while( (utf16Start=s.indexOf("UTF16X(")) >= 0 || (utf16WSStart=s.indexOf("UTF16WSX(") ) >= 0  || (utf8Start=s.indexOf("UTF8X(")) >= 0) {
			int start=-1;
			int startOffset=0;
			String charsetName = null;
			if (utf16Start>=0) {
				start = utf16Start;
				// Each offset is the length of its marker text, including the opening parenthesis.
				startOffset = 7;
				charsetName = "UTF-16LE";
			} else if (utf16WSStart>=0) {
				start = utf16WSStart;
				startOffset = 9;
				charsetName = "UTF-16LE";
			} else if (utf8Start>=0) {
				start = utf8Start;
				startOffset = 6;
				charsetName = "UTF-8";
			}
			if (start>=0 && charsetName!=null){
				int end = s.indexOf(")", start);
				String hexDump = s.substring(start+startOffset, end);
				Scanner byteScan = new Scanner(hexDump);
				// Each byte token has at least one character, so the length of the hex text is an
				// upper bound on the byte count.
				ByteBuffer byteBuffer = ByteBuffer.allocate(hexDump.length());
				// Reading stops at the first token that is not hex. Values above 127, such as FF,
				// keep their low eight bits through the cast.
				while(byteScan.hasNextInt(16)) {
					byteBuffer.put((byte)byteScan.nextInt(16));
				}
				byteBuffer.flip();
				try {
					byte[] bytes = new byte[byteBuffer.limit()];
					byteBuffer.get(bytes);
					String convertedDump = new String(bytes, charsetName); 
					// The marker and its closing parenthesis are both removed, so the next search
					// cannot find this span again.
					s = s.substring(0, start) + convertedDump + s.substring(end+1, s.length());
				} catch (UnsupportedEncodingException ignore) {}
			}
		}  
		return s;
	}
	/**
	 * Reads three line layouts: "FridgeFormat: x - SourceFrDll: y - FridgeDLL: z", "Package Time:
	 * t" and "OldSpace total: a - OldSpace free: b". Each offset added is the length of its label.
	 * A '-' ends a value, so "FridgeFormat: 7 - SourceFrDll: 3 - FridgeDLL: 9" yields 7, 3 and 9.
	 */
	private void parseFridgeInfoBlock(List<String> lines) {
		for (String s : lines) {
			int start = s.indexOf("FridgeFormat:");
			int end;
			String tmp;
			if (start > 0) {
				start += 13;
				end = s.indexOf("-", start);
				tmp = s.substring(start, end);
				this.currentEntry.setFridgeFormat(tmp.trim());
				start = s.indexOf("SourceFrDll:", end);
				start += 12;
				end = s.indexOf("-", start);
				tmp = s.substring(start, end);
				this.currentEntry.setSourceFrDll(tmp.trim());
				start = s.indexOf("FridgeDLL:", end);
				start += 10;
				end = s.length();
				tmp = s.substring(start, end);
				this.currentEntry.setFridgeDLL(tmp.trim());
			}
			start = s.indexOf("Package Time:");
			if(start >= 0) {
				start += 13;
				end = s.length();
				tmp = s.substring(start, end).trim();
				this.currentEntry.setBuildDate(tmp);
			}
			start = s.indexOf("OldSpace total:");
			if(start >= 0) {
				start += 15;
				end = s.indexOf("-", start);
				tmp = s.substring(start, end).trim();
				this.currentEntry.setOldSpaceTotal(tmp);
				start = s.indexOf("OldSpace free:", end);
				start += 14;
				end = s.length();
				tmp = s.substring(start, end).trim();
				this.currentEntry.setOldSpaceFree(tmp);
			}
		}
	}

	private void parseErrorInfoBlock(List<String> lines) {
		try {
			Date d = null;			
			String timeStampLine = lines.get(0);
			if(timeStampLine.contains("|")) {
				String[] strings = timeStampLine.split("\\|");
				timeStampLine = strings[1];
				d = this.newDateFormat.parse(timeStampLine);
			}
			else {
				d = this.dateFormat.parse(timeStampLine);
			}
			this.currentEntry.setTimeStamp(d);
		} catch (ParseException ignore) {
		}
		this.currentEntry.setMessage(lines.get(1));
	}

	private void parseSoftwareInfoBlock(List<String> lines) {
		String tmp = lines.get(0).trim();
		String ver;
		int versionBegin = tmp.indexOf("Windows Version");
		if (versionBegin > 0) {
			String[] fields = tmp.split(";");
			// Only one or two ';'-separated fields are handled; with more, productId stays unset.
			if (fields.length == 1) {
				this.currentEntry.setProductId(tmp);
			}
			if (fields.length == 2) {
				this.currentEntry.setProductId(fields[0].trim());
				// 15 is the length of "Windows Version"; "ABC; [Windows Version 10.0]" gives
				// product "ABC" and version "10.0".
				ver = tmp.substring(versionBegin + 15).trim();
				if (ver.endsWith("]")) {
					ver = ver.substring(0, ver.length() - 1).trim();
				}
				this.currentEntry.setWindowsVersion(ver);
			}
		} else {
			this.currentEntry.setProductId(tmp);
		}
		// Drops the "db:" label; an empty name leaves database null.
		tmp = lines.get(1).substring(3).trim();
		if (tmp.length() > 0) {
			this.currentEntry.setDatabase(tmp);
		}
		String[] fields;
		tmp = lines.get(2).trim();
		if ((tmp.indexOf("(UTC)") > 0) && (lines.size() > 3)) {
			this.currentEntry.setApmInfo(tmp);
			tmp = lines.get(3).trim();
		}
		if (tmp.length() > 0) {
			tmp = decodeProfileString(tmp);
			if (tmp.startsWith("LI1|")) {
				// Index 0 is the "LI1" tag. split drops trailing empty fields, so absent fields
				// stay null. The Decrypter's "LI1|||||x" gives empty strings at indices 1 to 4 and
				// x as the license data.
				fields = tmp.split("\\|");
				for (int i = 0; i < fields.length; i++) {
					String field = fields[i];
					switch (i) {
					case 1:
						this.currentEntry.setLicenseNumber(field);
						break;
					case 2:
						this.currentEntry.setLicenseIndex(field);
						break;
					case 3:
						this.currentEntry.setProductVersion(field);
						break;
					case 4:
						this.currentEntry.setProductBuild(field);
						break;
					case 5:
						this.currentEntry.setLicenseData(field);
					}
				}
			} else {
				this.currentEntry.setLicenseData(tmp);
			}
		}
	}

	private String decodeProfileString(String encoded) {
		return new Decrypter(encoded).decode();
	}

	/**
	 * A line made only of '+' toggles Java mode, and the lines inside go into one JavaStackElement
	 * per block, whose message is its first line. Other lines are trimmed: a line with ">>" starts
	 * a new StStackElement. "argN ... = v" lines become its arguments and "name = v" lines its
	 * variables, and both are dropped before the first ">>" line. The arg test must come first
	 * because those lines also match the variable pattern.
	 */
	private void parseStackTraceBlock(List<String> lines) {
		StStackElement currentElement = null;
		boolean isJavaStack = false;
		JavaStackElement element = null;
		for (String line : lines) {
			boolean isJavaStackSeperator = line.matches("\\++");
			if (isJavaStackSeperator) {
				isJavaStack = !isJavaStack;
			}
			if ((isJavaStack) && (!isJavaStackSeperator)) {
				if (element == null) {
					element = new JavaStackElement();
					element.setMessage(line);
					this.currentEntry.getStackElements().add(element);
					element.getTrace().add(line);
				} else {
					element.getTrace().add(line);
				}
			}
			if (!isJavaStack) {
				line = line.trim();
				if (line.matches("arg\\d+.+=.+")) {
					if (currentElement != null) {
						MethodArgument arg = new MethodArgument();
						int start = line.indexOf("arg");
						int end = line.indexOf(" ", start);

						String tmp = line.substring(start, end).trim();
						arg.setName(tmp);
						start = line.indexOf("=", end);
						tmp = line.substring(start + 1).trim();
						arg.setValue(tmp);
						currentElement.getArguments().add(arg);
					}
				} else if (line.matches("[a-zA-Z]+\\d*.*=.+")) {
					if (currentElement != null) {
						MethodVariable var = new MethodVariable();
						int start = 0;
						// end stops one character before '=', so "count = 3" gives name "count"
						// and value "3".
						int end = line.indexOf("=", start) - 1;
						String tmp = line.substring(start, end).trim();
						var.setName(tmp);
						start = line.indexOf("=", end);
						tmp = line.substring(start + 1).trim();
						var.setValue(tmp);
						currentElement.getVariables().add(var);
					}
				} else if (line.matches(".+>>.+")) {
					currentElement = new StStackElement();
					currentElement.setMessage(line.trim());
					this.currentEntry.getStackElements().add(currentElement);
				}
			}
		}
	}

	/**
	 * Reverses an encoding of the license line. decodeBytes turns character pairs into bytes, and
	 * decode applies a fixed chain of in-place transforms over indices 1 to the last, leaving byte
	 * 0 untouched. extractProfileString then reads a length and text starting at byte 5. Input
	 * that is not in the encoded form comes back unchanged.
	 */
	private class Decrypter {
		private String encoded;

		public Decrypter(String encoded) {
			this.encoded = encoded;
		}

		public String decode() {
			// null unless the text has odd length, ends in 'r' and has no '|'.
			byte[] bytes = decodeBytes(this.encoded);
			if (bytes == null) return this.encoded;
			int to = bytes.length - 1;
			rippleSubExtra(bytes, 6, true, 1, to);
			crazyRotate(bytes, false, 1, to);
			crossXor(bytes, 1, to);
			rippleSubExtra(bytes, 137, false, 1, to);
			crazyRotate(bytes, false, 1, to);
			rippleSubExtra(bytes, 42, true, 1, to);
			crossXor(bytes, 1, to);
			return extractProfileString(bytes);
		}

		private String extractProfileString(byte[] bytes) {
			// A weighted sum of bytes 1 to 4, each read unsigned with & 0xFF, using the
			// multipliers written here.
			int size = (bytes[1] & 0xFF) + 255 * (bytes[2] & 0xFF) + 65535 * (bytes[3] & 0xFF) + 16777215 * (bytes[4] & 0xFF);
			String res;
			// Without the marker bytes at 5 to 8, the text is read as ISO-8859-1, or as UTF-16LE
			// if any byte from 5 on is zero. It is then prefixed so that the caller's split puts
			// it in the license-data field.
			if ((bytes.length <= 8) || (bytes[5] != 76) || (bytes[6] != 73)
					|| (bytes[7] != 49) || (bytes[8] != 124)) {
				String encoding = "ISO-8859-1";
				try {
					for (int i = 5; i < bytes.length; i++) {
						byte b = bytes[i];
						if (b == 0) {
							encoding = "UTF-16LE";
						}
					}
					res = new String(bytes, 5, size, encoding);
					res = "LI1|||||" + res;
				} catch (UnsupportedEncodingException e) {
					res = "";
				}
			} else {
				try {
					res = new String(bytes, 5, size, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					res = "";
				}
			}
			return res;
		}

		/**
		 * XORs every byte in the range with the XOR of them all, dropping the last byte when the
		 * count is odd. With an even count, the XOR of the result equals that same value, so a
		 * second call restores the input. For example, [1,2,3] gives x=3 and becomes [2,1,3].
		 */
		private void crossXor(byte[] bytes, int from, int to) {
			byte x = 0;
			int t;
			if ((to - from + 1) % 2 == 1) {
				t = to - 1;
			} else {
				t = to;
			}
			for (int i = from; i <= t; i++) {
				x = (byte) (x ^ bytes[i]);
			}
			for (int i = from; i <= t; i++) 
				bytes[i] = (byte) (bytes[i] ^ x);
		}

		/**
		 * Each step rotates bytes[pos+1] by an amount taken from bytes[pos]. Walking downward
		 * means each control byte is read before its own position is changed.
		 */
		private void crazyRotate(byte[] bytes, boolean forward, int from, int to) {
			if (forward) {
				for (int i = from; i <= to; i++) {
					crazyRotate(bytes, forward, i);
				}
				return;
			}
			for (int i = to - 1; i >= from; i--) {
				crazyRotate(bytes, forward, i);
			}
		}

		/**
		 * Bits 0 to 2 and 3 to 5 give a bit range, swapped so it runs low to high, and bits 6 to 7
		 * add to the count. For b=26 (00 011 010), the range is bits 2 to 3 with value 2, plus 0
		 * and 1, giving rn=3, which backward becomes a right rotation by 3.
		 */
		private void crazyRotate(byte[] bytes, boolean forward, int pos) {
			int b = bytes[pos];
			int rf = bitsFrom(b, 0, 2);
			int rt = bitsFrom(b, 3, 5);
			if (rt < rf) {
				int x = rt;
				rt = rf;
				rf = x;
			}
			int rr = bitsFrom(b, 6, 7);
			int rn = bitsFrom(b, rf, rt) + rr + 1;
			if (!forward) {
				rn = -rn;
			}
			byte val;
			if (rn < 0) {
				val = Rotate.rotr(bytes[pos + 1], -rn % 8);
			} else {
				val = Rotate.rotl(bytes[pos + 1], rn & 0x8);
			}
			bytes[pos + 1] = val;
		}

		/**
		 * Returns bits from..to inclusive, so bitsFrom(26, 3, 5) = (26 >> 3) & 7 = 3.
		 */
		private int bitsFrom(int val, int from, int to) {
			int tmp = val >> from;
			int mask = (1 << to - from + 1) - 1;
			return tmp & mask;
		}

		/**
		 * Subtracts a neighbour and extra from each byte, wrapping into 0 to 255. The walk order
		 * makes every neighbour read still hold its input value. Forward with extra 6 on [10,3]
		 * gives 3-10-6 = -13, which wraps to 243, and then 10-6 = 4.
		 */
		private void rippleSubExtra(byte[] bytes, int extra, boolean forward,
				int from, int to) {
			if (forward) {
				for (int i = to; i > from; i--) {
					int val;
					// Signed bytes can bring the value down to -510, so the empty loop adds 256 at
					// most twice.
					for (val = bytes[i] - bytes[i - 1] - extra; val < 0; val += 256);
					bytes[i] = (byte) val;
				}
				int val;
				for (val = bytes[from] - extra; val < 0; val += 256);
				bytes[from] = (byte) val;
			} else {
				for (int i = from; i < to; i++) {
					int val;
					for (val = bytes[i] - bytes[i + 1] - extra; val < 0; val += 256);
					bytes[i] = (byte) val;
				}
				int val;
				for (val = bytes[to] - extra; val < 0; val += 256);
				bytes[to] = (byte) val;
			}
		}

		/**
		 * Each byte comes from two characters: the first gives the low part and the second is
		 * shifted left by four. The trailing 'r' is excluded, so nine characters give four bytes.
		 */
		private byte[] decodeBytes(String encoded) {
			if ((encoded.length() % 2 != 0) && (encoded.endsWith("r"))
					&& (encoded.indexOf("|") < 0)) {
				int size = (encoded.length() - 1) / 2;
				byte[] bytes = new byte[size];
				for (int i = 1; i <= size; i++) {
					int val = 120 - encoded.charAt(i * 2 - 2) + (120 - encoded.charAt(i * 2 - 1) << 4);
					bytes[i - 1] = (byte) val;
				}
				return bytes;
			}
			return null;
		}
	}
}
