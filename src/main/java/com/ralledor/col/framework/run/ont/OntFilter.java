/*
 * Holds one shared set of ONT exclusion rules that is loaded once from ont_filter.properties in
 * the etc directory. Each property name is an attribute key and its value is a regular expression,
 * compiled when the singleton is built. filter tests one row of a collected column map against
 * every rule and reports true if any rule matches. If the file is missing or cannot be read, no
 * rules load and filter returns false for every row.
 */
package com.ralledor.col.framework.run.ont;

import com.utraffic.cbb.common.util.SysEnvironment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ONT过滤
 */
public final class OntFilter
{
    private static final Logger LOGGER = LoggerFactory.getLogger(OntFilter.class);
    
    /**
     * The path is resolved once, when the class is initialized, from SysEnvironment's etc
     * directory.
     */
    private static final String ONT_FILTER_FILE =
        SysEnvironment.getEtcPath() + File.separatorChar + "ont_filter.properties";
    
    private final Properties properties = new Properties();
    
    private final Map<String, Pattern> regs = new HashMap<>();
    
    /**
     * Built eagerly during class initialization, so the file is read once; edits made afterwards
     * are not picked up by this code.
     */
    public static final OntFilter instance = new OntFilter();
    
    private OntFilter()
    {
        // The properties must be loaded before patterns are compiled from them.
        loadProperties();
        
        // 初始化ont过滤条件
        for (Map.Entry<Object, Object> pro : properties.entrySet())
        {
            String proName = (String)pro.getKey();
            String reg = (String)pro.getValue();
            // A malformed expression throws PatternSyntaxException here, which makes construction
            // of the singleton fail.
            Pattern pattern = Pattern.compile(reg);
            regs.put(proName, pattern);
        }
    }
    
    /**
     * 是否过滤
     * @param result 采集的属性
     * @param i 过滤ont的接序号
     * @return true:被过滤的 false:未过滤的
     */
    public boolean filter(Map<String, List<Object>> result, int i)
    {
        // One match on any attribute filters the row, so the HashMap's iteration order does not
        // change the outcome.
        for (Map.Entry<String, Pattern> entry : regs.entrySet())
        {
            String proName = entry.getKey();
            List<Object> values = result.get(proName);
            // A rule whose attribute is missing, or whose list is too short to have row i, is
            // skipped instead of failing.
            if (values != null && values.size() > i)
            {
                String value = (String)values.get(i);
                // NFKC folds compatibility forms, so a fullwidth "Ａ" in the data matches a rule
                // written with "A".
                value = Normalizer.normalize(value, Normalizer.Form.NFKC);
                // find matches anywhere in the value; a rule must use ^ and $ to require a
                // whole-value match.
                if (entry.getValue().matcher(value).find())
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    private void loadProperties()
    {
        File file = new File(ONT_FILTER_FILE);
        FileInputStream fis = null;
        BufferedInputStream bufs = null;
        InputStreamReader ins = null;
        try
        {
            fis = new FileInputStream(file);
            bufs = new BufferedInputStream(fis);
            // The file is read as UTF-8 text, so rules may contain non-ASCII characters.
            ins = new InputStreamReader(bufs, "UTF-8");
            // Clearing first means a load that fails partway leaves only the entries read before
            // the failure.
            properties.clear();
            properties.load(ins);
        }
        catch (FileNotFoundException e1)
        {
            // A missing file is only logged, and the filter then runs with no rules.
            LOGGER.error("ont_filter.properties not exist.");
        }
        catch (IOException e)
        {
            LOGGER.error("Read ont_filter.properties error. {}", e);
        }
        finally
        {
            // Each stream is closed separately, so a failure to close one does not stop the others
            // from closing.
            if (null != fis)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    LOGGER.error("close ont_filter.properties FileInputStream exception. {}", e);
                }
            }
            if (null != ins)
            {
                try
                {
                    ins.close();
                }
                catch (IOException e)
                {
                    LOGGER.error("close ont_filter.properties InputStreamReader exception. {}", e);
                }
            }
            if (null != bufs)
            {
                try
                {
                    bufs.close();
                }
                catch (IOException e)
                {
                    LOGGER.error("close ont_filter.properties BufferedInputStream exception. {}", e);
                }
            }
        }
    }
}
