/*
 * Loads CSV rows into maps keyed by a composite of chosen columns, and offers helpers to write
 * rows, copy directories and test whether a data path holds anything. readAllData passes each .csv
 * file in a directory through readData, and all of them share one indexIDMap. The header of the
 * first file read therefore fixes the column positions used for every later file. The caller's
 * indexIDMap is cleared and refilled along the way, so it can then be used to find columns in the
 * returned rows.
 */
package com.ralledor.col.framework.run.util.prepare;

import com.huawei.baize.base.io.FileUtils;
import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;
import com.ralledor.col.framework.run.util.io.CSVReaderEx;
import com.ralledor.col.framework.run.util.io.CSVWriteEx;
import com.utraffic.cbb.common.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class InvFileUtils {
    private static final String FILE_SUFFIX = ".csv";

    private InvFileUtils() {
    }

    /**
     * 读取指定目录下所有CSV文件数据
     *
     * @param keyFields 需要检验的关联字段
     */
    public static Map<String, String[]> readAllData(String fileDir, List<String> keyFields, Map<String, Integer> indexIDMap)
        throws IOException {
        // Clearing makes readData take its header from the first file read in this call.
        indexIDMap.clear();
        Map<String, String[]> retData = new HashMap<String, String[]>();
        File dir = new File(fileDir);
        // An empty map is returned here only when the path does not exist; a path that is a plain
        // file goes on to listFiles, which yields null.
        if (!dir.exists() && !dir.isDirectory()) {
            return retData;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return retData;
        }
        for (File file : files) {
            if (!file.exists() || file.isFile() == false || file.getName().endsWith(FILE_SUFFIX) == false) {
                continue;
            }
            // A key that repeats across files keeps the row from the file read later, and
            // listFiles gives no set order.
            retData.putAll(readData(file, keyFields, indexIDMap));
        }
        return retData;
    }

    /**
     * 读取指定文件数据
     *
     * @param keyFields 需要检验的关联字段
     */
    public static Map<String, String[]> readData(File file, List<String> keyFields, Map<String, Integer> indexIDMap) {
        Map<String, String[]> fileData = new HashMap<>();
        CSVReaderEx reader = new CSVReaderEx(file);
        BigDataIteration<String[]> dataBdi = reader.readAll();
        try {
            // Only an empty map takes this file's header; otherwise this file reuses the earlier
            // column positions even if its header differs. A key field missing from the header
            // throws IllegalArgumentException.
            if (indexIDMap.isEmpty()) {
                indexIDMap.putAll(reader.getHeader());
                for (String filed : keyFields) {
                    if (!indexIDMap.containsKey(filed)) {
                        throw new IllegalArgumentException("unkonw key filedname! filename:" + file.getName());
                    }
                }
            }
            while (dataBdi.hasNext()) {
                String[] lineText = dataBdi.next();
                // For keyFields [A, B] and a row with A="ab" and B="c", the key is "2:ab1:c"; rows
                // with equal keys keep only the last one.
                StringBuilder associationKey = new StringBuilder();
                for (String key : keyFields) {
                    // Each key value is prefixed with its length, so "ab"+"c" and "a"+"bc" give
                    // different keys. A row shorter than a key's column index throws
                    // ArrayIndexOutOfBoundsException.
                    String value = lineText[indexIDMap.get(key)];
                    associationKey.append(value.length()).append(':').append(value);
                }
                fileData.put(associationKey.toString(), lineText);
            }
        } finally {
            dataBdi.close();
        }
        return fileData;
    }

    public static void writeData(String filePath, List<String[]> lstData, boolean isAppend) throws IOException {
        // An empty list returns before a writer is made, so no file is created or touched.
        if (lstData.isEmpty()) {
            return;
        }
        CSVWriteEx writer = new CSVWriteEx(new File(filePath));
        writer.writeAll(lstData, isAppend);
    }

    /**
     * 判断数据是否为空
     *
     */
    public static boolean isDataEmpty(String dataPath) {
        // getDirSize returns 0 when the size can't be read, so an unreadable path also counts as
        // empty.
        return StringUtils.isEmpty(dataPath) || getDirSize(dataPath) == 0;
    }

    public static long getDirSize(String dirPath) {
        long fileSize = 0;
        try {
            fileSize = FileUtils.calcFileSize(Paths.get(dirPath));
        } catch (IOException e) {
            LogUtil.getLogger().error("file is error");
        }
        return fileSize;
    }

    /**
     * 拷贝文件夹及文件内容
     *
     * @param srcDir 源路径
     * @param dstDir 目标路径
     * @throws IOException IO异常
     */
    public static void copyDir(String srcDir, String dstDir) throws IOException {
        org.apache.commons.io.FileUtils.copyDirectory(new File(srcDir), new File(dstDir));
    }
}
