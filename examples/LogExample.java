import java.io.FileInputStream;
import java.io.InputStream;

import com.gartetec.tools.stacktrace.ErrorsLogAnalyzer;
import com.gartetec.tools.stacktrace.LogEntry;

/**
 * Reads an error log, prints what was found in each entry, then the valid entries as text.
 * Run: java -cp target/classes examples/LogExample.java <error log file>
 */
public class LogExample {
	public static void main(String[] args) throws Exception {
		try (InputStream in = new FileInputStream(args[0])) {
			ErrorsLogAnalyzer analyzer = new ErrorsLogAnalyzer(in);
			analyzer.parse();
			for (LogEntry entry : analyzer.getEntries()) {
				System.out.println(entry.getTimeStamp() + ": " + entry.getMessage());
				System.out.println("  valid: " + entry.isValid() + ", product: " + entry.getProductId()
						+ ", license: " + entry.getLicenseNumber() + ", frames: " + entry.getStackElements().size());
			}
			System.out.println();
			System.out.print(analyzer.getInTextFormat());
		}
	}
}
