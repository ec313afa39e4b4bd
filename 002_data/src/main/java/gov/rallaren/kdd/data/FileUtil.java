package gov.rallaren.kdd.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the dictionaries and document id files the testers take their requests from.
 */
public class FileUtil {

	/**
	 * Reads the stream as UTF-8 text, one entry per non-empty line, trimmed. The caller closes the
	 * stream.
	 */
	public static List<String> read(InputStream is) throws IOException {
		List<String> list = new ArrayList<String>();
		// The reader is left open because closing it would also close the caller's stream. Lines
		// that are blank or only whitespace are dropped, so such a file gives an empty list.
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
		String line = null;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			if (line.length() > 0) {
				list.add(line);
			}
		}
		return list;
	}
}
