/*
 * Loads a CSV file as UTF-8 with Apache Commons CSV when the reader is built, and hands each
 * parsed record to a BigDataIteration kept under the process's temp directory. With a header line,
 * the first record becomes a read-only map from column name to index and is not counted as data.
 * Callers read through dataRow, getHeader and readAll, then call finish to release the temp
 * storage. A missing file or a parse error leaves both header and data empty instead of failing
 * construction.
 */
package com.ralledor.col.framework.run.util.io;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;
import com.utraffic.cbb.common.util.SysEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSV读取
 */
public class CSVReaderEx {

    private static final Logger LOGGER = LoggerFactory.getLogger(CSVReaderEx.class);

    /** csv头, 字段和index */
    private Map<String, Integer> indexIDMap = new LinkedHashMap<>();

    /** 缓存csv数据到外存 */
    private final BigDataIteration<String[]> bdi;

    /**
     * When true, the first line is parsed as the header and excluded from the data rows.
     */
    private boolean contansHead;

    private CSVParser parser;

    private CSVFormat csvFormat;

    public CSVReaderEx(File file) {
        // Defaults to treating the first line as a header.
        this(file, true);
    }

    public CSVReaderEx(File file, boolean contansHead) {
        csvFormat = CSVFormat.DEFAULT;
        this.contansHead = contansHead;

        // Temp data goes to <var path>/<process name>/temp/.
        String tempFilePath = SysEnvironment.getVarPath() + File.separator + DefaultEnvUtil.getProcessName()
            + File.separator + "temp" + File.separator;
        this.bdi = new BigDataIteration<>(tempFilePath);
        // Parsing happens here, so every record is already in bdi by the time the constructor
        // returns.
        initCSVData(file);
    }

    /**
     * 数据行数
     * @return int
     */
    public int dataRow() {
        return this.bdi.size();
    }

    /**
     * 获取CSV文件的HEADER
     * @return Map key:字段值;value:字段顺序
     */
    public Map<String, Integer> getHeader() {
        return this.indexIDMap;
    }

    /**
     * 直接返回CSV文件数据,不复制方式
     * @return BigDataIteration
     */
    public BigDataIteration<String[]> readAll() {
        return this.bdi;
    }

    private void initCSVData(File file) {
        // A directory or a missing path is skipped silently, leaving zero rows and an empty
        // header.
        if (!file.isFile() || !file.exists()) {
            return;
        }
        try (
            FileInputStream fis = FileUtils.openInputStream(file);
            InputStreamReader fileReader = new InputStreamReader(fis, StandardCharsets.UTF_8);) {
            if (contansHead) {
                parser = new CSVParser(fileReader, csvFormat.withFirstRecordAsHeader());
            } else {
                parser = new CSVParser(fileReader, csvFormat);
            }
            // Without a header line the header map is null and the header stays empty. The header
            // map keeps column order and is read-only, so getHeader() callers cannot change it.
            if (parser.getHeaderMap() != null) {
                indexIDMap = Collections.unmodifiableMap(parser.getHeaderMap());
            }
            // The header line was already consumed by withFirstRecordAsHeader, so a header plus 3
            // lines gives dataRow() == 3.
            List<CSVRecord> records = parser.getRecords();
            for (CSVRecord record : records) {
                bdi.addData(record);
            }
        }
        catch (IOException ex) {
            // Errors are logged, not rethrown, so a failed parse looks like an empty file except
            // in the log.
            LOGGER.error("parse the csv exception! ", ex);
        }
    }

    /**
     * 释放外存中缓存的临时数据
     */
    public void finish() {
        LOGGER.info("Temp file will be released!");
        // readAll hands out this same instance, so closing it here also affects any caller still
        // holding that iteration.
        this.bdi.close();
    }

}
