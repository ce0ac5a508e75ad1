/*
 * Writes, for each child of the inventory root, a relation CSV that links the collector to every
 * record in the child's data file. doTask runs makeInvRelFile, which calls makeNodeRelFile for
 * each child. That method gets the relation type from DataRuleUtil and reads the child's uuid
 * column. It writes one row per record into invModel/<root>-<child>_links.csv under fileDir and
 * registers the file on the root with addLinkFile. A failure for one child is logged and neither
 * stops the other children nor changes the returned code.
 */
package com.ralledor.col.framework.run.coltasks;

import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;
import com.ralledor.col.framework.run.inf.ErrorCode;
import com.ralledor.col.framework.run.model.InvNode;
import com.ralledor.col.framework.run.util.io.CSVReaderEx;
import com.ralledor.col.framework.run.util.io.CsvWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * <p>class MakeInvRelFile</p>
 * <p>Description: Make inventory model relation files by relations which system judged</p>
 */
public class MakeInvRelFile
{
    private static final Logger LOGGER =
        LoggerFactory.getLogger(MakeInvRelFile.class);
    
    private static final String INVMODEL = "invModel";
    
    private static final String UUID = "uuid";
    
    private static final String SRCUUID = "src_uuid";
    
    private static final String DSTUUID = "dst_uuid";
    
    private static final String DSTTYPE = "dst_type";
    
    private static final String RELATION = "relation";
    
    private static final String SERVICETYPE = "servicetype";
    
    /**
     * Written into src_uuid of every relation row.
     */
    private final String coluuid;
    
    /**
     * Base directory; relation files go into its invModel subfolder, which Mapper.init creates
     * before this task runs.
     */
    private final String fileDir;
    
    private final InvNode invRoot;
    
    public MakeInvRelFile(String coluuid, String fileDir, InvNode invroot)
    {
        this.coluuid = coluuid;
        this.fileDir = fileDir;
        this.invRoot = invroot;
    }
    
    /**
     * Returns what makeInvRelFile returns, which is 0 on every path, so Mapper continues to the
     * relation rules even when some children failed.
     */
    public int doTask(boolean isNeCollectorTask)
    {
        int err = makeInvRelFile(isNeCollectorTask);
        if (err != 0)
        {
            return err;
        }
        
        return 0;
    }

    private int makeInvRelFile(boolean isNeCollectorTask)
    {
        // A root with no children list has nothing to link.
        if (null == invRoot.getChildren())
        {
            return 0;
        }
        
        int err = 0;
        for (InvNode child : invRoot.getChildren())
        {
            err = makeNodeRelFile(child, isNeCollectorTask);
            if (0 != err)
            {
                if (LOGGER.isWarnEnabled())
                {
                    LOGGER.warn("invNode {} makeNodeRelFile failed: " + err ,child.getName());
                }
            }
        }
        
        return 0;
    }

    private int makeNodeRelFile(InvNode invNode, boolean isNeCollectorTask)
    {
        // A null relation type means the root and child pair has no configured relation; no file
        // is written, and the caller only logs MAPPING_CFG_ERROR.
        String relationtype = DataRuleUtil.getRelationType(invRoot.getName(), invNode.getName(), isNeCollectorTask);
        if (null == relationtype)
        {
            return ErrorCode.MAPPING_CFG_ERROR;
        }
        
        List<String> relHeader = new ArrayList<String>();
        relHeader.add(SRCUUID);
        relHeader.add(DSTUUID);
        relHeader.add(DSTTYPE);
        relHeader.add(RELATION);
        relHeader.add(SERVICETYPE);
        
        // Children without a data file get no relation file and no registered link.
        if ((null == invNode.getDataFilePath()) || invNode.getDataFilePath().isEmpty())
        {
            return 0;
        }
        
        BigDataIteration<String[]> srcDataBdi = null;
        CsvWriter destCsv = null;
        try
        {
            File srcfile = new File(invNode.getDataFilePath());
            CSVReaderEx srcCsv = new CSVReaderEx(srcfile, true);

            Map<String, Integer> srcHeader = srcCsv.getHeader();
            srcDataBdi = srcCsv.readAll();
            
            // Data files without a uuid column count as success; the finally block still closes
            // srcDataBdi.
            if (!srcHeader.containsKey(UUID))
            {
                return 0;
            }
            
            int uuidIdx = srcHeader.get(UUID);
            
            File invDir = new File(fileDir + File.separator + INVMODEL);
            // Base name, e.g. root "ne" and child "port" give "ne-port_links"; the path registered
            // below adds ".csv" to the same name.
            destCsv = new CsvWriter(invRoot.getName() + "-" + invNode.getName() + "_links", invDir, false);
            destCsv.setHeaders(relHeader); 
            
            while (srcDataBdi.hasNext())
            {
                String[] row = srcDataBdi.next();
                String dstUuid = row[uuidIdx];
                
                Map<String, Object> rowDataMap = new HashMap<String, Object>(); 
                rowDataMap.put(SRCUUID, coluuid);
                rowDataMap.put(DSTUUID, dstUuid);
                rowDataMap.put(DSTTYPE, invNode.getName());
                rowDataMap.put(RELATION, relationtype);
                // servicetype is written as the literal string "NULL", not left empty.
                rowDataMap.put(SERVICETYPE, "NULL");
                
                destCsv.addRow(rowDataMap);
            }
            
            // Registered only after all rows are written; an IOException skips registration.
            invRoot.addLinkFile(invNode.getName(), fileDir + File.separator + INVMODEL + File.separator + invRoot.getName()
                + "-" + invNode.getName() + "_links.csv");
        }
        catch (IOException e)
        {
            LOGGER.error("col object {} makeInvRelFile exception {}", coluuid, e);
            return ErrorCode.INV_RELATIONFILE_FAIL;
        }
        finally
        {
            if(null != destCsv)
            {
                destCsv.close();
            }
            if (null != srcDataBdi)
            {
                srcDataBdi.close();
            }
        }
        
        return 0;
    }


}
