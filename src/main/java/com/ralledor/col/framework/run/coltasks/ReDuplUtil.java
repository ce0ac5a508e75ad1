/*
 * Removes duplicate rows from a CSV file in place. Rows are keyed by the values of chosen columns
 * and the first row for each key is kept. The original file is then deleted and a file of the same
 * name is rewritten from the kept rows. All kept rows are held in memory between the read and the
 * write.
 */
package com.ralledor.col.framework.run.coltasks;

import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;
import com.ralledor.col.framework.run.util.io.CSVReaderEx;
import com.ralledor.col.framework.run.util.io.CsvWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该工具类主要实现文件内数据去重功能
 */
public final class ReDuplUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReDuplUtil.class);

    private ReDuplUtil() {

    }

    /**
     * Maps each chosen column name to its index in the file header; a name not in the header
     * yields null.
     */
    private static List<Integer> getIndexInts(Map<String, Integer> srcHeader, String[] indexStrs) {
        List<Integer> indexInts = new ArrayList<>(indexStrs.length);
        for (String indexStr : indexStrs) {
            indexInts.add(srcHeader.get(indexStr));
        }
        return indexInts;
    }

    private static String getKey(List<Integer> indexInts, String[] row) {
        StringBuilder key = new StringBuilder();
        for (Integer i : indexInts) {
            // Values are joined with a trailing underscore, so columns holding a and 7 give the
            // key a_7_.
            key.append(row[i]).append('_');
        }
        return key.toString();
    }

    private static List<Map<String, Object>> getReDupData(CSVReaderEx srcCsv, String[] indexStrs) {
        BigDataIteration<String[]> srcDataBdi = null;
        try {
            srcDataBdi = srcCsv.readAll();
            Map<String, Integer> srcHeader = srcCsv.getHeader();
            List<Integer> indexInts = getIndexInts(srcHeader, indexStrs);
            List<Map<String, Object>> rows = new LinkedList<>();
            Set<String> keySet = new HashSet<>();
            srcDataBdi.reset();
            while (srcDataBdi.hasNext()) {
                String[] row = srcDataBdi.next();
                Map<String, Object> trow = new HashMap<>();
                String key = getKey(indexInts, row);
                // Only the first row with a given key is kept. The kept rows stay in file order
                // because the list is appended to as rows are read.
                if (!keySet.contains(key)) {
                    keySet.add(key);
                    for (Map.Entry<String, Integer> entry : srcHeader.entrySet()) {
                        trow.put(entry.getKey(), row[entry.getValue()]);
                    }
                    rows.add(trow);
                }
            }
            return rows;
        } finally {
            if (srcDataBdi != null) {
                srcDataBdi.close();
            }
        }
    }

    private static boolean exportDataToNewFile(String path, String fileName, Map<String, Integer> srcHeader, 
            List<Map<String, Object>> rows) {
        CsvWriter destCsv = null;
        try {
            // Drops the last four characters, so data.csv becomes data, because the writer is
            // given a base name rather than a full file name.
            destCsv = new CsvWriter(fileName.substring(0, fileName.length() - 4), new File(path), false);
            List<String> headers = new ArrayList<>(srcHeader.size());
            // Column order follows the key iteration order of the header map, which need not match
            // the original file's column order.
            for (String header : srcHeader.keySet()) {
                headers.add(header);
            }
            destCsv.setHeaders(headers);

            for (Map<String, Object> row : rows) {
                destCsv.addRow(row);
            }
        } catch (IOException e) {
            LOGGER.error("export data to new file failed.", e);
            return false;
        } finally {
            if (null != destCsv) {
                destCsv.close();
            }
        }
        return true;
    }

    /**
     * 实现文件内数据去重
     * @param path 待去重文件的路径
     * @param fileName 待去重文件的名字
     * @param indexStrs 根据哪几个字段去重的字段名
     * @return false if the rewritten file could not be written
     */
    public static boolean reDup(String path, String fileName, String[] indexStrs) {
        File file = new File(path + File.separator + fileName);
        CSVReaderEx srcCsv = new CSVReaderEx(file, true);
        List<Map<String, Object>> rows = getReDupData(srcCsv, indexStrs);

        // The header is taken from the same reader before the file is deleted. A failed delete is
        // only logged, and the rewrite still goes ahead.
        Map<String, Integer> srcHeader = srcCsv.getHeader();
        boolean isSuc = file.delete();
        if (!isSuc) {
            LOGGER.info("delete not success.");
        }

        // Returns false only when writing the new file throws IOException.
        return exportDataToNewFile(path, fileName, srcHeader, rows);
    }
}
