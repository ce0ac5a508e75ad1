/*
 * Writes a list of string arrays as UTF-8 CSV rows, one array per line and no header, to the file
 * given at construction, overwriting or appending on each call.
 */
package com.ralledor.col.framework.run.util.io;

import com.huawei.bsp.as.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;

/**
 * CSV写出
 */
public class CSVWriteEx {

	private final File file;

	public void writeAll(List<String[]> csvdata, boolean isAppend)
			throws IOException {
		FileOutputStream fos = null;
		OutputStreamWriter fileWriter = null;
		CSVPrinter writer = null;
		try {
			// openOutputStream creates missing parent directories, and isAppend false truncates
			// the file.
			fos = FileUtils.openOutputStream(file, isAppend);
			fileWriter = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
			CSVFormat format = CSVFormat.DEFAULT.withSkipHeaderRecord();
			writer = new CSVPrinter(fileWriter, format);
			for (String[] lineText : csvdata) {
				// 每个数组作为一行写出
				writer.printRecords(new Object[] {lineText});
			}
		} finally {
			// Close errors are swallowed, while write errors still propagate to the caller.
			IOUtil.closeIgnoringException(writer);
			IOUtil.closeIgnoringException(fileWriter);
			IOUtil.closeIgnoringException(fos);
		}

	}

	public void writeAll(List<String[]> csvdata) throws IOException {
		// Overwrites any existing content.
		writeAll(csvdata, false);
	}

	public CSVWriteEx(File file) {
		super();
		this.file = file;
	}

}
