/*
 * Rewrites source CSV files in place so that rows rejected by the filter fields of each source
 * condition are dropped, and some column values are replaced. filterSourceData turns each
 * condition into a CalcFile key by joining the space (with "Model" replaced by "-") and the table
 * name. filterSrcFile then streams that file's rows through filterFileRow and buffers the kept
 * rows in a BigDataIteration under the process temp path. It writes them as "~" plus the file name
 * into the temp subfolder of the given path, deletes the original and renames the result over it.
 * Processing stops at the first condition that fails.
 */
package com.ralledor.col.framework.run.coltasks;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.FilterField;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.SourceCondition;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.SourceConditions;
import com.ralledor.col.framework.run.inf.ErrorCode;
import com.ralledor.col.framework.run.util.io.CSVReaderEx;
import com.ralledor.col.framework.run.util.io.CsvWriter;
import com.ralledor.col.framework.run.util.validate.ValidateUtil;
import com.utraffic.cbb.common.util.SysEnvironment;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.python.google.common.base.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * <p>class FilterSourceData</p>
 * <p>Filter data which system don't need</p>
 */
public class FilterSourceData
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterSourceData.class);
    
    /**
     * Subfolder name used both under the process var path, for buffering kept rows, and under the
     * caller's path, for the rewritten CSV.
     */
    private static final String TEMPDIR = "temp";
    
    /**
     * Collector id used only in log messages; it stays empty when the no-argument constructor is
     * used.
     */
    private String coluuid = "";
    
    /** invalid speed value */
    private static final long INVALID_SPEED = 0xFFFFFFFFL;
    
    /**
     * Linear scan that returns the value whose key equals tableName, or null when no key matches;
     * filterSourceData treats null as a mapping configuration error.
     */
    public static CalcFile searchCalcFile(Map<String, CalcFile> srcFileMap, String tableName)
    {
        for (Map.Entry<String, CalcFile> entry : srcFileMap.entrySet())
        {
            if (entry.getKey().equals(tableName)){
                return entry.getValue();
            }
        }
        
        return null;
    }
    
    /**
     * Replaces every "Model" in the space with "-" so it can prefix a table name, e.g. "invModel"
     * becomes "inv-", and with table "Port" the key is "inv-Port".
     */
    public static String space2prefix(String space)
    {
        return space.replace("Model", "-");
    }
    
    /**
     * Applies the conditions in order and returns 0 when all succeed, MAPPING_CFG_ERROR when a
     * condition has no file, or the first error from filterSrcFile; later conditions are then not
     * processed, while files filtered earlier stay rewritten.
     */
    public int filterSourceData(SourceConditions conditions, String path, Map<String, CalcFile> srcFileMap)
    {
        int err = 0;
        for (SourceCondition condition : conditions.getSourceCondition())
        {
            // Must match the keys of srcFileMap, e.g. space "invModel" and table "Port" look up
            // "inv-Port".
            String tableName = space2prefix(condition.getSpace()) + condition.getTable();
            CalcFile source = searchCalcFile(srcFileMap, tableName);
            if (null == source)
            {
                LOGGER.error("col object={}  searchCalcFile error, condition={}", coluuid, condition.toString());
                return ErrorCode.MAPPING_CFG_ERROR;
            }
            
            err = filterSrcFile(source, path, condition);
            if (err != 0)
            {
                LOGGER.error("col object={} filterSrcFile failed, err={}", coluuid, err);
                return err;
            }
        }
        return 0;
    }

    /**
     * <p>
     * Function name: filterSrcFile
     * Description:   filter source file by filter field rules: field、 type、 value \
     * 
     */
    private int filterSrcFile(CalcFile calcFile, String path, SourceCondition condition)
    {
        // A condition without filter fields leaves the file untouched and counts as success.
        if (isInvalidCondition(condition))
        {
            return 0;
        }
        
        // 1、Deal with source file 
        File srcfile = new File(calcFile.getFilePath()); 
        CSVReaderEx srcCsv = new CSVReaderEx(srcfile, true);
        
        // srcHeader maps column names to indexes; filterFileRow finds columns in it by their
        // qualified names.
        Map<String, Integer> srcHeader = srcCsv.getHeader();
        BigDataIteration<String[]> srcDataBdi = srcCsv.readAll();

        // 2、Filter data by conditions
        String tempFilePath = SysEnvironment.getVarPath() + File.separator + DefaultEnvUtil.getProcessName()
                + File.separator + TEMPDIR + File.separator;
        // Only rows for which filterFileRow returns false are appended, and replace rules may
        // already have changed the row array before it is appended.
        BigDataIteration<String[]> dstDataBdi = new BigDataIteration<String[]>(tempFilePath);
        while (srcDataBdi.hasNext())
        {
            String[] eachRow = srcDataBdi.next();
            if (!filterFileRow(srcHeader, eachRow, condition))
            {
                dstDataBdi.append(eachRow);
            }
        }
        
        // 3、Save filter source file
        File dest = new File(path + File.separator + TEMPDIR);
        // The rewritten file is named "~" plus the CalcFile name; the existence check below looks
        // for it as temp/<result>.csv under path.
        String result = "~" + calcFile.getName();
        CsvWriter destCsv = null;
        // The finally block closes the writer and both iterations whether writing succeeded or
        // not, and before the result file is checked and renamed.
        try
        {
            destCsv = fillDestCsv(srcHeader, dstDataBdi, dest, result);
        }
        catch (IOException e)
        {
            LOGGER.error("col object {} filterSrcFile failed, exception {}", coluuid, e);
            return ErrorCode.INV_DATAFILE_FAIL;
        }
        finally
        {
            if (null != destCsv)
            {
                destCsv.close();
            }
            dstDataBdi.close();
            srcDataBdi.close();
        }
        
        // 4、Move temp file to source file directory
        String resultPath = path + File.separator + TEMPDIR + File.separator + result + ".csv";
        File resultFile = new File(resultPath);
        // A missing result file leaves the source file in place and reports INV_DATAFILE_FAIL.
        if(!resultFile.exists())
        {
            LOGGER.error("col object {} filterSrcFile failed, rename File {} is not exist: ", coluuid, resultPath);
            return ErrorCode.INV_DATAFILE_FAIL;
        }
        try
        {
            // Deleting the original first frees the target name for renameTo, whose behaviour on
            // an existing target depends on the platform.
            FileUtils.forceDelete(srcfile);
            
            if (!resultFile.renameTo(srcfile))
            {
                LOGGER.error("col object {} filterSrcFile failed, rename File {} failed", coluuid, resultPath);
                return ErrorCode.INV_DATAFILE_FAIL;
            }
        }
        catch (IOException e)
        {
            if(LOGGER.isErrorEnabled()) 
            {
                LOGGER.error("col object " + coluuid +" filterSrcFile failed, rename File {} exception {}", resultPath, e);
            }
            return ErrorCode.INV_DATAFILE_FAIL;
        }
        
        return 0;
    }

    /**
     * <p>
     * Function name: fillDestCsv 
     * Description:   write the filtered rows into the destination csv file \
     * 
     */
    private CsvWriter fillDestCsv(Map<String, Integer> srcHeader, BigDataIteration<String[]> dstDataBdi, File dest,
            String result) throws IOException
    {
        // Header order follows the key set of srcHeader, and each row becomes a name-to-value map
        // so the writer places values by header name; every header index must lie within each row.
        CsvWriter destCsv = new CsvWriter(result, dest, false);
        List<String> heads = new ArrayList<String>();
        heads.addAll(srcHeader.keySet());
        destCsv.setHeaders(heads);
        while (dstDataBdi.hasNext())
        {
            String[] row = dstDataBdi.next();
            Map<String, Object> rowDataMap = new HashMap<String, Object>(); 
            for (Map.Entry<String, Integer> entry : srcHeader.entrySet())
            {
                rowDataMap.put(entry.getKey(), row[entry.getValue()]);
            }
            
            destCsv.addRow(rowDataMap);
        }
        
        return destCsv;
    }

    /**
     * <p>
     * Function name: isInvalidCondition 
     * Description:    Judge the condition is invalid or not, the col don't deal with the invalid condition optional \
     * 
     * @param condition
     * @return boolean
     */
    private boolean isInvalidCondition(SourceCondition condition)
    {
        // Conditions whose filter-field list is empty per ValidateUtil count as invalid, and
        // filterSrcFile skips them.
        return ValidateUtil.isEmpty(condition.getFilterField());
    }

    /**
     * <p>
     * Function name: filterFileRow 
     * Description:    Filter data row about rules, rule is judged by condition,field,value \
     * 
     * @param condition
     * @param rowData
     * @param srcHeader
     * @return boolean
     */
    public boolean filterFileRow(Map<String, Integer> srcHeader, String[] rowData, SourceCondition condition)
    {
        // Returns true to drop the row and false to keep it. Fields are checked in order: in,
        // not-in, like, not-like and not-empty either drop the row at once or move on.
        // replaceIfNull, replaceGreater and replaceSmaller may rewrite the row in place and then
        // keep it without checking later fields. A field is skipped if its column is missing, its
        // value is blank, its index lies past the row, or its type matches none of these.
        for (FilterField field : condition.getFilterField())
        {
            // Column names are qualified as prefix, table, dot and field, e.g. "inv-Port.status".
            String propName = space2prefix(condition.getSpace()) + condition.getTable() + "." + field.getField();
            if (!srcHeader.containsKey(propName))
            {
                continue;
            }
                
            LOGGER.info("filter field name={}, type={}, value={}, propName={}",
                    new Object[] {field.getField(), field.getType(), field.getValue(), propName});

            if (isInValidField(field)) 
            {
                continue;
            }
            
            // Values are split on commas without trimming, so "1, 2" yields "1" and " 2"; a value
            // of only commas, such as ",", splits to an empty array, which the next check skips.
            String[] filterValues = field.getValue().split(",");
            if (ValidateUtil.isEmpty(filterValues))
            {
                continue;
            }
            
            Integer srcIdx = srcHeader.get(propName);
            // A short or null row skips this field instead of throwing.
            if (isInValidRowData(rowData, srcIdx))
            {
                LOGGER.error("rowData is null or srcIdx beyond rowData length");
                continue;
            }
            String srcValue = rowData[srcIdx];
            
            // in keeps the row only when the cell equals a listed value exactly, e.g. values "1,2"
            // keep cell "2" and drop cell "3".
            if (field.getType().equals("in"))
            {
                if (!inArray(srcValue, filterValues))
                {
                    return true; // direct filter
                }
                else
                {
                    continue; // continue to check other field
                }
            }
            
            else if (field.getType().equals("not-in"))
            {
                // not-in drops the row when the cell equals any listed value.
                if (inArray(srcValue, filterValues))
                {
                    return true; // direct filter
                }
                else
                {
                    continue; // continue to check other field
                }
            }
            
            else if (field.getType().equals("like"))
            {
                // like keeps the row only if the cell contains at least one listed value as a
                // substring, e.g. value "ab" matches cell "xabc".
                if (!likeArray(srcValue, filterValues))
                {
                    return true; // direct filter
                }
                else
                {
                    continue; // continue to check other field
                }
            }
            
            else if (field.getType().equals("not-like"))
            {
                // not-like drops the row when the cell contains any listed value.
                if (likeArray(srcValue, filterValues))
                {
                    return true; // direct filter
                }
                continue; // continue to check other field
            }
            
            else if (field.getType().equals("not-empty"))
            {
                // not-empty drops rows whose cell is null or empty; a cell of spaces is kept.
                if (Strings.isNullOrEmpty(srcValue))
                {
                    return true; // direct filter
                }
                else
                {
                    continue; // continue to check other field
                }
            }
            
            else if (field.getType().equals("replaceIfNull"))
            {
                // The first listed value names the other column, e.g. value "alt" gives
                // "inv-Port.alt"; an empty cell is overwritten with that column's cell.
                String rightFiled = space2prefix(condition.getSpace()) + condition.getTable() + "." + filterValues[0];
                LOGGER.info("rightFiled={}", rightFiled);

                if (!srcHeader.containsKey(rightFiled))
                {
                    // A missing other column keeps the row unchanged and ends field processing for
                    // this row.
                    return false;
                }
                Integer rightIdx = srcHeader.get(rightFiled);
                String rightValue = rowData[rightIdx];
                if (Strings.isNullOrEmpty(srcValue))
                {
                    rowData[srcIdx] = rightValue;
                }
                
                // The row is kept after this rule, and later fields are not evaluated.
                return false;
            }
            
            else if(field.getType().equals("replaceGreater")|| field.getType().equals("replaceSmaller"))
            {
                // Compares the cell with the other column as BigDecimal values: replaceGreater
                // copies the other value when the cell is smaller, and replaceSmaller copies it
                // when the cell is larger. For example, cell 5 and other 8 give 8 under
                // replaceGreater and 5 under replaceSmaller. Both cells must parse as decimals, or
                // BigDecimal throws NumberFormatException.
                String rightFiled = space2prefix(condition.getSpace()) + condition.getTable() + "." + filterValues[0];
                LOGGER.info("rightFiled={}", rightFiled);

                if (!srcHeader.containsKey(rightFiled))
                {
                    return false;
                }
                Integer rightIdx = srcHeader.get(rightFiled);
                String rightValue = rowData[rightIdx];
                if (Strings.isNullOrEmpty(rightValue))
                {
                    return false;
                }
                
                BigDecimal srcBig = new BigDecimal(srcValue);
                BigDecimal rightBig = new BigDecimal(rightValue);
                int result = srcBig.compareTo(rightBig);
                
                // Under replaceSmaller, a cell whose long value equals INVALID_SPEED counts as
                // larger, so it is replaced even when the other value is greater.
                if((srcBig.longValue() == INVALID_SPEED) && field.getType().equals("replaceSmaller"))
                {
                    result = 1;
                }
                
                if ((field.getType().equals("replaceGreater") && result < 0) || 
                        (field.getType().equals("replaceSmaller") && result > 0))
                {
                    rowData[srcIdx] = rightValue;
                }
                
                return false;
            }
        }
        // Reached when no rule dropped the row or ended the loop, so the row is kept.
        return false;
    }
    

    private boolean isInValidRowData(String[] rowData, Integer srcIdx)
    {
        // True when the row is null or the index is at or past its end.
        return (rowData == null || srcIdx >= rowData.length);
    }
    
    private boolean isInValidField(FilterField field)
    {
        // A null, empty or whitespace-only value disables the field.
        return StringUtils.isBlank(field.getValue());
    }

    /**
     * Exact, case-sensitive match; a null value gives false, since the split parts are never null.
     */
    private boolean inArray(String value, String[] datas)
    {
        if (ValidateUtil.isEmpty(datas))
        {
            return false;
        }
        for (String data : datas)
        {
            if (data.equals(value))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Substring match; value must not be null because contains is called on it.
     */
    private boolean likeArray(String value, String[] datas)
    {
        if (ValidateUtil.isEmpty(datas))
        {
            return false;
        }
        for (String data : datas)
        {
            if (value.contains(data))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves coluuid empty, so log lines carry no collector id.
     */
    public FilterSourceData()
    {}
    
    /**
     * col task Constructor
     * @param coluuid collector uuid
     */
    public FilterSourceData(String coluuid)
    {
        this.coluuid = coluuid;
    }
}
