package com.ralledor.col.framework.run.coltasks;

import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Relationrule;
import com.ralledor.col.framework.run.inf.ErrorCode;
import com.ralledor.col.framework.run.model.InvNode;
import com.ralledor.col.framework.run.util.mss.MSSProxy;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * <p>class Mapper</p>
 * <p>Description: Map source data to inventory model, and calculate relations by rules at same time</p>
 */
public class Mapper
{
    private static final Logger LOGGER =
        LoggerFactory.getLogger(Mapper.class);
    
    private static final String INVMODEL = "invModel";
    
    private static final String TEMPDIR = "temp";
    
    private final String coluuid;
    
    private final String fileDir;
    
    private final String taskId;
    
    private final InvNode invRoot;
    
    private List<Relationrule> relationrules;
    
    public Mapper(String uuid, String dir, InvNode invroot , String taskId)
    {
        this.coluuid = uuid;
        this.fileDir = dir;
        this.invRoot = invroot;
        this.taskId  = taskId;
    }
    
    /**
     * Make inventory model files
     * 
     * @param isNeCollectorTask whether the task is a ne collector task
     * @return error code
     */

    public int makeInvFile(boolean isNeCollectorTask)
    {
        //Init invModel directory and temp directory for save temp file
        int err = init(isNeCollectorTask);
        // Each step runs only if the one before it returned 0. The error code of the first failing
        // step is returned unchanged.
        if (err != 0)
        {
            return err;
        }
        
        //Make data file for inv model according templates
        MakeDataFile makeDataFile = new MakeDataFile(coluuid, invRoot, fileDir);
        err = makeDataFile.dotask(isNeCollectorTask);
        if (err != 0)
        {
            return err;
        }
        
        //Make model relation file for inv model
        MakeInvRelFile makeInvRelFile = new MakeInvRelFile(coluuid, fileDir, invRoot);
        err = makeInvRelFile.doTask(isNeCollectorTask);
        if (err != 0)
        {
            return err;
        }
        
        //Calculate relations from data for inv model
        ExecRelationRules execRelationRules = new ExecRelationRules(coluuid, fileDir, invRoot, relationrules);
        // relationrules is null unless setRelationrules was called before this method. The result
        // of the last step is returned as-is.
        err = execRelationRules.doTask(isNeCollectorTask);
        
        return err;
    }
    

    private int init(boolean isNeCollectorTask)
    {
        File invDir = new File(fileDir + File.separator + INVMODEL);
        if (!invDir.exists())
        {
            if (!invDir.mkdirs())
            {
                LOGGER.error("task {}, col object {}, makeInvFile failed, make invDir failed", taskId, coluuid);
                return ErrorCode.INV_DATAFILE_FAIL;
            }
        }
        
        File tmpDir = new File(fileDir + File.separator + TEMPDIR);
        // Unlike invModel, the temp directory must not already exist, because mkdirs returns false
        // for an existing directory and init then fails with 4000016.
        if (!tmpDir.mkdirs())
        {
            LOGGER.error("col object {} makeInvFile failed, make tmpDir failed", coluuid);
            return ErrorCode.INV_DATAFILE_FAIL;
        }
        
        // Non-NE tasks get an empty root ext id. NE tasks need one from MSSProxy, and a null
        // result fails with 4000020.
        if (!isNeCollectorTask)
        {
            invRoot.setExtId("");
        }
        else
        {
            String rootExtId = MSSProxy.getExtId(coluuid);
            if (rootExtId == null)
            {
                LOGGER.error("ne object {} makeInvFile failed, cannot get its extid", coluuid);

                return ErrorCode.EXECUTE_COLTASK_FAIL;
            }
            invRoot.setExtId(rootExtId);
        }
        
        return 0;
    }
    
    public void setRelationrules(List<Relationrule> relationrules)
    {
        this.relationrules = relationrules;
    }

}
