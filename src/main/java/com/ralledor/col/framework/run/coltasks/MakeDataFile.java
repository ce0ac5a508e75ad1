/*
 * Walks a tree of InvNode objects depth first and, for each node's data rules, builds or rewrites
 * an inventory CSV from collected device CSV files. Create and append rules, and any rule on the
 * root node, copy device files into path/temp, optionally filter and join them, map device columns
 * onto the node's properties, add owner, meid and uuid columns, and write a CSV named after the
 * node under path/invModel. Update rules read the node's existing CSV and a prepared comparison
 * file, match rows by uuid or nativeID, and overwrite mapped fields through a temp file.
 * memory_hash_update rules hand the same prepared sources to MemoryHashUpdateUpdateUtil. Each step
 * returns 0 or an ErrorCode value, and the first nonzero value ends the whole walk.
 */
package com.ralledor.col.framework.run.coltasks;

import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.ExtId;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.FieldExpr;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.FieldMapping;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.FilterExprs;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.JoinCondition;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.JoinConditions;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Mappingrule;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Source;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.SourceCondition;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.SourceConditions;
import com.ralledor.col.framework.run.inf.ErrorCode;
import com.ralledor.col.framework.run.model.BuildInvIdPojo;
import com.ralledor.col.framework.run.model.BuildInvRowPojo;
import com.ralledor.col.framework.run.model.ExecFieldMappingPojo;
import com.ralledor.col.framework.run.model.InvNode;
import com.ralledor.col.framework.run.model.SearchRowByKeyPojo;
import com.ralledor.col.framework.run.util.io.CSVReaderEx;
import com.ralledor.col.framework.run.util.io.CsvWriter;
import com.ralledor.col.framework.run.util.io.FileUtil;
import com.ralledor.col.framework.run.util.mss.MSSProxy;
import com.utraffic.cbb.common.util.UUIDUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one collection object: the uuid, root node and working directory are fixed
 * at construction, and every method works from them and from the rule objects passed in.
 */
public class MakeDataFile
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MakeDataFile.class);
    
    /**
     * Used both as the inventory output directory under the working path and as a space name that
     * sources and joins can carry.
     */
    private static final String INVMODEL = "invModel";
    
    /**
     * Scratch directory under the working path; initRuleEnv and initUpdateEnv empty it at the
     * start of every rule, so no rule can rely on files an earlier rule left there.
     */
    private static final String TEMPDIR = "temp";
    
    /**
     * Space name of collected device data, and also the directory initUpdateEnv searches for
     * devModel source files.
     */
    private static final String DEVMODEL = "devModel";
    
    /**
     * Prefix of source column names and CalcFile names: table radiusserver with field
     * radiusServerIp gives the column dev-radiusserver.radiusServerIp.
     */
    private static final String DEVMODEL_SPACE = "dev-";
    
    private static final String OWNER = "owner";
    
    private static final String MEID = "meid";
    
    private static final String INVMODEL_OS = "OS";
    
    private static final String INVMODEL_ME = "ME";
    
    private static final String UUID = "uuid";
    
    private static final String NATIVEID = "nativeID";

    private static final String DATARULE_ACTION_CREATE = "create";
    
    private static final String DATARULE_ACTION_UPDATE = "update";
    
    private static final String ACTION_MEMORY_HASH_UPDATE="memory_hash_update";

    /**
     * An update rule needs at least this many sources, and one of them must be its destination
     * space and table.
     */
    private static final int UPDATE_SOURCE_MIN = 2;
    
    /**
     * An update rule needs at least this many joins that link the invModel and devModel spaces, in
     * either direction.
     */
    private static final int UPDATE_DEVSOURCE_MIN = 1;
    
    private static final String DOT = ".";
    
    private static final String FIELDEXPR = "field-expr";
    
    private static final String TRUNKPORTS = "trunkports";
    
    private static final String CSV = ".csv";
    
    private static final String APPEND = "append";
    
    /**
     * Maps a source file name suffix to the column names handed to ReDuplUtil.reDup when the
     * mapped source path ends with that suffix; it is filled once in the static block and only
     * read afterwards.
     */
    private static final Map<String,String[]> TYP2_INDEX_STRS=new HashMap<String,String[]>();
    
    static
    {
    	String[] radiusServerIndexStrs = {"dev-radiusserver.radiusServerVRF","dev-radiusserver.radiusServerType","dev-radiusserver.radiusServerIp","dev-radiusserver.radiusServerPort"};
    	String[] dhcpServerIndexStrs = {
				"dev-dhcpserver.dhcpServerIp",
				"dev-dhcpserver.vpnInstance",
				};
    	// Keys carry the dev- prefix and the .csv extension, because reDupl compares them with the
    	// end of the full source path.
    	TYP2_INDEX_STRS.put("dev-radiusserver.csv",radiusServerIndexStrs);
    	TYP2_INDEX_STRS.put("dev-dhcpserver.csv",dhcpServerIndexStrs);
    }    
    /**
     * Serves as the root node's only uuid, as the meid value, inside the owner value and in
     * dsrcRes_id strings, besides tagging log lines.
     */
    private final String coluuid;
    
    /**
     * Update rules filter and join in this directory rather than in their path argument; dotask
     * passes this same directory as the path, so both agree in that call chain.
     */
    private final String fileDir;
    
    /**
     * Rules on this node always take the create branch, buildInvIds gives it coluuid as its single
     * uuid, and setInvOwner reads its name to pick the owner resType.
     */
    private final InvNode invRoot;

    public MakeDataFile(String coluuid, InvNode invNode, String fileDir)
    {
        this.coluuid = coluuid;
        this.invRoot = invNode;
        this.fileDir = fileDir;
    }

    /**
     * Starts the walk at the root with the directory given at construction and returns the first
     * error code met, or 0. isNeCollectorTask decides whether a uuid column is written, whether
     * owner is a JSON string or the bare coluuid, and whether update rows are matched by uuid or
     * nativeID.
     */
    public int dotask(boolean isNeCollectorTask)
    {
    	
    	int err = makeDataFile(invRoot, fileDir, isNeCollectorTask);
        if (0 != err)
        {
            return err;
        }
		
        return 0;
    }

    /**
     * Visits the node before its children, so a parent's rules have set its extId and data file
     * path before any child's rules run; buildExtId reads that parent extId as the prefix of each
     * child extID.
     */
    protected int makeDataFile(InvNode invNode, String path, boolean isNeCollectorTask)
    {   	
        int err = 0;

        err = execDataRules(invNode, path, isNeCollectorTask);
        if (0 != err)
        {
            LOGGER.warn("invNode {} execDataRules failed: {}", err, invNode.getName());
            return err;
        }
        
        // Leaf nodes carry null children rather than an empty list.
        if (null == invNode.getChildren())
        {
            return 0;
        }
        
        // Children are handled in list order, and the first failing subtree stops its later
        // siblings from being processed.
        for (InvNode child : invNode.getChildren())
        {
            err = makeDataFile(child, path, isNeCollectorTask);
            if (0 != err)
            {
                LOGGER.warn("invNode {} execDataRules failed: {}", err, child.getName());
                return err;
            }
        }
        
        return 0;
    }

    /**
     * Runs the node's rules in list order and stops at the first failure. A node with null or
     * empty rules is logged and counts as success, so it produces no data file of its own.
     */
    protected int execDataRules(InvNode invNode, String path, boolean isNeCollectorTask)
    {
        if (null == invNode.getDataRules() || invNode.getDataRules().isEmpty())
        {
            LOGGER.warn("invnode {} has no data rules", invNode.getName());
            return 0;
        }
        
        int err = 0;
        for (ExecRule rule : invNode.getDataRules())
        {   
        	String action = rule.getMappingRule().getAction();
            
            //invRoot 的数据也需要生产
            if (invNode.equals(invRoot) || 
                DATARULE_ACTION_CREATE.equals(action) || 
                action.equals(APPEND))
            {
               
                err = execCreateRule(invNode, rule, path, isNeCollectorTask);
            }
            else if (action.equals(DATARULE_ACTION_UPDATE))
            {   
            	
                err = execUpdateRule(invNode, rule, path, isNeCollectorTask);
            }
            else if(action.equals(ACTION_MEMORY_HASH_UPDATE)){
            	err = execMemoryHashUpdateUpdateRule(invNode, rule, path, isNeCollectorTask);
            }
            else
            {
                // An unknown action ends this node with a configuration error, and the rules after
                // it are not run.
                LOGGER.error("col object {} model mapping rule {} 's action {} is invalid", 
                    coluuid, rule.getMappingRule().toString(), action);
                return ErrorCode.MAPPING_CFG_ERROR;
            }
            
            if (0 != err)
            {
                LOGGER.error("col object {} execDataRule {} failed: {}", err, coluuid, rule.toString());
                return err;
            }
        }
        
        return 0;
    }

    /**
     * Rules that fail checkExecRule are skipped with 0, not reported. Otherwise the device files
     * are staged in temp, filtered and joined when the rule asks for it, and the single remaining
     * source is mapped into the node's CSV by execFieldMapping.
     */
    protected int execCreateRule(InvNode invNode, ExecRule execRule, String path, boolean isNeCollectorTask)
    {
        if (!checkExecRule(execRule))
        {
            return 0;
        }
        
        Map<String, CalcFile> srcFileMap = new HashMap<String, CalcFile>();
        int err = initRuleEnv(execRule, path, srcFileMap);
        if (0 != err)
        {
            LOGGER.error("col object {} initRuleEnv failed: {}", err, coluuid);
            return err;
        }
        
        // The filter step runs before the join step, so joins operate on already filtered sources.
        FilterExprs filterExprs = execRule.getMappingRule().getFilterExprs();
        if (null != filterExprs)
        {
            if(DataRuleUtil.checkSourceConditions(filterExprs.getSourceConditions()))
            {
                // Forces every source condition into the devModel space, and the next branch does
                // the same for both join sides; this changes the rule's own condition objects, so
                // the new spaces stay on them after this call.
                setSpace(filterExprs.getSourceConditions(), DEVMODEL);
                FilterSourceData filterSourceData = new FilterSourceData(coluuid);
                err = filterSourceData.filterSourceData(filterExprs.getSourceConditions(), path, srcFileMap);
                if (0 != err)
                {
                    LOGGER.error("col object {} filterSourceData failed: {}", coluuid, err);
                    return err;
                }
            }
            if(DataRuleUtil.checkJoinConditions(filterExprs.getJoinConditions()))
            {
                setSpace(filterExprs.getJoinConditions(), DEVMODEL, DEVMODEL);
                err = DataRuleUtil.joinSourceData(filterExprs.getJoinConditions(), path, srcFileMap, coluuid);
                if (0 != err)
                {
                    LOGGER.error("col object {} joinSourceData failed: {}", err, coluuid);
                    return err;
                }
            }
        }
        
        // The map also stays empty when every dev file was skipped because a file with the same
        // name already sat in temp.
        if (srcFileMap.isEmpty())
        {
            LOGGER.error("col object {} execCreateRule failed, cannot build srcFiles", coluuid);
            return ErrorCode.INV_DATAFILE_FAIL;
        }
        
        // Only the first value is used; when more than one entry remains, HashMap iteration order
        // decides which file that is.
        List<CalcFile> srcFiles = new ArrayList<CalcFile>();
        srcFiles.addAll(srcFileMap.values());
        List<FieldMapping> fieldMappings = execRule.getMappingRule().getFieldMappings().getFieldMapping();
        String action = execRule.getMappingRule().getAction();
        // Only the first source's table is checked for the trunk ports case.
        String devName = execRule.getMappingRule().getSources().getSource().get(0).getTable();
        boolean isOLTTRUNK = false;
        // True for a create rule whose first source table is trunkports, or for any append rule;
        // for example create on table ifm gives false, append on ifm gives true.
        if ((action.equals(DATARULE_ACTION_CREATE) && TRUNKPORTS.equals(devName)) || action.equals(APPEND))
        {
            isOLTTRUNK = true;
        }
        
        ExecFieldMappingPojo pojo = new ExecFieldMappingPojo();
        pojo.setInvNode(invNode);
        pojo.setPath(path);
        pojo.setSrcPath(srcFiles.get(0).getFilePath());
        pojo.setFieldMappings(fieldMappings);
        pojo.setExtId(execRule.getMappingRule().getExtId());
        pojo.setOltTrunk(isOLTTRUNK);
        pojo.setNeCollectorTask(isNeCollectorTask);
        err = execFieldMapping(pojo);
        if (0 != err)
        {
            LOGGER.error("col object {} execFieldMapping failed: {}", err, coluuid);
            return err;
        }
        
        return 0;
    }

    /**
     * A rule with no dev files, no mapping rule, no field mappings or no sources is not runnable,
     * and every caller treats that as nothing to do.
     */
    protected boolean checkExecRule(ExecRule execRule)
    {
        if (null == execRule.getDevFileMap() || execRule.getDevFileMap().isEmpty())
        {
            return false;
        }
        
        if (null == execRule.getMappingRule())
        {
            return false;
        }
        return checkMappingRule(execRule.getMappingRule());       
    }

    /**
     * Runs the same checks and source staging as execUpdateRule but with no filter or join step,
     * then leaves the row merge to MemoryHashUpdateUpdateUtil.memoryHashUpdate, whose return code
     * becomes the result. Nodes without a data file path are skipped with 0.
     */
    protected int execMemoryHashUpdateUpdateRule(InvNode invNode, ExecRule execRule, String path, boolean isNeCollectorTask)
    {
    	LOGGER.error("begin execMemoryHashUpdateUpdateRule");
    	if (null == invNode.getDataFilePath() || invNode.getDataFilePath().isEmpty())
        {
            return 0;
        }
        
        if (!checkExecRule(execRule))
        {
            return 0;
        }
        
        // Unlike a failed checkExecRule, a rule that passes it but has the wrong source or join
        // shape is a configuration error.
        if (!checkUpdateSources(execRule) || !checkUpdateJoind(execRule))
        {
            LOGGER.error("col object {} update rule {} error", 
                coluuid, execRule.getMappingRule().toString());
            return ErrorCode.MAPPING_CFG_ERROR;
        }
        
        Map<String, CalcFile> srcFileMap = new HashMap<String, CalcFile>();
        int err = initUpdateEnv(execRule, path, srcFileMap);
        if (0 != err)
        {
            if (LOGGER.isErrorEnabled())
            {
                LOGGER.error("col object {} initUpdateEnv failed: {}", err, coluuid);
            }
            return err;
        }
        
        err = MemoryHashUpdateUpdateUtil.memoryHashUpdate(srcFileMap, execRule.getMappingRule(),invNode.getDataFilePath());
        LOGGER.error("end execMemoryHashUpdateUpdateRule");
        if (0 != err)
        {
            if (LOGGER.isErrorEnabled())
            {
                LOGGER.error("col object {} execUpdateMapping failed: {}", err, coluuid);
            }
            return err;
        }
        
        return 0;
    }

    /**
     * Updates a node's existing CSV in place of creating one. A node with no recorded data file
     * path has not been created yet and is skipped with 0, so an update only has effect after a
     * create for the same node ran in this walk or before it.
     */
    protected int execUpdateRule(InvNode invNode, ExecRule execRule, String path, boolean isNeCollectorTask)
    {
        if (null == invNode.getDataFilePath() || invNode.getDataFilePath().isEmpty())
        {
            return 0;
        }
        
        if (!checkExecRule(execRule))
        {
            return 0;
        }
        
        if (!checkUpdateSources(execRule) || !checkUpdateJoind(execRule))
        {
            LOGGER.error("col object {} update rule {} error", 
                coluuid, execRule.getMappingRule().toString());
            return ErrorCode.MAPPING_CFG_ERROR;
        }
        
        Map<String, CalcFile> srcFileMap = new HashMap<String, CalcFile>();
        int err = initUpdateEnv(execRule, path, srcFileMap);
        if (0 != err)
        {
            LOGGER.error("col object {} initUpdateEnv failed: {}", err, coluuid);
            return err;
        }
        
        // Unlike execCreateRule, no setSpace call is made here, so the spaces written in the
        // rule's own conditions are used as they are.
        FilterExprs filterExprs = execRule.getMappingRule().getFilterExprs();
        if (null != filterExprs)
        {
            if(DataRuleUtil.checkSourceConditions(filterExprs.getSourceConditions()))
            {
                FilterSourceData filterSourceData = new FilterSourceData(coluuid);
                err = filterSourceData.filterSourceData(filterExprs.getSourceConditions(), fileDir, srcFileMap);
                if (0 != err)
                {
                    if (LOGGER.isErrorEnabled())
                    {
                        LOGGER.error("col object {} filterSourceData failed: {}", err, coluuid);
                    }
                    return err;
                }
            }
            if(DataRuleUtil.checkJoinConditions(filterExprs.getJoinConditions()))
            {
                err = DataRuleUtil.joinSourceData(filterExprs.getJoinConditions(), fileDir, srcFileMap, coluuid);
                if (0 != err)
                {
                    if (LOGGER.isErrorEnabled())
                    {
                        LOGGER.error("col object {} joinSourceData failed: {}", err, coluuid);
                    }
                    return err;
                }
            }            
        }
        
        if (srcFileMap.isEmpty())
        {
            LOGGER.error("col object {} execUpdateRule failed, cannot build srcFiles", coluuid);
            return ErrorCode.INV_DATAFILE_FAIL;
        }
        
        List<CalcFile> srcFiles = new ArrayList<CalcFile>();
        srcFiles.addAll(srcFileMap.values());
        // The staged, filtered and joined source becomes the comparison file whose rows are looked
        // up for each existing inventory row.
        err = execUpdateMapping(invNode, srcFiles.get(0).getFilePath(), execRule, isNeCollectorTask);
        if (0 != err)
        {
            if (LOGGER.isErrorEnabled())
            {
                LOGGER.error("col object {} execUpdateMapping failed: {}", err, coluuid);
            }
            return err;
        }
        
        return 0;
    }

    /**
     * Empties path/temp, then copies each dev model's collected file into it and registers the
     * copy in srcFileMap under dev- plus the model key. Any model without a file, or any IO error,
     * fails the whole rule with INV_DATAFILE_FAIL.
     */
    protected int initRuleEnv(ExecRule execRule, String path, Map<String, CalcFile> srcFileMap)
    {
        try
        {
            File tempDir = new File(path+File.separator+TEMPDIR);
            FileUtils.cleanDirectory(tempDir);
        }
        catch (IOException e)
        {
            if (LOGGER.isErrorEnabled())
            {
                LOGGER.error("col object {} initRuleEnv failed, clear {} Directory exception {}", 
                    coluuid, path+File.separator+TEMPDIR, e);
            }
            return ErrorCode.INV_DATAFILE_FAIL;
        }
               
        String tmpDir = path+File.separator+TEMPDIR+File.separator;
        for (Map.Entry<String, String> entry : execRule.getDevFileMap().entrySet())
        {
            // One dev model without collected data fails the whole rule, even when other models do
            // have data.
            if (null == entry.getValue() || entry.getValue().isEmpty())
            {
                LOGGER.warn("col object {} initRuleEnv failed, devModel {} has no coldata", coluuid, entry.getKey());
                return ErrorCode.INV_DATAFILE_FAIL;
            }
            // Model key ifm gives the CalcFile name and source dev-ifm.
            String devModelName = DEVMODEL_SPACE + entry.getKey();
            try
            {
                File srcFile = new File(entry.getValue());
                File dstFile = new File(tmpDir+srcFile.getName());
                // Two models whose files share one name both map to the same temp file; only the
                // first is copied and registered, and the later one is passed over.
                if (dstFile.exists())
                {
                    continue;
                }
                FileUtils.copyFile(srcFile, dstFile);
                CalcFile calcFile = new CalcFile();
                calcFile.setName(devModelName);
                calcFile.addSource(devModelName);
                // The canonical path is stored, and this stored path is what reDupl compares
                // against the suffixes in TYP2_INDEX_STRS.
                calcFile.setFilePath(dstFile.getCanonicalPath());
                DataRuleUtil.setSrcFileMap(srcFileMap, devModelName, calcFile);
            }
            catch (IOException e)
            {
                LOGGER.error("col object {} initRuleEnv failed, copy devfile exception {}", coluuid, e);
                return ErrorCode.INV_DATAFILE_FAIL;
            }
        }
        
        return 0;        
    }

	/**
	 * Overwrites the space of every condition; configurations that checkSourceConditions rejects
	 * are left unchanged.
	 */
	protected void setSpace(SourceConditions sourceCfg, String space)
    {
        if(!DataRuleUtil.checkSourceConditions(sourceCfg))
        {
            return;
        }
        for (SourceCondition condition : sourceCfg.getSourceCondition())
        {
            condition.setSpace(space);
        }
        
    }

    /**
     * Sets the left and right space of every join condition; configurations that
     * checkJoinConditions rejects are left unchanged.
     */
    protected void setSpace(JoinConditions joinCfg, String leftSpace, String rightSpace)
    {
        if(!DataRuleUtil.checkJoinConditions(joinCfg))
        {
            return;
        }
        for (JoinCondition condition : joinCfg.getJoinCondition())
        {
            condition.setLeftSpace(leftSpace);
            condition.setRightSpace(rightSpace);
        }
        
    }
    
    /**
     * Returns true for a source path that ends with no key in TYP2_INDEX_STRS. For example a path
     * ending in dev-dhcpserver.csv sends the temp directory, that key and the two dhcp server
     * column names to ReDuplUtil.reDup, whose result is returned.
     */
    protected boolean reDupl(String path,String srcPath){
    	for(Map.Entry<String, String[]> reDuplType : TYP2_INDEX_STRS.entrySet()){
    		// Only the first file name suffix that matches is handled. reDup runs on the temp
    		// directory before the source file is opened. False means its rewrite failed.
    		if(srcPath.endsWith(reDuplType.getKey())){
    			return ReDuplUtil.reDup(path+File.separator+TEMPDIR, reDuplType.getKey(), reDuplType.getValue());
    		}
    	}
    	return true;
    }

    /**
     * Turns the staged source CSV into the node's inventory CSV: resolves mapped column indexes,
     * builds the header, assigns one uuid per row for NE collector tasks, writes each row with
     * mapped values, owner and meid, and records the written file as the node's data file path.
     */
    protected int execFieldMapping(ExecFieldMappingPojo pojo)
    {
        String path = pojo.getPath();
    	String srcPath = pojo.getSrcPath();
    	
    	if (!reDupl(path,srcPath)) {
    	    return ErrorCode.INV_DATAFILE_FAIL;
    	}
    	
        // Opened only after reDupl, so it reads the file as reDup left it.
        CSVReaderEx srcCsv = new CSVReaderEx(new File(srcPath), true);
        Map<String, Integer> srcHeader = srcCsv.getHeader(); 
        
        Map<String, Integer> invFieldMap = new HashMap<String, Integer>();
        
        List<FieldMapping> fieldMappings = pojo.getFieldMappings();
        // Only devModel field expressions are resolved; any one missing from the source header
        // fails the rule before any output file is opened.
        int errCode = extractFieldIndex(fieldMappings, srcHeader, invFieldMap);
        if (0 != errCode)
        {
            srcCsv.finish();
            return errCode;
        }
        
        // Header order is uuid (NE tasks only), owner, meid when the node has that property, then
        // the rest; the rest comes from a HashSet, so its order is not fixed.
        List<String> heads = new ArrayList<>();
        boolean isNeCollectorTask = pojo.isNeCollectorTask();
        
        if(isNeCollectorTask)
        {
            heads.add(UUID);
        }
        heads.add(OWNER);
        
        InvNode invNode = pojo.getInvNode();
        
        setHeadMEID(heads, invNode);
        
        // Only mapped destination fields that are also node properties become columns: mapped
        // fields the node lacks are dropped, and unmapped properties are not added.
        heads.addAll(filterInvCols(invNode, invFieldMap.keySet()));
        // The header is kept on the node, so later code can read the column list the node's CSV
        // was given.
        invNode.setColProps(heads);
        CsvWriter destCsv = null;
        // Read as an iteration that can be reset, because buildInvIds and the row loop each walk
        // it once.
        BigDataIteration<String[]> srcDataBdi = srcCsv.readAll();
        
        // trunk port and append rules pass false as the second setHeaders argument
        boolean isOltTrunk = pojo.isOltTrunk();
        try
        {
            destCsv = new CsvWriter(invNode.getName(), 
                new File(path+File.separator+INVMODEL), false);
            if (isOltTrunk)
            {
            	destCsv.setHeaders(heads, false);
            }else{
            	destCsv.setHeaders(heads);
            }
            
            // Filled in source row order, so the idx-th uuid belongs to the idx-th row written
            // below.
            List<String> uuids = new ArrayList<String>();
            if (isNeCollectorTask)
            {
            	BuildInvIdPojo buildInvIdPojo = new BuildInvIdPojo();
            	buildInvIdPojo.setInvNode(invNode);
            	buildInvIdPojo.setSrcHeader(srcHeader);
            	buildInvIdPojo.setSrcData(srcDataBdi);
            	buildInvIdPojo.setExtId(pojo.getExtId());
            	buildInvIdPojo.setUuids(uuids);
                errCode = buildInvIds(buildInvIdPojo);
                if (0 != errCode)
                {
                    // Returning from inside try still runs the finally block, which closes the
                    // writer and the source iteration.
                    return errCode;
                }
            }
            
            int idx = 0;
            // buildInvIds has already consumed the iteration, so it must be rewound here or the
            // loop would write no rows.
            srcDataBdi.reset();
            while (srcDataBdi.hasNext())
            {
                String[] row = srcDataBdi.next();
                Map<String, Object> rowDataMap = new HashMap<String, Object>();
                
                BuildInvRowPojo buildInvRowPojo = new BuildInvRowPojo();
                buildInvRowPojo.setInvNode(invNode);
                buildInvRowPojo.setHeads(heads);
                buildInvRowPojo.setInvFieldMap(invFieldMap);
                buildInvRowPojo.setRow(row);
                buildInvRowPojo.setRowDataMap(rowDataMap);
                buildInvRow(buildInvRowPojo);
                // Runs after buildInvRow, which left owner, meid and uuid blank because they are
                // not mapped fields; this call overwrites owner and meid.
                setInvOwner(heads, rowDataMap, isNeCollectorTask);
                if(isNeCollectorTask)
                {
                    rowDataMap.put(UUID, uuids.get(idx++));
                }
                
                destCsv.addRow(rowDataMap);
            }
            
            // A node named ME whose source gave no row gets one row carrying owner, meid and, for
            // NE collector tasks, its uuid.
            if (srcDataBdi.size() == 0&&invNode.getName().equals(INVMODEL_ME))
            {
                Map<String, Object> rowDataMap = new HashMap<String, Object>();
                setInvOwner(heads, rowDataMap, isNeCollectorTask);
                if (isNeCollectorTask)
                {
                    rowDataMap.put(UUID, uuids.get(idx++));
                }
                destCsv.addRow(rowDataMap);
            }
        }
        catch (IOException e)
        {
            // Any IO error leaves the node's data file path unset, and the walk stops on the
            // returned code.
            LOGGER.error("col object {} execFieldMapping exception {}", coluuid, e);
            return ErrorCode.INV_DATAFILE_FAIL;
        }
        finally
        {
            if (null != destCsv)
            {
                destCsv.close();
            }
            
            srcDataBdi.close();
        } 
        
        // Recorded only after the writer closed without an exception; execUpdateRule and the
        // memory hash rule read this path for the same node.
        invNode.setDataFilePath(path + File.separator + INVMODEL + 
            File.separator + invNode.getName() + CSV);
        
        return 0;
    }
    
    /**
     * A mapping rule is runnable only with at least one field mapping and at least one source.
     */
    protected boolean checkMappingRule(Mappingrule mappingrule)
    {
        if (null == mappingrule.getFieldMappings() ||
            null == mappingrule.getFieldMappings().getFieldMapping() ||
            mappingrule.getFieldMappings().getFieldMapping().isEmpty())
        {
            return false;
        }
        
        if (null == mappingrule.getSources() ||
            null == mappingrule.getSources().getSource() ||
            mappingrule.getSources().getSource().isEmpty())
        {
            return false;
        }
        
        return true;
    }

    /**
     * Passes when there are at least two sources and one of them is the destination space and
     * table. For example, destination invModel/port with sources devModel/ifm and invModel/port
     * passes; a rule listing only devModel/ifm fails the count. getSources() is non-null here
     * because every caller runs checkExecRule first.
     */
    protected boolean checkUpdateSources(ExecRule execRule)
    {
        Mappingrule mappingrule = null;
        if (null != execRule.getMappingRule())
        {
            mappingrule = execRule.getMappingRule();
        }    

        if (null == mappingrule)
        {
            return false;
        }
        
        List<Source> sources = null;
        if (null != mappingrule.getSources().getSource())
        {
            sources = mappingrule.getSources().getSource();
        }
        
        if (null == sources || UPDATE_SOURCE_MIN > sources.size())
        {
            return false;
        }
        
        for (Source srcfg : sources)
        {
            if (srcfg.getSpace().equals(mappingrule.getDstspace()) && srcfg.getTable().equals(mappingrule.getDsttable()))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Passes when at least one join links invModel with devModel in either direction and at least
     * one join side, left or right, names the destination space and table; without filter
     * expressions or join conditions the rule is rejected.
     */
    protected boolean checkUpdateJoind(ExecRule execRule)
    {
        Mappingrule mappingrule = execRule.getMappingRule();
        
        if (null == mappingrule.getFilterExprs() || null == mappingrule.getFilterExprs().getJoinConditions())
        {
            return false;
        }
        List<JoinCondition> joins = mappingrule.getFilterExprs().getJoinConditions().getJoinCondition();
        
        int dev2inv = 0;
        for (JoinCondition join : joins)
        {
            if ((join.getLeftSpace().equals(INVMODEL) && join.getRightSpace().equals(DEVMODEL)) ||
                (join.getLeftSpace().equals(DEVMODEL) && join.getRightSpace().equals(INVMODEL)))
            {
                dev2inv++;
            }
        }        
        if (UPDATE_DEVSOURCE_MIN > dev2inv)
        {
            return false;
        }
        
        for (JoinCondition join : joins)
        {
            if((join.getLeftSpace().equals(mappingrule.getDstspace()) &&
                join.getLeftTable().equals(mappingrule.getDsttable())) ||
                (join.getRightSpace().equals(mappingrule.getDstspace()) &&
                join.getRightTable().equals(mappingrule.getDsttable())))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Empties path/temp, then finds each source's file: devModel sources under path/devModel named
     * by the space prefix, the table and .csv, and invModel sources under path/invModel named by
     * table and .csv. Every found file is handed to DataRuleUtil.prepareSrcFile, and the first
     * failure is returned.
     */
    protected int initUpdateEnv(ExecRule execRule, String path, Map<String, CalcFile> srcFileMap)
    {
        // 清空临时目录
        try
        {
            File tempDir = new File(path+File.separator+TEMPDIR);
            FileUtils.cleanDirectory(tempDir);
        }
        catch (IOException e)
        {
            if (LOGGER.isErrorEnabled())
            {
                LOGGER.error("col object {} initUpdateEnv failed, clear {} Directory exception {}", 
                    coluuid, path+File.separator+TEMPDIR, e);
            }
            return ErrorCode.INV_DATAFILE_FAIL;
        }
        
        int err = 0;
        // 准备数据源文件
        for (Source source : execRule.getMappingRule().getSources().getSource())
        {
            // A source in any other space keeps this empty path and is reported below as not
            // found.
            String filePath = "";
            if (source.getSpace().equals(DEVMODEL))
            {
                filePath = FileUtil.searchFilebyName(
                    path+File.separator+DEVMODEL, FilterSourceData.space2prefix(source.getSpace())+source.getTable()+CSV);
            }
            else if (source.getSpace().equals(INVMODEL))
            {
                filePath = FileUtil.searchFilebyName(
                    path+File.separator+INVMODEL, source.getTable()+CSV);
            }
            
            // An empty result from searchFilebyName means no file matched, and the rule ends with
            // INV_DATAFILE_FAIL.
            if (filePath.isEmpty())
            {
                LOGGER.error("col object {} initUpdateEnv failed, source {} cannot find file", 
                    coluuid, source.getTable());
                return ErrorCode.INV_DATAFILE_FAIL;
            }
            err = DataRuleUtil.prepareSrcFile(source, filePath, path, srcFileMap, coluuid);
            if (0 != err)
            {
                return err;
            }
        }
        
        return 0;
        
    }

    /**
     * Rewrites the node's data file: each existing row is copied with every column it already has,
     * blank values go into newly added mapped columns, and updateRowData then overwrites mapped
     * fields from the comparison row whose key matches. Output goes to a file named ~ plus the
     * node name in the same directory, and saveTempFile's return code is the result.
     */
    protected int execUpdateMapping(InvNode invNode, String compPath, ExecRule execRule, boolean isNeCollectorTask)
    {
        File srcfile = null;
        if (null != invNode.getDataFilePath())
        {
            srcfile = new File(invNode.getDataFilePath());
        }
        
        if (null == srcfile)
        {
            LOGGER.error("MakeDataFile.execUpdateMapping() fail, get data file path is null.");
            return ErrorCode.INV_DATAFILE_FAIL;
        }
        
        CSVReaderEx srcCsv = new CSVReaderEx(srcfile, true);
        Map<String, Integer> srcHeader = srcCsv.getHeader();
        BigDataIteration<String[]> srcDataBdi = srcCsv.readAll();
        
        File compFile = new File(compPath);
        CSVReaderEx compCsv = new CSVReaderEx(compFile, true);
        Map<String, Integer> compHeader = compCsv.getHeader();
        BigDataIteration<String[]> compDataBdi = compCsv.readAll();
        
        File dest = new File(srcfile.getParent());
        // The tilde name keeps the output apart from the data file being read in the same
        // directory.
        String tempName = "~"+invNode.getName();
        List<String> heads = new ArrayList<String>();
        Set<String> fields = filterInvCols(invNode, extractInvField(
            execRule.getMappingRule().getFieldMappings().getFieldMapping()));
        // Existing columns plus mapped fields that are node properties; because the union is a
        // HashSet, column order can differ from the original file.
        heads.addAll(unionCollection(srcHeader.keySet(), fields));
        invNode.setColProps(heads);
        CsvWriter destCsv = null;
        
        try
        {
            destCsv = new CsvWriter(tempName, dest, false);
            destCsv.setHeaders(heads);
         
            while (srcDataBdi.hasNext())
            {
                String[] row = srcDataBdi.next();
                Map<String, Object> rowDataMap = new HashMap<String, Object>();

                for (String invColumn : heads)
                {
                    if (srcHeader.containsKey(invColumn))
                    {
                        // Copied by column name, not by position, so the change of column order
                        // does not move values between columns.
                        rowDataMap.put(invColumn, row[srcHeader.get(invColumn)]);
                    }                    
                    else
                    {
                        rowDataMap.put(invColumn, "");
                    }
                }
                SearchRowByKeyPojo pojo = new SearchRowByKeyPojo();
                pojo.setCompDataBdi(compDataBdi);
                pojo.setExecRule(execRule);
                pojo.setRowDataMap(rowDataMap);
                pojo.setCompHeader(compHeader);
                pojo.setNeCollectorTask(isNeCollectorTask);
                updateRowData(pojo);
                destCsv.addRow(rowDataMap);
            }
        }
        catch (IOException e)
        {
            LOGGER.error("col object {} execUpdateMapping failed, exception {}", coluuid, e);
            return ErrorCode.INV_DATAFILE_FAIL;
        }
        finally
        {
            if (null != destCsv)
            {
                destCsv.close();
            }
            srcDataBdi.close();
            compCsv.finish();
        }
        
        // The temp file path is built the same way CsvWriter was given its name and directory
        // above, with .csv appended.
        return MemoryHashUpdateUpdateUtil.saveTempFile(srcfile.getParent() + File.separator + tempName + CSV, invNode.getDataFilePath());
    }
    
    /**
     * For each field-expr mapping in the devModel space, records the source column index under the
     * mapping's destination field; for example table dhcpserver and field vpnInstance resolve the
     * column dev-dhcpserver.vpnInstance. A later mapping with the same destination replaces the
     * earlier index, and a column missing from the header is a configuration error.
     */
    protected int extractFieldIndex(List<FieldMapping> fieldMappings,
        Map<String, Integer> srcHeader, Map<String, Integer> invFieldMap)
    {
        for (FieldMapping fieldmapping : fieldMappings)
        {
            if (fieldmapping.getExprtype().equals(FIELDEXPR))
            {   
                FieldExpr fieldExpr = fieldmapping.getFieldExpr();
                if(null==fieldExpr  || !fieldExpr.getSpace().equals(DEVMODEL)){
                	continue;
                }
                
                String columnName = DEVMODEL_SPACE + fieldExpr.getTable() + DOT + fieldExpr.getField();
                if (!srcHeader.containsKey(columnName))
                {
                    LOGGER.error("col object {} extractFieldIndex error, field {} not found", 
                        coluuid, columnName);
                    return ErrorCode.MAPPING_CFG_ERROR;
                }
                invFieldMap.put(fieldmapping.getDstfield(), srcHeader.get(columnName));
            }
        }
        
        return 0;
    }
    
    /**
     * Adds meid once, just after owner, when the node lists it among its properties; a null
     * property list adds nothing.
     */
    private void setHeadMEID(List<String> heads, InvNode invNode)
    {
        List<String> props = invNode.getProperty();
        if (props == null)
        {
            return;
        }
        for (String invPro: props)
        {
            if(null != invPro && invPro.equals(MEID))
            {
                heads.add(invPro);
                return;
            }
        }
    }
    
    /**
     * Returns the names present both in the node's properties and in columns; the HashSet result
     * has no fixed order.
     */
    private Set<String> filterInvCols(InvNode invNode, Set<String> columns)
    {
        Set<String> props = new HashSet<String>();
        props.addAll(invNode.getProperty());
        return joinCollection(props, columns);
    }

    /**
     * Fills the uuid list in source row order. The root gets only coluuid; without usable ext
     * fields every row gets a new random uuid; otherwise each row's extID is sent in one batch to
     * MSSProxy.createInvUuid, and a null reply fails the rule.
     */
    protected int buildInvIds(BuildInvIdPojo buildInvIdPojo)
    {
    	InvNode invNode = buildInvIdPojo.getInvNode();
    	List<String> uuids = buildInvIdPojo.getUuids();
        if (invNode.equals(invRoot))
        {
            uuids.add(coluuid);
            return 0;
        }
        
        LinkedHashMap<String, Integer> extFieldMap = new LinkedHashMap<String, Integer>();
        
        ExtId extId = buildInvIdPojo.getExtId();
        Map<String, Integer> srcHeader = buildInvIdPojo.getSrcHeader();
        int err = extractExtIndex(srcHeader, extId, extFieldMap);
        if (0 != err)
        {
            return err;
        }

        BigDataIteration<String[]> srcDataBdi = buildInvIdPojo.getSrcData();
        if (extFieldMap.isEmpty())
        {
            // One random uuid per source row, so the count matches the number of rows the caller
            // writes.
            for(int count=0; count < srcDataBdi.size(); count++)
            {
                uuids.add(UUIDUtils.createUuid());
            }
        }
        else
        {
            List<String> extIDList = new ArrayList<String>(srcDataBdi.size());
            while (srcDataBdi.hasNext())
            {
                String[] row = srcDataBdi.next();
                String extID = buildExtId(invNode, extFieldMap, row);
                // An empty extID, from a missing parent extId or no ext fields, is replaced by a
                // random uuid so that each row still sends one entry to createInvUuid.
                if (extID.isEmpty())
                {
                    LOGGER.error("col object {} buildExtId failed, extID is empty", coluuid);
                    extID = UUIDUtils.createUuid();
                }
                // Set on every row, so after the loop the node keeps the last row's extID, which
                // its children then use as their prefix.
                invNode.setExtId(extID);
                extIDList.add(extID);
            }
            
            List<String> result = MSSProxy.createInvUuid(extIDList);
            if (result == null)
            {
                LOGGER.error("col object {} buildInvIds failed", coluuid);
                return ErrorCode.INV_DATAFILE_FAIL;
            }
            uuids.addAll(result);
        }
        return 0;
    }

	/**
	 * Gives every header column a value: the mapped source cell when the column has a source
	 * index, otherwise an empty string. Nodes named 4KCGNCard, 4KCGNPOOL or 4KIPPOOL then also get
	 * a dsrcRes_id value.
	 */
	protected void buildInvRow(BuildInvRowPojo pojo)
	{
		
		InvNode invNode = pojo.getInvNode();
		List<String> heads = pojo.getHeads(); 
		Map<String, Integer> invFieldMap = pojo.getInvFieldMap();
		String[] row =pojo.getRow();
		Map<String, Object> rowDataMap =pojo.getRowDataMap();
		
		for (String invColumn : heads)
        {
            if (invFieldMap.containsKey(invColumn))
            {
                rowDataMap.put(invColumn, 
                    row[invFieldMap.get(invColumn)]);
            }
            else
            {
                rowDataMap.put(invColumn, "");
            }
        }
		
		// CGN card, CGN pool and IP pool rows get a dsrcRes_id built from the NE uuid and their index fields
		if(null!=invNode.getName())
		{
        
			// For example with coluuid c1 and cgnboardslot_index 3 this gives NE=c1,S=3,CP=-1.
			if(invNode.getName().equals("4KCGNCard"))
			{
				StringBuffer cgncardID = new StringBuffer();
				cgncardID.append("NE=");
				cgncardID.append(coluuid);
				cgncardID.append(",");
				cgncardID.append("S=");
				cgncardID.append(rowDataMap.get("cgnboardslot_index"));
				cgncardID.append(",");
				cgncardID.append("CP=-1");
				rowDataMap.put("dsrcRes_id", cgncardID.toString());
        	} 
			else if(invNode.getName().equals("4KCGNPOOL"))
			{
				// For example with coluuid c1, showname p1 and addressgroup_index 2 this gives
				// NE=c1,CGNPOOL=p1,IPSECT=2; the IP pool branch below follows the same form with
				// IPPOOL and ippool_index.
				StringBuffer cgnpoolID = new StringBuffer();
				cgnpoolID.append("NE=");
				cgnpoolID.append(coluuid);
				cgnpoolID.append(",");
				cgnpoolID.append("CGNPOOL=");
				cgnpoolID.append(rowDataMap.get("showname"));
				cgnpoolID.append(",");
				cgnpoolID.append("IPSECT=");
				cgnpoolID.append(rowDataMap.get("addressgroup_index"));
				rowDataMap.put("dsrcRes_id", cgnpoolID.toString());
        	} 
			else if(invNode.getName().equals("4KIPPOOL"))
			{
				StringBuffer ippoolID = new StringBuffer();
				ippoolID.append("NE=");
				ippoolID.append(coluuid);
				ippoolID.append(",");
				ippoolID.append("IPPOOL=");
				ippoolID.append(rowDataMap.get("showname"));
				ippoolID.append(",");
				ippoolID.append("IPSECT=");
				ippoolID.append(rowDataMap.get("ippool_index"));
				rowDataMap.put("dsrcRes_id", ippoolID.toString());
        	}
		}
	}    

    /**
     * Fills only owner and meid, and only when they are header columns; all other values are left
     * untouched. meid is always coluuid.
     */
    protected void setInvOwner(List<String> heads,
        Map<String, Object> rowDataMap, boolean isNeCollectorTask)
    {
        for (String invColumn : heads)
        {
            if (invColumn.equals(OWNER))
            {
                // With root name ME and coluuid c1 this builds {"create":"col", "resType":"ME",
                // "uuid":"c1"}; a root named OS puts OS in resType, and any other root name gives
                // ME.
                String owner = "{\"create\":\"col\", \"resType\":\"";
                if (invRoot.getName().equals(INVMODEL_OS))
                {
                    owner += INVMODEL_OS;
                }
                else
                {
                    owner += INVMODEL_ME;
                }
                owner += "\", \"uuid\":\"" + coluuid + "\"}";
                
                // Outside NE collector tasks the owner is just the bare coluuid, and the JSON
                // built above is discarded.
                if(!isNeCollectorTask)
                {
                    owner = coluuid;
                }
                
                rowDataMap.put(invColumn, owner);
            }
            else if(invColumn.equals(MEID))
            {
                rowDataMap.put(invColumn, coluuid);
            }
        }        
    }
    
    /**
     * Collects the destination fields of field-expr mappings in any space, unlike
     * extractFieldIndex, which keeps only devModel expressions.
     */
    private Set<String> extractInvField(List<FieldMapping> fieldMappings)
    {
        Set<String> result =new HashSet<String>();
        
        for (FieldMapping fieldmapping : fieldMappings)
        {
            if (fieldmapping.getExprtype().equals(FIELDEXPR))
            {   
                FieldExpr fieldExpr = fieldmapping.getFieldExpr();
                if(null==fieldExpr)
                {
                	continue;
                }
                
                result.add(fieldmapping.getDstfield());
            }
        }
        
        return result;
    }
    
    
    
    /**
     * Null inputs count as empty sets, and duplicates collapse into one entry.
     */
    private Set<String> unionCollection(Set<String> srcSet, Set<String> dstSet)
    {
        Set<String> result = new HashSet<String>();
        if (srcSet != null)
        {
            for (String src : srcSet)
            {
                result.add(src);
            }
        }
        
        if (dstSet != null)
        {
            for (String dst : dstSet)
            {
                result.add(dst);
            }
        }
        
        return result;
    }

    /**
     * Looks up the comparison row for this inventory row. If there is one, each field-expr mapping
     * whose destination is already a column takes the value from the comparison column built from
     * the space prefix, table and field; mappings whose column is absent from the comparison
     * header keep the existing value.
     */
    protected void updateRowData(SearchRowByKeyPojo pojo)
    {
        String[] rowData = searchRowByKey(pojo);
        // no matching row in the comp data
        if (null == rowData || 0 == rowData.length)
        {
            return;
        }
        
        Map<String, Object> rowDataMap = pojo.getRowDataMap();
        Map<String, Integer> compHeader = pojo.getCompHeader();
        ExecRule execRule = pojo.getExecRule();
        List<FieldMapping> fieldMappings = execRule.getMappingRule().getFieldMappings().getFieldMapping();
        for (FieldMapping fieldmapping : fieldMappings)
        {
            if (rowDataMap.containsKey(fieldmapping.getDstfield()) && 
                fieldmapping.getExprtype().equals(FIELDEXPR))
            {
                FieldExpr fieldExpr = fieldmapping.getFieldExpr();
                if(null==fieldExpr)
                {
                	continue;
                }
                    
                String compField = FilterSourceData.space2prefix(fieldExpr.getSpace())+ 
                    fieldExpr.getTable() + DOT + fieldExpr.getField();
                if (!compHeader.containsKey(compField))
                {
                    continue;
                }
                
                int mapIdx = compHeader.get(compField);
                rowDataMap.put(fieldmapping.getDstfield(), rowData[mapIdx]);
            }
        }
    }

    /**
     * Intersection of two sets, empty when either is null.
     */
    private Set<String> joinCollection(Set<String> srcSet, Set<String> dstSet)
    {
        Set<String> result = new HashSet<String>();
        if (srcSet == null || dstSet == null)
        {
            return result;
        }
        for (String src : srcSet)
        {
            for (String dst : dstSet)
            {
                if (src.equals(dst))
                {
                    result.add(src);
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * Maps each ext id destination field to its devModel source column index, in mapping order,
     * which the LinkedHashMap keeps for the concatenation in buildExtId. No ext id gives an empty
     * map and 0; a missing source column or a repeated destination field is a configuration error.
     */
    protected int extractExtIndex(Map<String, Integer> srcHeader,
        ExtId extId, Map<String, Integer> extFieldMap)
    {
        if (null == extId || null == extId.getFieldMapping())
        {
            LOGGER.info("col object {} modelmapping has no extid", coluuid);
            return 0;
        }
        
        for (FieldMapping fieldMapping : extId.getFieldMapping())
        {
            if (null == fieldMapping)
            {
                continue;
            }
            
            FieldExpr fieldExpr = fieldMapping.getFieldExpr();
            if(null == fieldExpr || !fieldExpr.getSpace().equals(DEVMODEL))
            {
                continue;
            }                
               
            String columnName = DEVMODEL_SPACE + fieldExpr.getTable()
                + DOT + fieldExpr.getField();
            if (!srcHeader.containsKey(columnName))
            {
                LOGGER.error("col object {} modelmapping error, extid srouce {} not found", 
                    coluuid, columnName);
                return ErrorCode.MAPPING_CFG_ERROR;
            }
            if (extFieldMap.containsKey(fieldMapping.getDstfield()))
            {
                LOGGER.error("col object {} modelmapping error, extid field {} is repeated", 
                    coluuid, fieldMapping.getDstfield());
                return ErrorCode.MAPPING_CFG_ERROR;
            }
            extFieldMap.put(fieldMapping.getDstfield(), srcHeader.get(columnName));
        }
        
        return 0; 
    }

    /**
     * Builds the parent's extId, a dollar sign, then the row's ext field values joined with no
     * separator; for example parent p with values a and b gives p$ab. It returns an empty string
     * when there is no parent, the parent extId is empty, or there are no ext fields.
     */
    protected String buildExtId(InvNode invNode,
        Map<String, Integer> extFieldMap, String[] row)
    {
        if (invNode.getParent() == null || invNode.getParent().getExtId().isEmpty())
        {
            return "";
        }
        if (extFieldMap.isEmpty())
        {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(invNode.getParent().getExtId()).append('$');
        for (Map.Entry<String, Integer> extField : extFieldMap.entrySet())
        {
            sb.append(row[extField.getValue()]);
        }
        return sb.toString();
    }
    
    /**
     * The key column is the destination table's uuid column for NE collector tasks and its
     * nativeID column otherwise, named with the destination space prefix; the key value comes from
     * the inventory row itself. The first comparison row with an equal key is returned. A missing
     * key column or no match gives an empty array, which updateRowData treats as no update. Each
     * call scans the whole comparison file.
     */
    protected String[] searchRowByKey(SearchRowByKeyPojo pojo)
    {
        ExecRule execRule = pojo.getExecRule();
        Mappingrule mappingrule = execRule.getMappingRule();//规则
        Map<String, Object> rowDataMap = pojo.getRowDataMap();
        
        String keyField=null;
        String keyValue=null;
        boolean isNeCollectorTask = pojo.isNeCollectorTask();
        
        if(isNeCollectorTask)
        {
        	 keyField = FilterSourceData.space2prefix(mappingrule.getDstspace())
	                + mappingrule.getDsttable() + DOT + UUID;
        	 
        	 keyValue = rowDataMap.get(UUID).toString();
        	 
            
        }
        else
        {
        	 	keyField = FilterSourceData.space2prefix(mappingrule.getDstspace())
	                + mappingrule.getDsttable() + DOT + NATIVEID;
        	 
        	 	keyValue = rowDataMap.get(NATIVEID).toString();
        }
        
        Map<String, Integer> compHeader = pojo.getCompHeader();
        if (!compHeader.containsKey(keyField))
        {
            return new String[0];
        }
        int keyIdx = compHeader.get(keyField);
        
        BigDataIteration<String[]> compDataBdi = pojo.getCompDataBdi();
        
        // compDataBdi is shared by every row that execUpdateMapping passes in, so each search
        // starts again from its first row.
        compDataBdi.reset();
        while (compDataBdi.hasNext())
        {
            String[] compRow = compDataBdi.next();
            //遍历comp数据文件（大文件），判断是否OK
            if (compRow[keyIdx].equals(keyValue))
            {
                return compRow;
            }
        }
        
        return new String[0];
    }
    
}
