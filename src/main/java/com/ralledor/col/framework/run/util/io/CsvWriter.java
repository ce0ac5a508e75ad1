/*
 * Streams map-based rows into UTF-8 CSV files in one directory, taking each row's values in header
 * order. createWriter runs before every row and opens a new output file only when needed, closing
 * the previous one and writing the header line at its top. With splitting on, files roll every
 * 100000 data rows as name_0.csv, name_1.csv and so on; otherwise every row goes to name.csv.
 * totalLine and files together decide when to roll. Call close after the last row to flush the
 * open file.
 */
package com.ralledor.col.framework.run.util.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSV写出，包含表头，可按行数切分文件
 */
public class CsvWriter {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(CsvWriter.class);

	/**
	 * Data rows per split file; header lines are not counted.
	 */
	private static final int MAX_LINE_PER_FILE = 100000;

	/**
	 * Passed as the BufferedWriter size, so it counts chars.
	 */
	private static final int MAX_WRITE_BYTE_ONCE = 262144; // 256K

	private CSVPrinter csvListWriter;

	private final List<File> files;

	private final String originName;

	private final String fileDirPath;

	private final boolean fileClip;

	/** 已写入的数据总行数 */
	private int totalLine;

	/** csv头 */
	private List<String> headers;

	/**
	 * 
	 * @param originName
	 *            原生文件名
	 * @param fileDir
	 *            存放文件的目录路径，请保证不存在重复文件;如果不存在会创建
	 * @param fileClip
	 *            文件如果太大，是否进行拆分
	 */
	public CsvWriter(String originName, File fileDir, boolean fileClip)
			throws IOException {
		Validate.notEmpty(originName);
		Validate.notNull(fileDir);

		if ((!fileDir.exists()) && (!fileDir.mkdirs())) {
			throw new IllegalArgumentException("Not a vaild file directory: "
					+ (getCanonicalPath(fileDir)));
		}

		// 先规范化文件名，再检查是否包含".."
		String reOriginName = Normalizer.normalize(originName, Normalizer.Form.NFKC);

		// Rejecting ".." keeps the built file path inside fileDirPath; for example "../x" is
		// refused.
		if (reOriginName.contains("..")) {
			throw new IllegalArgumentException("Not a vaild file name: "
					+ reOriginName);
		}

		this.originName = reOriginName;
		this.fileDirPath = getCanonicalPath(fileDir);
		this.fileClip = fileClip;
		this.files = new ArrayList<>();
	}

	/**
	 * Returns "" instead of throwing when the path cannot be resolved.
	 */
	public static String getCanonicalPath(File file) {
		String path = "";
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			LOGGER.error("Failed to get canonicalPath");
		}
		return path;
	}

	/**
	 * 设置csv头,并初始化writer
	 * @param headers
	 * @return 是否成功
	 */
	public boolean setHeaders(List<String> headers) {
		this.headers = headers;
		try {
			// Opens the first output file now and writes a header line; returns false only if
			// opening fails.
			createWriter(null, true);
		} catch (IOException ex) {
			LOGGER.error("set Headers write file failed.", ex);
			return false;
		}
		return true;
	}

	/**
	 * 设置是否在首行写入表头
	 * @param headers
	 * @param isWriterHeader
	 * @return 是否成功
	 */
	public boolean setHeaders(List<String> headers, boolean isWriterHeader) {
		this.headers = headers;
		try {
			// If a file is already open, createWriter returns at once, so only the field list
			// changes and no header line is written.
			createWriter(null, isWriterHeader);
		} catch (IOException ex) {
			LOGGER.error("set Headers write file failed.", ex);
			return false;
		}
		return true;
	}

	/**
	 * 按表头字段写入一行数据
	 * 
	 * @param rowDataMap
	 * @throws IOException
	 */
	public void addRow(Map<String, Object> rowDataMap) throws IOException {
		// Always passes true, so every split file after the first starts with a header line even
		// if setHeaders turned it off; if no headers were set, the first row's keys become the
		// header.
		createWriter(rowDataMap, true); // 可能切换writer
		// A key missing from the row map gives null, which CSVFormat.DEFAULT prints as an empty
		// field; keys not in headers are dropped.
		List<Object> rowDate = new ArrayList<>(headers.size());
		for (String header : headers) {
			rowDate.add(rowDataMap.get(header));
		}
		csvListWriter.printRecord(rowDate);
		// Only data rows count, which keeps split points at exact multiples of 100000.
		totalLine++;
	}

	/**
	 * 按需切换到新的输出文件，并写入表头
	 * @param rowDataMap
	 * @param isWriterHeader
	 * @throws IOException
	 */
	private void createWriter(Map<String, Object> rowDataMap,
			boolean isWriterHeader) throws IOException {
		// Without splitting, only the first file is opened. With splitting, a new file is opened
		// only when totalLine / 100000 equals the number of files opened so far. For example,
		// 0/100000 = 0 with no files, and 100000/100000 = 1 with one file.
		if (fileClip ? totalLine / MAX_LINE_PER_FILE != files.size() : !files.isEmpty()) {
			// 仍然可以继续写入
			return;
		}

		// 需要新生成一个writer
		close();

		File file = null;
		// Files open in append mode, so a same-named file already in the directory keeps its old
		// content and gets the new rows after it.
		if (fileClip) {
			file = new File(fileDirPath + "/" + originName + "_"
					+ files.size() + ".csv");
		} else {
			file = new File(fileDirPath + "/" + originName + ".csv");
		}

		try {
			// 流由csvListWriter持有，在close()中关闭
			FileOutputStream fout = FileUtils.openOutputStream(file, true);
			OutputStreamWriter osw = new OutputStreamWriter(fout, "UTF-8");
			BufferedWriter bufferWiter = new BufferedWriter(osw,
					MAX_WRITE_BYTE_ONCE);
			CSVFormat format = CSVFormat.DEFAULT.withSkipHeaderRecord();
			csvListWriter = new CSVPrinter(bufferWiter, format);
		} catch (IOException ex) {
			LOGGER.error("Exception when create writer, e: ", ex);
			throw ex;
		}

		// When no headers were set, they come from the first open: empty if opened by
		// setHeaders(null), otherwise the first row's keys in that map's iteration order.
		if (null == headers) {
			if (null == rowDataMap) {
				headers = new ArrayList<String>();
			} else {
				headers = new ArrayList<String>(rowDataMap.keySet());
			}
		}

		// create headers
		if (isWriterHeader) {
			csvListWriter.printRecord(headers);
		}

		// Added after opening, so files.size() is both the next file's suffix and the count
		// compared against totalLine.
		files.add(file);
	}

	public void close() {
		if (csvListWriter != null) {
			try {
				// Buffered rows reach disk only here or at the next roll, so skipping close loses
				// the tail of the last file.
				csvListWriter.flush();// 刷出缓存数据
				csvListWriter.close();
			} catch (IOException ex) {
				LOGGER.error("Close file path failed: {}", fileDirPath, ex);
			}
		}
	}

	/**
	 * 返回已写入的数据行总数
	 * 
	 * @return 行数
	 */
	public int getRowCnt() {
		return totalLine;
	}

	/**
	 * 获取写出的生成结果
	 * 
	 * @return 生成的文件列表
	 */
	public List<File> getResults() {
		// Live list that grows as files roll.
		return files;
	}

	@Override
	public String toString() {
		return "fileDirPath = " + fileDirPath + ", row count = " + totalLine;
	}

	public String getFileDirPath() {
		return fileDirPath;
	}
}
