/*
 * Joins a left CSV table to a right one on a single key and writes the left rows, each extended
 * with mapped right columns, back over a result file. memoryHashUpdate finds both source files and
 * loads the whole right table into a map from join value to row. It then hands the left reader to
 * mergeTwoFile, which streams left rows into temp.csv in the result file's directory. saveTempFile
 * then deletes the result file and renames the temp file onto it. On both sides, header keys
 * arrive as qualified names and are cut to the part after the first dot before any lookup.
 */
package com.ralledor.col.framework.run.coltasks;

import com.huawei.bsp.as.util.Pair;
import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.FieldMapping;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.JoinCondition;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.JoinField;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Mappingrule;
import com.ralledor.col.framework.run.inf.ErrorCode;
import com.ralledor.col.framework.run.util.io.CSVReaderEx;
import com.ralledor.col.framework.run.util.io.CsvWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * build hashMap for JoinField and add Updata filed
 */
public final class MemoryHashUpdateUpdateUtil {
    private MemoryHashUpdateUpdateUtil() {

    }

    private static final Logger LOGGER = LoggerFactory.getLogger(MemoryHashUpdateUpdateUtil.class);

    /**
     * Base name of the merge output. saveTempFile is later given the same directory plus temp.csv,
     * so the writer name and that path must stay in step.
     */
    private static final String TEMP_FILE_NAME = "temp";

    /**
     *
     * @param srcFileMap Map<String, CalcFile>
     * @param rule {@link com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Mappingrule}
     * @param dataFilePath String
     * @return 处理结果,成功或失败错误码
     */
    public static int memoryHashUpdate(Map<String, CalcFile> srcFileMap, Mappingrule rule, String dataFilePath) {
        // only the first join condition is used
        JoinCondition joinCondition = rule.getFilterExprs().getJoinConditions().getJoinCondition().get(0);
        // The right reader is opened first. A missing source file for either side ends the call
        // with UPDATE_INVDATA_FAIL before any output is written.
        CSVReaderEx rightCsv = getCsvReaderEx(srcFileMap, joinCondition, false);
        if (rightCsv == null) {
            return ErrorCode.UPDATE_INVDATA_FAIL;
        }
        Map<String, Integer> rightHeaders = convertToSimpleHeaders(rightCsv.getHeader());
        // Only the first join field is used, so the join is always on one column.
        JoinField joinFiled = joinCondition.getJoinField().get(0);
        CSVReaderEx leftCsv = getCsvReaderEx(srcFileMap, joinCondition, true);
        if (leftCsv == null) {
            return ErrorCode.UPDATE_INVDATA_FAIL;
        }
        // The whole right table is read and kept in memory before any left row is processed.
        Map<String, String[]> rightIndexValMap = getRightIndexValMap(rightCsv, rightHeaders, joinFiled.getRightField());
        List<Pair<String, Integer>> leftFiledNames = convertToLeftFiledName(rightHeaders, rule);
        return mergeTwoFile(dataFilePath, joinFiled.getLeftField(), leftCsv, rightIndexValMap, leftFiledNames);
    }

    private static int mergeTwoFile(String dataFilePath, String leftIndexFiled, CSVReaderEx leftCsv,
        Map<String, String[]> rightIndexValMap, List<Pair<String, Integer>> leftFiledNames) {
        CsvWriter lastFileCsv = null;
        BigDataIteration<String[]> leftDataBdi = null;
        // Directory of the result file, including its trailing slash: /data/inv/a.csv gives
        // /data/inv/. With no slash, lastIndexOf returns -1 and the prefix is empty. Only '/' is
        // treated as a separator.
        String parentPath = dataFilePath.substring(0, dataFilePath.lastIndexOf('/') + 1);
        try {
            lastFileCsv = new CsvWriter(TEMP_FILE_NAME, new File(parentPath), false);
            Map<String, Integer> leftHeaders = convertToSimpleHeaders(leftCsv.getHeader());
            List<String> headers = getNewFileHeaders(leftHeaders, leftFiledNames);
            lastFileCsv.setHeaders(headers);

            // Unboxing throws NullPointerException, which is not caught here, when the left join
            // field is not a left header.
            int leftIndex = leftHeaders.get(leftIndexFiled);

            leftDataBdi = leftCsv.readAll();
            while (leftDataBdi.hasNext()) {
                String[] row = leftDataBdi.next();
                // A fresh map is built for each row, holding header name to value, and the writer
                // receives the left values and the mapped right values together in it.
                Map<String, Object> rowDataMap = new HashMap<>();
                for (Map.Entry<String, Integer> leftFiled : leftHeaders.entrySet()) {
                    rowDataMap.put(leftFiled.getKey(), row[leftFiled.getValue()]);
                }
                String indexVal = row[leftIndex];
                // A left row with no matching right row is written with only its own columns. The
                // mapped fields are not set, nor is one whose source field is not a right header.
                String[] rightRow = rightIndexValMap.get(indexVal);
                for (Pair<String, Integer> leftFiled : leftFiledNames) {
                    if (rightRow != null && leftFiled.second() != null) {
                        rowDataMap.put(leftFiled.first(), rightRow[leftFiled.second()]);
                    }
                }
                lastFileCsv.addRow(rowDataMap);
            }
        } catch (IOException e) {
            LOGGER.error("mergeTwoFile failed.", e);
            return ErrorCode.INV_DATAFILE_FAIL;
        } finally {
            if (leftDataBdi != null) {
                leftDataBdi.close();
            }

            if (lastFileCsv != null) {
                lastFileCsv.close();
            }
        }

        // Runs only after the finally block has closed the writer, so the temp file is complete
        // when it replaces the result.
        return saveTempFile(parentPath + TEMP_FILE_NAME + ".csv", dataFilePath);
    }

    /**
     *
     * @param tmpFilePath String
     * @param resultPath String
     * @return 处理结果,成功或失败错误码
     */
    public static int saveTempFile(String tmpFilePath, String resultPath) {
        // Returns 0 only when the temp file exists, the old result is deleted and the rename
        // succeeds; every other path returns INV_DATAFILE_FAIL.
        File tmpFile = new File(tmpFilePath);
        if (!tmpFile.exists()) {
            LOGGER.error("saveTempFile failed, rename File {} is not exist: ", tmpFilePath);
            return ErrorCode.INV_DATAFILE_FAIL;
        }

        File resultfile = new File(resultPath);
        try {
            // The old result is removed first because File.renameTo is not guaranteed to replace
            // an existing file. If the delete throws, the temp file stays where it is and the
            // catch returns the error code.
            FileUtils.forceDelete(resultfile);
            if (tmpFile.renameTo(resultfile)) {
                return 0;
            }

            LOGGER.error("saveTempFile failed, rename File {} failed", tmpFilePath);
            return ErrorCode.INV_DATAFILE_FAIL;

        } catch (IOException e) {
            LOGGER.error("saveTempFile failed, rename File {} exception {}", tmpFilePath, e);
            return ErrorCode.INV_DATAFILE_FAIL;
        }
    }

    private static List<String> getNewFileHeaders(Map<String, Integer> leftHeaders,
        List<Pair<String, Integer>> leftFiledNames) {
        // Inverts the left header map so columns come out in file order: {name:1, id:0} gives [id,
        // name], and a missing index leaves null in its slot. Mapped destination names are then
        // appended in field-mapping order, so a mapping to owner makes the header [id, name,
        // owner].
        Map<Integer, String> index2Header = new HashMap<>();
        for (Map.Entry<String, Integer> header : leftHeaders.entrySet()) {
            index2Header.put(header.getValue(), header.getKey());
        }
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < leftHeaders.size(); i++) {
            headers.add(index2Header.get(i));
        }
        for (Pair<String, Integer> leftFiled : leftFiledNames) {
            headers.add(leftFiled.first());
        }
        return headers;
    }

    private static CSVReaderEx getCsvReaderEx(Map<String, CalcFile> srcFileMap, JoinCondition joinCondition,
        boolean isLeft) {
        if (isLeft) {
            // The source file is looked up by the space prefix joined to the table name. A miss is
            // logged and null is returned, which the caller reports as UPDATE_INVDATA_FAIL.
            CalcFile left = FilterSourceData.searchCalcFile(srcFileMap, FilterSourceData.space2prefix(joinCondition.getLeftSpace()) + joinCondition.getLeftTable());
            if (left == null) {
                LOGGER.error("left is null");
                return null;
            }
            File leftFile = new File(left.getFilePath());
            return new CSVReaderEx(leftFile, true);
        }
        CalcFile right = FilterSourceData.searchCalcFile(srcFileMap, FilterSourceData.space2prefix(joinCondition.getRightSpace()) + joinCondition.getRightTable());
        if (right == null) {
            LOGGER.error("right is null");
            return null;
        }

        File rightFile = new File(right.getFilePath());
        return new CSVReaderEx(rightFile, true);
    }

    private static Map<String, String[]> getRightIndexValMap(CSVReaderEx rightCsv, Map<String, Integer> rightHeader,
        String rightIndexFiled) {
        BigDataIteration<String[]> rightDataBdi = null;
        try {
            // As on the left side, a right join field missing from the headers makes this unboxing
            // throw NullPointerException.
            int rightIndex = rightHeader.get(rightIndexFiled);
            Map<String, String[]> cmpMap = new HashMap<>();
            rightDataBdi = rightCsv.readAll();
            while (rightDataBdi.hasNext()) {
                String[] row = rightDataBdi.next();
                String indexVal = row[rightIndex];
                // A later row with the same join value replaces the earlier one, so each key keeps
                // the last right row read.
                cmpMap.put(indexVal, row);
            }
            return cmpMap;
        } finally {
            if (rightDataBdi != null) {
                rightDataBdi.close();
            }
        }
    }

    private static List<Pair<String, Integer>> convertToLeftFiledName(Map<String, Integer> oldHeaderMap,
        Mappingrule rule) {
        // Pairs each destination field with the right column index of its source field. The index
        // is null when the source field is not a right header, and mergeTwoFile then leaves that
        // column unset.
        List<FieldMapping> fieldMaps = rule.getFieldMappings().getFieldMapping();
        List<Pair<String, Integer>> newHeaders = new ArrayList<>();
        for (FieldMapping filedMap : fieldMaps) {
            String srcFiled = filedMap.getFieldExpr().getField();
            String destFiled = filedMap.getDstfield();
            newHeaders.add(new Pair<>(destFiled, oldHeaderMap.get(srcFiled)));
        }
        return newHeaders;
    }

    private static Map<String, Integer> convertToSimpleHeaders(Map<String, Integer> oldHeaderMap) {
        HashMap<String, Integer> newHeaderMap = new HashMap<String, Integer>();
        for (Map.Entry<String, Integer> headerFild : oldHeaderMap.entrySet()) {
            // Keeps only the segment after the first dot: table.owner becomes owner, and a.b.c
            // becomes b. A key without a dot throws ArrayIndexOutOfBoundsException, and two keys
            // with the same segment collapse into one entry.
            String newKey = headerFild.getKey().split("\\.")[1];
            newHeaderMap.put(newKey, headerFild.getValue());
        }
        return newHeaderMap;
    }
}
