/*
 * Turns configured relation rules into link files between inventory objects. For each rule it
 * checks the sources and join conditions, clears the temp directory, and locates and prepares one
 * CSV per source in srcFileMap. It then applies the rule's source filters and joins to those
 * files. Finally it reads the source and destination uuid columns from one remaining file, writes
 * srcTable-dstTable_links.csv under invModel, and registers that file on the InvNode named after
 * the source table. Rules run one after another and share fileDir's temp directory, which is
 * cleaned at the start of each rule.
 */
package com.ralledor.col.framework.run.coltasks;

import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.FilterExprs;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.JoinCondition;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Relationrule;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Source;
import com.ralledor.col.framework.run.inf.ErrorCode;
import com.ralledor.col.framework.run.model.InvNode;
import com.ralledor.col.framework.run.util.io.CSVReaderEx;
import com.ralledor.col.framework.run.util.io.CsvWriter;
import com.ralledor.col.framework.run.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**************************************************************************
 * 
 * Function： ExecRelationRules
 * 
 * Description: 关系规则执行器
 ***************************************************************************/
public class ExecRelationRules {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExecRelationRules.class);
	private static final String INVMODEL = "invModel";
	private static final String TEMPDIR = "temp";
	private static final String DEVMODEL = "devModel";
	private static final String UUID = "uuid";
	private static final String SRCUUID = "src_uuid";
    private static final String DSTUUID = "dst_uuid";
	private static final String DSTTYPE = "dst_type";
    private static final String RELATION = "relation";
    private static final String SERVICETYPE = "servicetype";
    /**
     * A rule needs at least three sources, at least two of them from invModel, and at least two
     * join conditions linking invModel with devModel.
     */
    private static final int RELATION_SOURCE_MIN = 3;
    private static final int RELATION_DEVSOURCE_MIN = 2;
    private static final int RELATION_INVSOURCE_MIN = 2;
	
    private static final String LINKS = "_links";
    private static final String DOT = ".";
    private static final String CSV = ".csv";
    
	private String coluuid = "";
	private String fileDir = "";
	private InvNode invRoot;
	private List<Relationrule> relationRules;	
	
	public int doTask(boolean isNeCollectorTask){
		return execRelationRules(isNeCollectorTask);
	}
	
	/**
	 * A failed rule is logged and the loop continues with the next one; the method returns 0
	 * whatever the individual results are.
	 */
	private int execRelationRules(boolean isNeCollectorTask) {
		if (null == relationRules || relationRules.isEmpty()) {
			return 0;
		}
		int err = 0;
		for(Relationrule rule : relationRules){
			err = execRelationRule(rule, isNeCollectorTask);
			if(err != 0){
				LOGGER.error("execRelationRule {} failed: {}", err, rule.toString());
			}
		}
		return 0;
	}


	/**
	 * The order matters: initRuleEnv fills srcFileMap, the filters and joins rewrite the files it
	 * points to, and only then is the relation read. The filter and join steps run only when their
	 * condition lists pass the DataRuleUtil checks.
	 */
	private int execRelationRule(Relationrule rule, boolean isNeCollectorTask) {
		if (!checkRelationRule(rule)) {
			LOGGER.error("checkRelationRule {} failed", rule.toString());
			return ErrorCode.MAPPING_CFG_ERROR;
		}
		Map<String, CalcFile> srcFileMap = new HashMap<String, CalcFile>();
		int err = initRuleEnv(rule, fileDir, srcFileMap);
		if (err != 0) {
			LOGGER.error("col object {} initRuleEnv failed: {}", err, coluuid);
			return err;
		}
		FilterExprs filterExprs = rule.getFilterExprs();
		if (null != filterExprs) {
			if (DataRuleUtil.checkSourceConditions(filterExprs.getSourceConditions())) {
				FilterSourceData filterSourceData = new FilterSourceData(coluuid);
				err = filterSourceData.filterSourceData(filterExprs.getSourceConditions(), fileDir, srcFileMap);
				if (err != 0) {
					LOGGER.error("col object {} filterSourceData failed: {}", err, coluuid);
					return err;
				}
			}
			if (DataRuleUtil.checkJoinConditions(filterExprs.getJoinConditions())) {
				err = DataRuleUtil.joinSourceData(filterExprs.getJoinConditions(), fileDir, srcFileMap, coluuid);
				if (err != 0) {
					LOGGER.error("col object {} joinSourceData failed: {}", err, coluuid);
					return err;
				}
			}
		}
		if(srcFileMap.isEmpty()){
			LOGGER.error("col object {} execRelationRule failed, cannot build srcFiles", coluuid);
			return ErrorCode.INV_RELATIONFILE_FAIL;
		}
		// The relation is read from the first value the map yields. The uuid columns of both
		// tables must be in that file, or execRelMapping fails.
		List<CalcFile> srcFiles = new ArrayList<CalcFile>();
		srcFiles.addAll(srcFileMap.values());
		err = execRelMapping(fileDir, srcFiles.get(0).getFilePath(), rule, isNeCollectorTask);
		if (err != 0) {
			LOGGER.error("col object {} execFieldMapping failed: {}", err, coluuid);
			return err;
		}
		return 0;
	}
	

	private boolean checkRelationRule(Relationrule rule) {
		if (!checkRelationSource(rule)) {
			return false;
		} else if (!checkRelationJoinCond(rule)) {
			return false;
		}
		return true;
	}


	private int initRuleEnv(Relationrule relRule, String path, Map<String, CalcFile> srcFileMap) {
    	try{
    		// Clears what the previous rule left behind, since join output and merged files are
    		// all written under temp.
    		File tempDir = new File(path + File.separator + TEMPDIR);
    		FileUtils.cleanDirectory(tempDir);
    	}catch(IOException e){
    		LOGGER.error("col object {} initRuleEnv failed, clear {} Directory exception {}",
    				coluuid, path + File.separator + TEMPDIR, e);
    		return ErrorCode.INV_RELATIONFILE_FAIL;
    	}
    	int err = 0;
    	for(Source source : relRule.getSources().getSource()){
    		String filePath = "";
    		// devModel files are looked up by the table name with its space prefix, invModel files
    		// by the bare table name. A source in any other space finds no file and fails the
    		// rule.
    		if(source.getSpace().equals(DEVMODEL)){
    			filePath = FileUtil.searchFilebyName(path + File.separator + DEVMODEL, FilterSourceData.space2prefix(source.getSpace()) + source.getTable() + CSV);
    		}
    		else if(source.getSpace().equals(INVMODEL)){
    			filePath = FileUtil.searchFilebyName(path + File.separator + INVMODEL, source.getTable() + CSV);
    		}
    		if(filePath.isEmpty()){
    			LOGGER.error("col object {} initRuleEnv failed, source {} cannot find file", coluuid, source.getTable());
    			return ErrorCode.INV_RELATIONFILE_FAIL;
    		}
    		err = DataRuleUtil.prepareSrcFile(source, filePath, path, srcFileMap, coluuid);
    		if(err != 0){
    			return err;
    		}
    	}
    	return 0;
    }


    /**
     * Writes one link row per source row. src_uuid and dst_uuid come from <prefix><srctable>.uuid
     * and <prefix><dsttable>.uuid, dst_type is the destination table, relation comes from
     * getRelationType, and servicetype is the text NULL. For Board and Port the output is
     * invModel/Board-Port_links.csv.
     */
    private int execRelMapping(String path, String srcPath, Relationrule rule, boolean isNeCollectorTask) {
    	String relationtype = DataRuleUtil.getRelationType(rule.getSrctable(), rule.getDsttable(), isNeCollectorTask);
    	if(null == relationtype){
    		return ErrorCode.MAPPING_CFG_ERROR;
    	}
    	InvNode node = searchInvNode(invRoot, rule.getSrctable());
    	if(null == node){
    		return ErrorCode.MAPPING_CFG_ERROR;
    	}
    	File invDir = new File(path + File.separator + INVMODEL);
		List<String> relHeader = new ArrayList<String>();
		relHeader.add(SRCUUID);
		relHeader.add(DSTUUID);
		relHeader.add(DSTTYPE);
		relHeader.add(RELATION);
		relHeader.add(SERVICETYPE);
		CsvWriter destCsv = null;
		BigDataIteration<String[]> srcDataBdi = null;
    	try{
    		File srcfile = new File(srcPath);
    		CSVReaderEx srcCsv = new CSVReaderEx(srcfile, true);
    		Map<String, Integer> srcHeader = srcCsv.getHeader();
    		srcDataBdi = srcCsv.readAll();
    		String srcuuidName = FilterSourceData.space2prefix(rule.getSpace()) +
    				rule.getSrctable() + DOT + UUID;
    		String dstuuidName = FilterSourceData.space2prefix(rule.getSpace()) +
    				rule.getDsttable() + DOT + UUID;
    		// A missing uuid column returns before the writer is created; the finally block closes
    		// only what was opened.
    		if(!srcHeader.containsKey(srcuuidName)){
    			return ErrorCode.INV_RELATIONFILE_FAIL;
    		}
    		int srcuuidIdx = srcHeader.get(srcuuidName);
    		if(!srcHeader.containsKey(dstuuidName)){
    			return ErrorCode.INV_RELATIONFILE_FAIL;
    		}
    		int dstuuidIdx = srcHeader.get(dstuuidName);
    		destCsv = new CsvWriter(rule.getSrctable() + '-' + rule.getDsttable() + LINKS, invDir, false);
    		destCsv.setHeaders(relHeader);
    		while(srcDataBdi.hasNext()){
	       		String[] row = srcDataBdi.next();
	       		String srcUuid = row[srcuuidIdx];
	       		String dstUuid = row[dstuuidIdx];
	       		Map<String, Object> rowDataMap = new HashMap<String, Object>();
	       		rowDataMap.put(SRCUUID, srcUuid);
	       		rowDataMap.put(DSTUUID, dstUuid);
	       		rowDataMap.put(DSTTYPE, rule.getDsttable());
	       		rowDataMap.put(RELATION, relationtype);
	       		rowDataMap.put(SERVICETYPE, "NULL");
	       		destCsv.addRow(rowDataMap);
    		}
    		// The link file is registered on the node only after every row has been written.
    		node.addLinkFile(rule.getDsttable(), path + File.separator + INVMODEL + File.separator + rule.getSrctable() +
    				'-' + rule.getDsttable() + LINKS + CSV);
    	}catch(IOException e){
    		LOGGER.error("col object {} execRelMapping exception {}", coluuid, e);
			return ErrorCode.INV_RELATIONFILE_FAIL;
    	}finally {
    		if(null != destCsv){
    			destCsv.close();
    		}
    		if(null != srcDataBdi){
    			srcDataBdi.close();
    		}
    	}
    	return 0;
    }


	private boolean checkRelationSource(Relationrule rule) {
		if(null == rule.getSources() || null == rule.getSources().getSource()){
    		return false;
    	}
    	if(RELATION_SOURCE_MIN > rule.getSources().getSource().size()){
			return false;
		}
		int invcnt = 0;
		for(Source source : rule.getSources().getSource()){
			if(source.getSpace().equals(INVMODEL)){
				invcnt ++;
			}
		}
		if(RELATION_INVSOURCE_MIN > invcnt){
			return false;
		}
		return true;
	}


	private boolean checkRelationJoinCond(Relationrule rule) {
		if(null == rule.getFilterExprs() || null == rule.getFilterExprs().getJoinConditions() ||
				null == rule.getFilterExprs().getJoinConditions().getJoinCondition()){
			return false;
		}
		List<JoinCondition> joins = rule.getFilterExprs().getJoinConditions().getJoinCondition();
		int dev2inv = 0;
		for(JoinCondition join : joins){
			// Counts joins that cross between invModel and devModel in either direction; joins
			// within one space do not count toward the minimum.
			if( (join.getLeftSpace().equals(INVMODEL) && join.getRightSpace().equals(DEVMODEL))
					|| (join.getLeftSpace().equals(DEVMODEL) && join.getRightSpace().equals(INVMODEL))){
				dev2inv ++;
			}
		}
		if(RELATION_DEVSOURCE_MIN > dev2inv){
			return false;
		}
		return true;
	}


	/**
	 * Searches depth-first, parent before children, by exact name and returns the first match.
	 * root must not be null; a node with null children ends that branch.
	 */
	private InvNode searchInvNode(InvNode root, String res){
    	if(root.getName().equals(res)){
    		return root;
    	}
    	if(root.getChildren() == null){
    		return null;
    	}
    	for(InvNode child : root.getChildren()){
    		InvNode ret = searchInvNode(child, res);
    		if(null != ret){
    			return ret;
    		}
    	}
    	return null;
    }
	
	
	/**
	 * Takes the collection id used in logs and helper calls, the root directory holding devModel,
	 * invModel and temp, the inventory tree that receives link files, and the rules to run.
	 */
	public ExecRelationRules(String coluuid, String fileDir, InvNode invRoot, List<Relationrule> relationRules){
		this.coluuid = coluuid;
		this.fileDir = fileDir;
		this.invRoot = invRoot;
		this.relationRules = relationRules;
	}
	
}
