/*
 * Checks ErrorsLogAnalyzer against logs built in memory from one entry template, so each test
 * varies only the first block, the license line and the stack. Logs are parsed both from a String
 * and from windows-1252 bytes, and the same assertions run on both. The tests cover header and
 * license fields, encoded license lines, Smalltalk frames with variables and arguments, and
 * '+'-delimited Java sections. They also cover leaving invalid entries out of the text output, a
 * parse-and-write round trip, and dropping incomplete trailing input.
 */
package com.gartetec.tools.stacktrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class ErrorsLogAnalyzerTest {
	private static final String ROW = "********************\r\n";
	private static final String HEADER = ROW + "Package Time: 2026-12-01\r\n"
			+ "Fridge versionInfo - FridgeFormat: 12 - SourceFrDll: 3 - FridgeDLL: fr.dll\r\n"
			+ "OldSpace total: 1000 - OldSpace free: 200\r\n" + ROW;

	/**
	 * Builds one entry: a row, the caller's time and message lines, the fixed header block, then
	 * product, database, start and license lines, a row, the stack lines and a closing row. Two
	 * entries therefore meet with two rows in a row.
	 */
	private static String entry(String firstBlock, String licenseLine, String stack) {
		return ROW + firstBlock + HEADER + "PRODUCT-1; [Windows Version 10.0.19045]\r\ndb: main.db\r\n"
				+ "APM 1.2 started 17.12.2026 (UTC)\r\n" + licenseLine + "\r\n" + ROW + stack + ROW;
	}

	/**
	 * Two entries. The first uses every header and license field and both frame kinds. The second
	 * has only a local time, a one-field license and a frame without variables.
	 */
	private static final String LOG = entry("17.12.2026 10:15:30 | 17.12.2026 9:15:30 (UTC)\r\nCost 5 \u20ac UTF8X(c3 a4) UTF16X(48 00 69 00)\r\n",
			"LI1|12345|7|8.1|4711|DATA",
			"Order>>total\r\n    sum = 5\r\n    arg0 = 3\r\n    self = an Order\r\n"
			+ "+++++\r\njava.lang.IllegalStateException: boom\r\n\tat a.B.c(B.java:1)\r\n+++++\r\n")
			+ entry("17.12.2026 11:00:00\r\nSecond\r\n", "LI1|1", "Shop>>run\r\n");

	private static List<LogEntry> parse(String log) {
		ErrorsLogAnalyzer analyzer = new ErrorsLogAnalyzer(log);
		analyzer.parse();
		return analyzer.getEntries();
	}

	@Test
	void parsesEntriesFromStringAndFromWindows1252Bytes() throws Exception {
		ErrorsLogAnalyzer fromBytes = new ErrorsLogAnalyzer(new ByteArrayInputStream(LOG.getBytes(Charset.forName("windows-1252"))));
		fromBytes.parse();
		for (List<LogEntry> entries : List.of(parse(LOG), fromBytes.getEntries())) {
			assertEquals(2, entries.size());
			LogEntry first = entries.get(0);
			// The first line holds a local time and a UTC time; the expected instant is the UTC
			// one, 9:15:30, not the local 10:15:30.
			assertEquals(Instant.parse("2026-12-17T09:15:30Z").toEpochMilli(), first.getTimeStamp().getTime());
			// The test expects each UTF8X and UTF16X hex group to be replaced by the text its
			// bytes form, and the euro sign to survive both inputs.
			assertEquals("Cost 5 \u20ac \u00e4 Hi", first.getMessage());
			assertEquals("2026-12-01", first.getBuildDate());
			assertEquals("12", first.getFridgeFormat());
			assertEquals("3", first.getSourceFrDll());
			assertEquals("fr.dll", first.getFridgeDLL());
			assertEquals("1000", first.getOldSpaceTotal());
			assertEquals("200", first.getOldSpaceFree());
			assertEquals("PRODUCT-1", first.getProductId());
			assertEquals("10.0.19045", first.getWindowsVersion());
			assertEquals("main.db", first.getDatabase());
			assertEquals("APM 1.2 started 17.12.2026 (UTC)", first.getApmInfo());
			assertEquals("12345", first.getLicenseNumber());
			assertEquals("7", first.getLicenseIndex());
			assertEquals("8.1", first.getProductVersion());
			assertEquals("4711", first.getProductBuild());
			assertEquals("DATA", first.getLicenseData());
			assertTrue(first.isValid());
			assertTrue(first.hasJavaStackTrace());

			StStackElement frame = (StStackElement) first.getStackElements().get(0);
			assertEquals("Order>>total", frame.getMessage());
			// arg0 goes to the argument list, not the variables, so self moves up to index 1 and
			// the other variables keep their order.
			assertEquals("sum", frame.getVariables().get(0).getName());
			assertEquals("5", frame.getVariables().get(0).getValue());
			assertEquals("self", frame.getVariables().get(1).getName());
			assertEquals("an Order", frame.getVariables().get(1).getValue());
			assertEquals(1, frame.getArguments().size());
			assertEquals("arg0", frame.getArguments().get(0).getName());
			assertEquals("3", frame.getArguments().get(0).getValue());
			JavaStackElement trace = (JavaStackElement) first.getStackElements().get(1);
			assertEquals("java.lang.IllegalStateException: boom", trace.getMessage());
			// The first section line is both the message and the first trace line; the plus
			// delimiters are left out and the leading tab is kept.
			assertEquals(List.of("java.lang.IllegalStateException: boom", "\tat a.B.c(B.java:1)"), trace.getTrace());

			LogEntry second = entries.get(1);
			// Without a UTC part the time is read in the default time zone, as this
			// SimpleDateFormat does.
			assertEquals(new SimpleDateFormat("d.M.yyyy H:mm:ss").parse("17.12.2026 11:00:00"), second.getTimeStamp());
			assertEquals("1", second.getLicenseNumber());
			// A one-field license sets only the number; the missing fields come back null rather
			// than empty.
			assertNull(second.getLicenseIndex());
			assertFalse(second.hasJavaStackTrace());
		}
	}

	@Test
	void decodesAnEncodedLicenseLine() {
		// Decodes to the UTF-8 profile "LI1|12345|7|8.1|4711|DATA".
		LogEntry marked = parse(entry("17.12.2026 11:00:00\r\nM\r\n",
				"uuirrsmwpkujswpwnlqsxpmsjutlitonxuvqmuvkpvpxkkvjukuplvktoqosr", "")).get(0);
		assertEquals("12345", marked.getLicenseNumber());
		assertEquals("7", marked.getLicenseIndex());
		assertEquals("8.1", marked.getProductVersion());
		assertEquals("4711", marked.getProductBuild());
		assertEquals("DATA", marked.getLicenseData());
		// Without the "LI1|" marker the text is ISO-8859-1 ("M\u00fcller") or, holding a zero byte,
		// UTF-16LE ("AB"), and becomes the license data.
		assertEquals("M\u00fcller", parse(entry("17.12.2026 11:00:00\r\nM\r\n", "uuqqiwliwpjuiwslmnmxrnr", "")).get(0).getLicenseData());
		assertEquals("AB", parse(entry("17.12.2026 11:00:00\r\nM\r\n", "uuuxuvusqjjiusoimir", "")).get(0).getLicenseData());
		// Decodes to "LI1|1|2|8.1|9|" and 120 "x": 134 bytes, so the first length byte has its high bit set.
		String longProfile = "uuviwutptorlpwmsuqtkvrilllmsjkwkmllomtqnoqroujxuptowtmjotrsovnkpplonswjuukioxrputjnjwuppwkrrsxjlquppxoliwwktvlikiktwimkkpumlvtlovjjmqjtxrmio"
				+ "vlljlpqkkmjnijsxrjmutrrvxsrrrmqivjnspojrtxpkljsvrkumsxvkjisrqkmospntntwssvtoovvpnjrkiwxmtunjsqjlqpskrxwriovsxvvpsptxmnxxlvjljxxwlvrnlisnojr";
		assertEquals("x".repeat(120), parse(entry("17.12.2026 11:00:00\r\nM\r\n", longProfile, "")).get(0).getLicenseData());
		// An even-length line is not encoded and is kept as it is.
		assertEquals("uuqqiwliwpjuiwslmnmxrnrr", parse(entry("17.12.2026 11:00:00\r\nM\r\n", "uuqqiwliwpjuiwslmnmxrnrr", "")).get(0).getLicenseData());
	}

	@Test
	void writesOnlyValidEntriesAsTextThatParsesBack() {
		// The seconds field is not a number, so this entry is kept and marked invalid, with its
		// message still read.
		ErrorsLogAnalyzer analyzer = new ErrorsLogAnalyzer(entry("17.12.2026 10:15:zz\r\nLost\r\n", "LI1|9", "") + LOG);
		analyzer.parse();
		assertEquals(3, analyzer.getEntries().size());
		assertFalse(analyzer.getEntries().get(0).isValid());
		assertEquals("Lost", analyzer.getEntries().get(0).getMessage());

		String text = analyzer.getInTextFormat();
		assertFalse(text.contains("Lost"));
		ErrorsLogAnalyzer again = new ErrorsLogAnalyzer(text);
		again.parse();
		assertEquals(2, again.getEntries().size());
		// Writing, parsing and writing again gives the same text, so the output format is one the
		// parser reads in full.
		assertEquals(text, again.getInTextFormat());
	}

	@Test
	void dropsLinesAfterTheLastRowAndVariablesBeforeTheFirstFrame() {
		// A variable line before any frame is dropped, and so is a last entry cut off after its
		// first row; neither is reported.
		List<LogEntry> entries = parse(entry("17.12.2026 11:00:00\r\nM\r\n", "LI1|1", "x = 1\r\nA>>b\r\n")
				+ ROW + "17.12.2026 11:00:00\r\nUnfinished\r\n");
		assertEquals(1, entries.size());
		StStackElement frame = (StStackElement) entries.get(0).getStackElements().get(0);
		assertEquals("A>>b", frame.getMessage());
		assertTrue(frame.getVariables().isEmpty());
	}
}
