/*
 * Imports one collected object's inventory into the inventory store as differences against its
 * last stored state. importInvData walks an InvNode tree twice. In the first pass, each node's CSV
 * is copied to temp/<node>/curr and the stored state is exported into last. A Scalper hull then
 * splits them into new, update and delete files, which are staged with INSERT_, UPDATE_ and
 * DELETE_ prefixes for importResData. In the second pass, each link between two successfully
 * imported nodes is diffed the same way in linktmp and sent to importRelData. resImpMap and
 * resDirMap carry state from the node pass to the relation pass, and error codes keep the first
 * non-zero value while processing continues.
 */
package com.ralledor.col.framework.run.coltasks;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;
import com.ralledor.col.framework.run.inf.ErrorCode;
import com.ralledor.col.framework.run.model.InvNode;
import com.ralledor.col.framework.run.model.Relationtype;
import com.ralledor.col.framework.run.util.io.CSVReaderEx;
import com.ralledor.col.framework.run.util.io.CsvWriter;
import com.ralledor.col.framework.run.util.io.FileUtil;
import com.ralledor.col.framework.run.util.prepare.InvOperUtil;
import com.utraffic.cbb.common.cache.dfs.DummyCache;
import com.utraffic.cbb.common.util.SysEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The two maps are never cleared in this class, so they keep entries from earlier importInvData
 * calls on the same instance.
 */
public class DataMgr {
  private static final Logger LOGGER =
      LoggerFactory.getLogger(DataMgr.class);

  /**
   * Directory under fileDir where buildDummyRootFile writes the synthesised root file.
   */
  private static final String INVMODEL = "invModel";
  private static final String INVMODEL_OS = "OS";
  private static final String INVMODEL_ME = "ME";
  /**
   * temp holds one working directory per node; linktmp holds the working files of the single
   * relation diff in progress.
   */
  private static final String TEMPDIR = "temp";
  private static final String LINKDIR = "linktmp";

  /**
   * Relation columns; all five form the relation diff key and the header of an empty relation
   * file.
   */
  private static final String SRCUUID = "src_uuid";
  private static final String DSTUUID = "dst_uuid";
  private static final String DSTTYPE = "dst_type";
  private static final String RELATION = "relation";
  private static final String SERVICETYPE = "servicetype";
  private static final String UUID = "uuid";

  /**
   * Millet subdirectory names: curr takes the incoming data, last the stored state, and new, del
   * and update the hull outputs.
   */
  private static final String CURR = "curr";
  private static final String LAST = "last";
  private static final String DEL = "del";
  private static final String NEW = "new";
  private static final String UPDATE = "update";

  /**
   * Mode handed to InvOperUtil.importRelData; the node import passes 0 instead.
   */
  private static final int INSERT_MODE = 2;
  /**
   * hasData treats anything above 102400 bytes as holding rows without parsing it.
   */
  private static final int SMALL_FILE_LIMIT = 100 * 1024; // small than 100k

  /**
   * Passed as no-compare fields for node diffs; OWNER is also a header of the synthesised root
   * file.
   */
  private static final String CREATETIME = "createtime";
  private static final String UPDATETIME = "updatetime";
  private static final String OWNER = "owner";

  private static final String FILE_SUFFIX = ".csv";
  /**
   * Suffix of the copies placed in a curr directory, e.g. node NE becomes NE_0.csv.
   */
  private static final String COPY_FILE_SUFFIX = "_0.csv";

  /**
   * Node name to the last-state directory made for it in the node pass; getUuids reads it in the
   * relation pass.
   */
  private final Map<String, String> resDirMap = new HashMap<>();
  /**
   * Node name to import outcome: set false before a node is tried and true only after
   * doImportNodeFile returns 0.
   */
  private final Map<String, Boolean> resImpMap = new HashMap<>();
  protected String coluuid = "";
  protected String fileDir = "";
  /**
   * Owner JSON with backslash-escaped quotes, built in the constructor; getInvOwner builds the
   * same fields unescaped.
   */
  protected String owner;
  private InvNode invRoot;

  public DataMgr(final String invObjectId,
      final String dir, final InvNode invRoot) {
    coluuid = invObjectId;
    fileDir = dir;
    this.invRoot = invRoot;
    owner = "{\\\"create\\\":\\\"col\\\", \\\"resType\\\":\\\"";
    // Any root name other than OS is recorded as ME.
    if (INVMODEL_OS.equals(this.invRoot.getName())) {
      owner += (INVMODEL_OS);
    } else {
      owner += (INVMODEL_ME);
    }
    owner += ("\\\", \\\"uuid\\\":\\\"" + coluuid + "\\\"}");
  }

  /**
   * Runs init, the node pass and the relation pass in that order, returning 0 or the first error
   * code met. Working directories are deleted by doClean only on full success; after a failure,
   * temp and linktmp stay until the next init empties them.
   */
  public int importInvData() {
   int ret = 0;
   ret = init();
   if (0 != ret) {
     return ret;
   }

   int err = 0;
   err = importNodeFile(invRoot);
   if (0 != err) {
     LOGGER.error("invnode {} importNodeFile failed",
         invRoot.getName());
     if (ret == 0) {
       ret = err;
     }
   }
   // Runs even when the node pass failed; links are skipped only for nodes not marked imported.
   err = importRelFile(invRoot);
   if (0 != err) {
     LOGGER.error("invnode {} importRelFile failed",
         invRoot.getName());
     if (ret == 0) {
       ret = err;
     }
   }
   if (ret == 0) {
     doClean();
   }

   return ret;
  }

  /**
   * Empties fileDir/temp and empties or creates fileDir/linktmp, returning INV_DATAFILE_FAIL on
   * any I/O failure. temp is cleaned but not created here. When the root has no data file, a
   * one-row root file is written so the root can be imported and its links can run.
   */
  protected int init() {
    try {
      File tmpDir = new File(fileDir + File.separator + TEMPDIR);
      FileUtils.cleanDirectory(tmpDir);
    } catch (IOException e) {
      LOGGER.error("col object {} importInvData failed,"
          + " clear temp exception", coluuid);
      return ErrorCode.INV_DATAFILE_FAIL;
    }

    try {
      File linkDir = new File(fileDir
          + File.separator + LINKDIR);
      if (linkDir.exists()) {
        FileUtils.cleanDirectory(linkDir);
      } else { // make tmp dir
        if (!linkDir.mkdir()) {
          LOGGER.error("col object {} importInvData"
              + " failed, make link tmp dir {} failed",
              coluuid, linkDir.getCanonicalPath());
          return ErrorCode.INV_DATAFILE_FAIL;
        }
      }
    } catch (IOException e) {
      LOGGER.error("col object {} importInvData failed,"
          + " build linkemp exception", coluuid);
      return ErrorCode.INV_DATAFILE_FAIL;
    }

    if (invRoot.getDataFilePath() == null
        || invRoot.getDataFilePath().isEmpty()) { // 没有根节点文件,则新建一个
      // buildDummyRootFile also sets the root's data file path, so the node pass finds it.
      return buildDummyRootFile();
    }

    return 0;
  }

  /**
   * Decides whether a node CSV holds rows. Above SMALL_FILE_LIMIT the size alone returns true;
   * smaller files are parsed, so a header-only file yields false. Null or empty paths yield false.
   */
  private boolean hasData(final String filePath) {
    if (filePath == null || filePath.isEmpty()) {
      return false;
    }

    File file = new File(filePath);
    if (file.length() > SMALL_FILE_LIMIT) {
      return true;
    }
    CSVReaderEx csvReader = new CSVReaderEx(file, true);
    if (csvReader.dataRow() > 0) {
      // The reader is finished on both return paths.
      csvReader.finish();
      return true;
    }
    csvReader.finish();
    return false;
  }

  /**
   * Depth-first import of a node and its descendants. A node without rows is skipped but stays
   * false in resImpMap, which later blocks its relations. Children are visited even when the
   * parent failed or was empty; e.g. child A failing with X and child B with Y returns X.
   */
  protected int importNodeFile(final InvNode invNode) {
    if (null ==  invNode) {
      return 0;
    }

    int err = 0;
    int ret = 0;
    // Marked false first, so a failed or empty node is recorded rather than just absent.
    resImpMap.put(invNode.getName(), false);

    if (hasData(invNode.getDataFilePath())) {
      err = doImportNodeFile(invNode);
      if (err == 0) {
        resImpMap.put(invNode.getName(), true);
      } else {
        LOGGER.error("invnode {} doImportNodeFile failed",
            invNode.getName());
        ret = err;
      }
    } // else empty file

    if (null == invNode.getChildren()) {
      return ret;
    }

    for (InvNode child : invNode.getChildren()) {
      err = importNodeFile(child);
      if (err != 0) {
        LOGGER.error("child node {} importNodeFile failed",
            child.getName());
        if (ret == 0) {
          ret = err;
        }
      }
    }

    return ret;
  }

  /**
   * Depth-first relation pass mirroring importNodeFile. For an imported node, each linkFileMap
   * entry maps a peer resource name to a link file path, and the link is imported only when that
   * peer was also imported. One failing link stops neither the others nor the children.
   */
  protected int importRelFile(InvNode invNode) {
    int ret = 0;
    int err = 0;
    if (resImported(invNode.getName())) {
      for (Entry<String, String> entry
          : invNode.getLinkFileMap().entrySet()) {
        if (resImported(entry.getKey())) {
          err = doImportRelFile(
              invNode.getName(), entry.getKey(), entry.getValue());
          if (err != 0) {
            String linkName = invNode.getName()
                + "-" + entry.getKey();
            LOGGER.error("col object {} doImportRelFile {} failed",
                coluuid, linkName);
            if (ret == 0) {
              ret = err;
            }
          }
        } // else do nothing
      }
    }

    if (null == invNode.getChildren()) {
      return ret;
    }

    for (InvNode child : invNode.getChildren()) {
      err = importRelFile(child);
      if (0 != err) {
        LOGGER.error(
            "col object {}'s node {} importRelFile failed",
            coluuid, child.getName());
        if (ret == 0) {
          ret = err;
        }
      }
    }

    return ret;
  }

  /**
   * Three steps in temp/<node>: prepare directories, build and hull the curr/last inputs, then
   * stage and import. Only a buildCalFile failure removes the node directory here.
   */
  protected int doImportNodeFile(final InvNode invNode) {
    String destDir = fileDir + File.separator
        + TEMPDIR + File.separator + invNode.getName();

    // 0. init dir
    int err = initCalEnv(invNode, destDir);
    if (err != 0) {
      return err;
    }

    // 1. build cal file
    // copy inv file to destDir
    // get res last state data
    err = buildCalFile(invNode, destDir);
    if (err != 0) {
      clearCalEnv(destDir);
      return err;
    }

    // 2. import
    err = importCalFile(invNode);
    return err;
  }

  /**
   * mkdir fails when temp/<node> already exists, so a second node with the same name in one run
   * fails here. The millet is stored on the node for buildCalFile and importCalFile.
   */
  protected int initCalEnv(
      final InvNode invNode, final String destDir) {
    File invDir = new File(destDir);
    if (!invDir.mkdir()) {
      LOGGER.error("col object {} initCalEnv failed,"
          + " cannot make inv dir", coluuid);
      return ErrorCode.INV_DATAFILE_FAIL;
    }

    Millet millet = new Millet();
    initResMillet(destDir, millet);
    invNode.setMillet(millet);
    // A name already present, e.g. from an earlier importInvData call on this instance, keeps its
    // older directory.
    if (!resDirMap.containsKey(invNode.getName())) {
      resDirMap.put(invNode.getName(), millet.getDstDataPath()); // 保存用于关系构建
    }
    return makeMilletDir(millet);
  }

  /**
   * Deletion failure is only logged, so the caller still returns its own error code.
   */
  protected void clearCalEnv(String destDir) {
    try {
      if (null != destDir) {
        FileUtils.deleteDirectory(new File(destDir));
      }
    } catch (IOException ex) {
      LOGGER.error("col object {} clearCalEnv failed,"
          + " cannot delete dir {}",
          coluuid, destDir);
    }
  }

  /**
   * Copies the node data file to curr as <node>_0.csv, exports the stored state to last, then runs
   * Scalper.hull. The Grain paths from hull replace the millet's new, update and delete paths, so
   * importCalFile reads the directories hull returned, not those set by initResMillet.
   */
  protected int buildCalFile(
      final InvNode invNode, final String destDir) {
    Millet millet = invNode.getMillet();
    if (millet == null) {
      LOGGER.error("col object {} 's inv node {}"
          + " cannot get millet",
          coluuid, invNode.getName());
      return ErrorCode.INV_DATAFILE_FAIL;
    }
    int err = copyDataFile(
        invNode.getDataFilePath(),
        millet.getSrcDataPath() + File.separator
        + invNode.getName() + COPY_FILE_SUFFIX);
    if (err != 0) {
      LOGGER.error("col object {} 's inv node {}"
          + " copyDataFile failed",
          coluuid, invNode.getName());
      return err;
    }

    err = queryLastData(invNode, millet.getDstDataPath());
    if (err != 0) {
      LOGGER.error("col object {} 's inv node {}"
          + " queryLastData failed",
          coluuid, invNode.getName());
      return err;
    }

    try {
      Scalper scalper = new Scalper(millet, invNode.getName());
      Grain grain = scalper.hull();
      millet.setNewDataPath(grain.getNewDataPath());
      millet.setUpdateDataPath(grain.getUpdateDataPath());
      millet.setDeleteDataPath(grain.getDelDataPath());
    } catch (IOException e) {
      LOGGER.error("col object {} 's inv node {}"
          + " hull exception {}",
          coluuid, invNode.getName(), e);
      return ErrorCode.INV_DATAFILE_FAIL;
    }

    return 0;
  }

  /**
   * Copies one file but leaves an existing destination untouched and still returns 0, so a second
   * copy to the same name keeps the first content. I/O errors return INV_DATAFILE_FAIL; relation
   * callers map that to their own code.
   */
  protected int copyDataFile(final String srcPath, final String dstPath) {
    try {
      File srcFile = new File(srcPath);
      File dstFile = new File(dstPath);
      if (!dstFile.exists()) {
        FileUtils.copyFile(srcFile, dstFile);
      }
    } catch (IOException e) {
      LOGGER.error("col object {} copyDataFile failed,"
          + " copy invfile exception {}",
          coluuid, e);
      return ErrorCode.INV_DATAFILE_FAIL;
    }
    return 0;
  }

  /**
   * Hands the Millet uuid as the only key and createtime, updatetime and owner as no-compare
   * fields. Each role gets its own subdirectory under the node directory.
   */
  private void initResMillet(
      final String destDir, final Millet millet) {
    List<String> keys = new ArrayList<String>();
    keys.add(UUID);
    millet.setKeys(keys);

    List<String> noCmpFields = new ArrayList<String>();
    noCmpFields.add(CREATETIME);
    noCmpFields.add(UPDATETIME);
    noCmpFields.add(OWNER);
    millet.setNoCmpFields(noCmpFields);

    millet.setSrcDataPath(destDir + File.separator + CURR);
    millet.setDstDataPath(destDir + File.separator + LAST);
    millet.setNewDataPath(destDir + File.separator + NEW);
    millet.setDeleteDataPath(destDir + File.separator + DEL);
    millet.setUpdateDataPath(destDir + File.separator + UPDATE);
  }

  /**
   * Fetches the stored state of this node type for the collected object into destDir. The filter
   * is on meid, or on uuid for the ME node; for coluuid c1 it reads {"meid":["c1"]}. The first
   * returned name is resolved through DummyCache to an export directory, its first file is copied,
   * and that directory is force-deleted in finally whether or not the copy worked.
   */
  private int queryLastData(
      final InvNode invNode, final String destDir) {
    int err = 0; // error then ret
    String meidStr = "meid";
    if (INVMODEL_ME.equals(invNode.getName())) {
      meidStr = UUID;
    }
    // build filter param
    String filter = "{\"" + meidStr
        + "\":[\"" + coluuid + "\"]}";

    // call exportResData
    List<String> files =
        InvOperUtil.exportResData(invNode.getName(), filter);
    // A null or empty export list is an error, not an empty previous state.
    if (files == null || files.isEmpty()) {
      LOGGER.error("col object {} 's inv node {}"
          + " exportResData failed",
          coluuid, invNode.getName());
      return ErrorCode.INV_DATAFILE_FAIL;
    }

    String exportParent = "";
    try {
      File expFile = null;
      exportParent =
          DummyCache.getInstance().get(files.get(0));
      expFile = getSubFile(exportParent);
      if (expFile == null) {
        LOGGER.error("col object {} 's inv node {}"
            + " query dir is empty.",
            coluuid, invNode.getName());
        return ErrorCode.INV_DATAFILE_FAIL;
      }
      err = copyDataFile(expFile.getCanonicalPath(),
          destDir + File.separator + expFile.getName());
    } catch (IOException e) {
      LOGGER.error("col object {} 's inv node {}"
          + " queryLastData exception {}",
          new Object[] {coluuid, invNode.getName(), e});
      return ErrorCode.INV_DATAFILE_FAIL;
    } finally {
      if (!exportParent.isEmpty()) {
        try {
          FileUtils.forceDelete(new File(exportParent));
        } catch (IOException e) {
          LOGGER.error(
              "col object {} 's inv node {}"
                  + " clear export dir exception {}", new Object[] { coluuid, invNode.getName(), e });
        }
      }
    }

    return err;
  }

  /**
   * Copies each file of the new, update and delete directories into a result directory beside
   * last, with an INSERT_, UPDATE_ or DELETE_ prefix, then hands that directory to importResData
   * with mode 0. importResData still runs after a copy failure, and the return code reports both.
   */
  protected int importCalFile(final InvNode invNode) {
    Millet invMillet = invNode.getMillet();
    if (invMillet == null) {
      LOGGER.error("col object {} 's inv node {}"
          + " cannot get millet",
          coluuid, invNode.getName());
      return ErrorCode.INV_DATAFILE_FAIL;
    }
    // Replaces the last path's final segment: .../temp/NE/last gives .../temp/NE/result/, with a
    // trailing separator so prefixed names append directly.
    String tempath = invMillet.getDstDataPath().
        substring(0, invMillet.getDstDataPath().
          lastIndexOf(File.separator))
      + File.separator + "result" + File.separator;

    File invDir = new File(tempath);
    // mkdir fails if result already exists, so staging happens once per node directory.
    if (!invDir.mkdir()) {
      LOGGER.error("col object {} initCalEnv failed,"
          + " cannot make inv dir", coluuid);
      return ErrorCode.INV_DATAFILE_FAIL;
    }

    // A failed copy or import sets ret, so the node is not marked imported.
    int ret = 0;
    // 1. INSERT
    if (!FileUtil.isEmptyDir(invMillet.getNewDataPath())) {
      File newPath = new File(invMillet.getNewDataPath());
      File[] newfiles = newPath.listFiles();
      // listFiles returns null on an I/O error; that case copies nothing and is not counted as a
      // failure.
      if (newfiles != null) {
        for (int i = 0; i < newfiles.length; i++) {
          if (copyDataFile(invMillet.getNewDataPath()
              + File.separator + newfiles[i].getName(),
              tempath + "INSERT_"
                  + newfiles[i].getName()) != 0) {
            ret = ErrorCode.INV_DATAFILE_FAIL;
          }
        }
      }
    }

    // 2. UPDATE
    if (!FileUtil.isEmptyDir(invMillet.getUpdateDataPath())) {
      File updatePath = new File(invMillet.getUpdateDataPath());
      File[] updatefiles = updatePath.listFiles();
      if (updatefiles != null) {
        for (int i = 0; i < updatefiles.length; i++) {
          if (copyDataFile(invMillet.getUpdateDataPath()
              + File.separator + updatefiles[i].getName(),
              tempath + "UPDATE_"
                  + updatefiles[i].getName()) != 0) {
            ret = ErrorCode.INV_DATAFILE_FAIL;
          }
        }
      }
    }

    // 3. DELETE
    if (!FileUtil.isEmptyDir(invMillet.getDeleteDataPath())) {
      File deletePath = new File(invMillet.getDeleteDataPath());
      File[] deletefiles = deletePath.listFiles();
      if (deletefiles != null) {
        for (int i = 0; i < deletefiles.length; i++) {
          if (copyDataFile(invMillet.getDeleteDataPath()
              + File.separator + deletefiles[i].getName(),
              tempath + "DELETE_"
                  + deletefiles[i].getName()) != 0) {
            ret = ErrorCode.INV_DATAFILE_FAIL;
          }
        }
      }
    }
    if (!InvOperUtil.importResData(invNode.getName(), tempath, 0)) {
      ret = ErrorCode.INV_DATAFILE_FAIL;
    }
    return ret;
  }

  /**
   * Relation counterpart of doImportNodeFile for one src-dst link, using a fresh Millet in
   * linktmp. Nothing is cleaned on failure; the next link's initCalLinkEnv empties linktmp.
   */
  protected int doImportRelFile(
      final String src,
      final String dst,
      final String linkPath) {
    // 0. init cal env
    Millet millet = new Millet();
    int err = initCalLinkEnv(millet);
    if (err != 0) {
      return err;
    }

    // 1. copy link file, query last state and hull
    err = buildCalLinkFile(src, dst, linkPath, millet);
    if (err != 0) {
      return err;
    }

    // 2. import
    err = importCalLinkFile(src, millet);
    return err;
  }

  /**
   * Absent names count as not imported, and the containsKey check keeps a missing key from
   * unboxing a null Boolean.
   */
  private boolean resImported(final String resName) {
    return resImpMap.containsKey(resName)
        && resImpMap.get(resName);
  }

  /**
   * Empties linktmp before each link, so one link's files exist at a time and the previous result
   * directory is gone before the next mkdir.
   */
  protected int initCalLinkEnv(final Millet millet) {
    String destDir = fileDir + File.separator + LINKDIR;
    try {
      File linkDir = new File(destDir);
      FileUtils.cleanDirectory(linkDir); // clear temp
    } catch (IOException e) {
      LOGGER.error("col object {} initCalLinkEnv failed,"
          + " clear temp dir exception {}",
          coluuid, e);
      return ErrorCode.INV_RELATIONFILE_FAIL;
    }

    initRelMillet(destDir, millet);
    // make dir
    if (makeMilletDir(millet) != 0) {
      return ErrorCode.INV_RELATIONFILE_FAIL;
    }

    return 0;
  }

  /**
   * Relation rows use all five relation columns as the key and no no-compare fields; the layout
   * matches initResMillet but under linktmp.
   */
  private void initRelMillet(final String destDir, final Millet millet) {
    List<String> keys = new ArrayList<String>();
    keys.add(SRCUUID);
    keys.add(DSTUUID);
    keys.add(DSTTYPE);
    keys.add(RELATION);
    keys.add(SERVICETYPE);
    millet.setKeys(keys);
    millet.setNoCmpFields(new ArrayList<String>());

    millet.setSrcDataPath(destDir + File.separator + CURR);
    millet.setDstDataPath(destDir + File.separator + LAST);
    millet.setNewDataPath(destDir + File.separator + NEW);
    millet.setDeleteDataPath(destDir + File.separator + DEL);
    millet.setUpdateDataPath(destDir + File.separator + UPDATE);
  }

  /**
   * Creates the five role directories with mkdir, returning INV_DATAFILE_FAIL at the first that
   * exists already or cannot be made; directories made before it stay.
   */
  private int makeMilletDir(final Millet millet) {
    File currDir = new File(millet.getSrcDataPath());
    if (!currDir.mkdir()) {
      LOGGER.error("col object {} makeMilletDir failed,"
          + " cannot make inv current dir", coluuid);
      return ErrorCode.INV_DATAFILE_FAIL;
    }

    File lastDir = new File(millet.getDstDataPath());
    if (!lastDir.mkdir()) {
      LOGGER.error("col object {} makeMilletDir failed,"
          + " cannot make inv last dir", coluuid);
      return ErrorCode.INV_DATAFILE_FAIL;
    }

    File newDir = new File(millet.getNewDataPath());
    if (!newDir.mkdir()) {
      LOGGER.error("col object {} makeMilletDir failed,"
          + " cannot make inv new dir", coluuid);
      return ErrorCode.INV_DATAFILE_FAIL;
    }

    File delDir = new File(millet.getDeleteDataPath());
    if (!delDir.mkdir()) {
      LOGGER.error("col object {} makeMilletDir failed,"
          + " cannot make inv del dir", coluuid);
      return ErrorCode.INV_DATAFILE_FAIL;
    }

    File updateDir = new File(millet.getUpdateDataPath());
    if (!updateDir.mkdir()) {
      LOGGER.error("col object {} makeMilletDir failed,"
          + " cannot make inv update dir", coluuid);
      return ErrorCode.INV_DATAFILE_FAIL;
    }

    return 0;
  }

  /**
   * Copies the link file into curr under a name ending src-dst_links_0.csv (e.g.
   * NE-BOARD_links_0.csv), writes the filtered previous relations into last, and hulls them with a
   * Scalper built without a resource name. The Grain paths then replace the millet's result paths
   * as in buildCalFile.
   */
  protected int buildCalLinkFile(
      final String src,
      final String dst,
      final String linkPath,
      final Millet millet) {
    // 1. copy link file
    String linkName = src + "-" + dst + "_links" + COPY_FILE_SUFFIX;
    int err = copyDataFile(linkPath,
        millet.getSrcDataPath() + File.separator
            + FileUtil.getFileName(
                millet.getSrcDataPath() + File.separator) + linkName);
    if (err != 0) {
      LOGGER.error("col object {} 's link {} copyDataFile failed",
          coluuid, linkName);
      return ErrorCode.INV_RELATIONFILE_FAIL;
    }

    // 2. query last state
    err = buildLastRelation(
        src, dst, millet.getDstDataPath());
    if (err != 0) {
      LOGGER.error("col object {} 's link {} buildLastRelation failed",
          coluuid, linkName);
      return err;
    }

    // 3. hull
    try {
      Scalper scalper = new Scalper(millet);
      Grain grain = scalper.hull();
      millet.setNewDataPath(grain.getNewDataPath());
      millet.setUpdateDataPath(grain.getUpdateDataPath());
      millet.setDeleteDataPath(grain.getDelDataPath());

    } catch (IOException e) {
      LOGGER.error("col object {} 's link {} hull exception {} ",
          new Object[] { coluuid, linkName, e });
      return ErrorCode.INV_RELATIONFILE_FAIL;
    }
    return 0;
  }


  /**
   * Uuids come from the last directories recorded in resDirMap; a type never recorded, with an
   * empty directory, or with a file lacking a uuid column makes this fail. When either side has no
   * uuids, a header-only file is written instead of querying, so the hull has no previous rows to
   * compare.
   */
  protected int buildLastRelation(
      final String src, final String dst, final String destDir) {
    int err = 0; // err then ret
    // 1. get src/dst uuids
    List<String> srcUuids = getUuids(src);
    if (srcUuids == null) {
      LOGGER.error("col object {} 's res {}"
          + " cannot get uuids", coluuid, src);
      return ErrorCode.INV_RELATIONFILE_FAIL;
    }
    List<String> dstUuids = getUuids(dst);
    if (dstUuids == null) {
      LOGGER.error("col object {} 's res {}"
          + " cannot get uuids", coluuid, dst);
      return ErrorCode.INV_RELATIONFILE_FAIL;
    }

    if (srcUuids.isEmpty() || dstUuids.isEmpty()) {
      return saveEmptyRelation(src, dst, destDir);
    }

    // 2. call exportRelData
    List<String> dstTypes = new ArrayList<String>();
    dstTypes.add(dst);
    err = queryLastRelation(src, srcUuids, dstTypes, destDir);
    if (err != 0) {
      return err;
    }

    // 3. filter dstUuid and reset relation
    err = filterLastRelation(destDir, dstUuids);
    if (err != 0) {
      return err;
    }
    return 0;
  }

  /**
   * null signals an error to the caller, while an empty list means the files held no data rows.
   */
  private List<String> getUuids(String resName) {
    if (!resDirMap.containsKey(resName)) {
      return null;
    }
    String resDir = resDirMap.get(resName);
    if (FileUtil.isEmptyDir(resDir)) {
      return null;
    }
    return readUuids(resDir);
  }

  /**
   * Concatenates the uuid columns of every file in the directory, keeping duplicates; one file
   * without a uuid header turns the whole result into null.
   */
  private List<String> readUuids(String resDir) {
    File file = FileUtils.getFile(resDir);
    if (!file.isDirectory()) {
      return null;
    }
    File[] subFiles = file.listFiles();
    if (subFiles == null) {
      return null;
    }
    List<String> uuids = new ArrayList<String>();
    for (File subFile : subFiles) {
      List<String> result = readFileUuids(subFile);
      if (result == null) {
        uuids.clear();
        return null;
      }
      uuids.addAll(result);
    }
    return uuids;
  }

  /**
   * readAll is opened before the header check, so the iteration is closed on both return paths.
   */
  private List<String> readFileUuids(File resFile) {
    CSVReaderEx srcCsv = new CSVReaderEx(resFile, true);
    Map<String, Integer> srcHeader = srcCsv.getHeader();
    BigDataIteration<String[]> bdi = srcCsv.readAll();
    if (!srcHeader.containsKey(UUID)) {
      bdi.close();
      return null;
    }
    int uuidIdx = srcHeader.get(UUID);
    List<String> result = new ArrayList<String>(bdi.size());

    while (bdi.hasNext()) {
      result.add(bdi.next()[uuidIdx]);
    }
    bdi.close();
    return result;
  }

  /**
   * Exports stored relations whose source is in srcUuids and whose destination type is in
   * dstTypes. The first file of the resolved export directory is copied into destDir, and the
   * export directory is deleted in finally. Every failure, including a copy error, returns
   * INV_RELATIONFILE_FAIL.
   */
  private int queryLastRelation(
      final String resName,
      final List<String> srcUuids,
      final List<String> dstTypes,
      final String destDir) {

    int err = 0;
    List<String> files =
        InvOperUtil.exportRelData(resName, srcUuids, dstTypes);
    if (files == null || files.isEmpty()) {
      LOGGER.error("col object {} 's res {}"
          + " exportRelData failed", coluuid, resName);
      return ErrorCode.INV_RELATIONFILE_FAIL;
    }

    String exportParent = "";
    try {
      File expFile = null;
      exportParent = DummyCache.getInstance().get(files.get(0));
      expFile = getSubFile(exportParent);

      if (expFile == null) {
        LOGGER.error("col object {} 's res {}"
            + " query relation dir is empty: {}",
            coluuid, resName, exportParent);
        return ErrorCode.INV_RELATIONFILE_FAIL;
      }
      err = copyDataFile(expFile.getCanonicalPath(),
          destDir + File.separator + expFile.getName());
    } catch (IOException e) {
      LOGGER.error("col object {} 's res {}"
          + " queryLastRelation exception ",
          coluuid, resName, e);
      return ErrorCode.INV_RELATIONFILE_FAIL;
    } finally {
      if (!exportParent.isEmpty()) {
        try {
          FileUtils.forceDelete(new File(exportParent));
        } catch (IOException e) {
          LOGGER.error(
              "col object {} 's res {}"
                  + " clear export dir exception {}", new Object[] { coluuid, resName, e });
        }
      }
    }
    if (err != 0) {
      return ErrorCode.INV_RELATIONFILE_FAIL;
    }
    return 0;
  }

  /**
   * Rewrites the exported relation file in place. Only rows whose dst_uuid is in dstUuids are
   * kept, and each relation text becomes its Relationtype ordinal as a string, e.g. the third
   * declared constant becomes "2". A file missing either column is an error.
   */
  private int filterLastRelation(
      final String linkDir, final List<String> dstUuids) {
    File linkFile = getSubFile(linkDir);
    if (linkFile == null) {
      LOGGER.error("col object {} 's linkDir {} is invalid or empty",
          coluuid, linkDir);
      return ErrorCode.INV_RELATIONFILE_FAIL;
    }

    CSVReaderEx srcCsv = new CSVReaderEx(linkFile, true);
    Map<String, Integer> srcHeader = srcCsv.getHeader();
    if (srcHeader.containsKey(DSTUUID)
        && srcHeader.containsKey(RELATION)) {
      BigDataIteration<String[]> srcDataBdi = srcCsv.readAll();
      int dstIdx = srcHeader.get(DSTUUID);
      int relIdx = srcHeader.get(RELATION);

      // Kept rows are buffered through a BigDataIteration rooted in the process's var temp
      // directory.
      String tempFilePath = SysEnvironment.getVarPath()
          + File.separator + DefaultEnvUtil.getProcessName()
          + File.separator + TEMPDIR + File.separator;
      BigDataIteration<String[]> dstDataBdi =
          new BigDataIteration<String[]>(tempFilePath);
      while (srcDataBdi.hasNext()) {
        String[] row = srcDataBdi.next();
        String dstUuid = row[dstIdx];
        String relation = row[relIdx];
        // List.contains is a linear scan, so the cost grows with rows times destination uuids.
        if (dstUuids.contains(dstUuid)) {
          row[relIdx] = getRelationValue(relation);
          dstDataBdi.append(row);
        }
      }
      srcDataBdi.close();
      return saveFilterRelation(linkFile, srcHeader, dstDataBdi);
    }

    LOGGER.error("col object {} 's linkDir {} has no dstuuid or relation",
        coluuid, linkDir);
    return ErrorCode.INV_RELATIONFILE_FAIL;
  }

  /**
   * Writes kept rows to a sibling named ~ plus the original name without .csv, then deletes the
   * original and renames the new file onto it; e.g. NE-BOARD_links_0.csv is rebuilt through
   * ~NE-BOARD_links_0.csv. Each row is rebuilt by column name, so values stay under their headers
   * whatever the key order. dstDataBdi is closed in finally.
   */
  private int saveFilterRelation(final File linkFile,
      final Map<String, Integer> srcHeader,
      final BigDataIteration<String[]> dstDataBdi) {
    File dest = new File(linkFile.getParent());
    String result = "~" + getRidPrefix(linkFile.getName());
    CsvWriter destCsv = null;
    try {
      destCsv = new CsvWriter(result, dest, false);

      List<String> heads = new ArrayList<String>();
      heads.addAll(srcHeader.keySet());
      destCsv.setHeaders(heads);

      while (dstDataBdi.hasNext()) {
        String[] row = dstDataBdi.next();
        Map<String, Object> rowDataMap =
            new HashMap<String, Object>();
        for (Entry<String, Integer> entry
            : srcHeader.entrySet()) {
          rowDataMap.put(
              entry.getKey(),
              row[entry.getValue()]);
        }
        destCsv.addRow(rowDataMap);
      }
    } catch (IOException e) {
      LOGGER.error("col object {} saveFilterRelation exception {}",
          coluuid, e);
      return ErrorCode.INV_RELATIONFILE_FAIL;
    } finally {
      if (null != destCsv) {
        destCsv.close();
      }
      dstDataBdi.close();
    }
    // The written file is expected at the temporary name plus .csv.
    String resultPath = linkFile.getParent()
        + File.separator + result
        + FILE_SUFFIX;
    File resultFile = new File(resultPath);

    if (!resultFile.exists()) {
      LOGGER.error("col object {} rename File {} is not exist: ",
          coluuid, resultPath);
      return ErrorCode.INV_RELATIONFILE_FAIL;
    }

    try {
      // Deleted first because File.renameTo is not guaranteed to replace an existing target.
      FileUtils.forceDelete(linkFile);
      if (resultFile.renameTo(linkFile)) {
        return 0;
      }
      LOGGER.error("col object {} rename File {} failed",
          coluuid, resultPath);
      return ErrorCode.INV_RELATIONFILE_FAIL;
    } catch (IOException e) {
      LOGGER.error("col object {} saveFilterRelation exception {}",
          coluuid, e);
      return ErrorCode.INV_RELATIONFILE_FAIL;
    }
  }

  /**
   * Stages relation hull output in linktmp/result/ and imports it with importRelData in
   * INSERT_MODE. Only the new and delete directories are copied, as INSERT_ and DELETE_ files;
   * update output is not staged here.
   */
  private int importCalLinkFile(
      final String resType, final Millet millet) {
    int ret = 0;
    String tempath = millet.getDstDataPath().
        substring(0, millet.getDstDataPath().
            lastIndexOf(File.separator))
        + File.separator + "result" + File.separator;

    File invDir = new File(tempath);
    if (!invDir.mkdir()) {
      LOGGER.error("col object {} initCalEnv failed,"
          + " cannot make inv dir", coluuid);
      return ErrorCode.INV_DATAFILE_FAIL;
    }
    // 1. INSERT
    if (!FileUtil.isEmptyDir(millet.getNewDataPath())) {
      File newPath = new File(millet.getNewDataPath());
      File[] newfiles = newPath.listFiles();
      if (newfiles != null) {
        for (int i = 0; i < newfiles.length; i++) {
          if (copyDataFile(millet.getNewDataPath() + File.separator
              + newfiles[i].getName(),
              tempath + "INSERT_" + newfiles[i].getName()) != 0) {
            ret = ErrorCode.INV_RELATIONFILE_FAIL;
          }
        }
      }
    }

    // 2. DELETE
    if (!FileUtil.isEmptyDir(millet.getDeleteDataPath())) {
      File deletePath = new File(millet.getDeleteDataPath());
      File[] deletefiles = deletePath.listFiles();
      if (deletefiles != null) {
        for (int i = 0; i < deletefiles.length; i++) {
          if (copyDataFile(millet.getDeleteDataPath() + File.separator
              + deletefiles[i].getName(),
              tempath + "DELETE_" + deletefiles[i].getName()) != 0) {
            ret = ErrorCode.INV_RELATIONFILE_FAIL;
          }
        }
      }
    }
    if (!InvOperUtil.importRelData(resType, tempath, INSERT_MODE)) {
      ret = ErrorCode.INV_RELATIONFILE_FAIL;
    }
    return ret;
  }

  /**
   * Returns null for a missing path, a plain file, or an unreadable or empty directory. Otherwise
   * it returns the first entry of File.listFiles, whose order is unspecified, so the result is
   * definite only for a one-entry directory.
   */
  private File getSubFile(String parentDir) {
    File file = new File(parentDir);
    if (!file.exists()) {
      return null;
    }
    if (!file.isDirectory()) {
      return null;
    }

    File[] subFiles = file.listFiles();
    if (subFiles == null || subFiles.length == 0) {
      return null;
    }

    return subFiles[0];
  }

  /**
   * Strips .csv only when the name ends with it, cutting at its first occurrence: a.csv and
   * a.csv.csv both give a, while notes.txt is unchanged.
   */
  private String getRidPrefix(String fileName) {
    if (!fileName.endsWith(FILE_SUFFIX)) {
      return fileName;
    }
    int sufIdx = fileName.indexOf(FILE_SUFFIX);
    return fileName.substring(0, sufIdx);
  }

  /**
   * Empty text is returned as is, so an empty cell stays empty; other text goes straight to
   * Relationtype.fromValue.
   */
  private String getRelationValue(String desc) {
    if (desc.isEmpty()) {
      return desc;
    }
    Relationtype type = Relationtype.fromValue(desc);

    return String.valueOf(type.ordinal());
  }

  /**
   * Writes a header-only relation file named src-dst_links_0 with the five key columns, so the
   * hull sees a previous state with no rows.
   */
  private int saveEmptyRelation(String src, String dst, String destDir) {
    File dest = new File(destDir);
    String result = src + "-" + dst + "_links_0";
    CsvWriter destCsv = null;
    try {
      destCsv = new CsvWriter(result, dest, false);
      List<String> heads = new ArrayList<String>();
      heads.add(SRCUUID);
      heads.add(DSTUUID);
      heads.add(DSTTYPE);
      heads.add(RELATION);
      heads.add(SERVICETYPE);
      destCsv.setHeaders(heads);
    } catch (IOException e) {
      LOGGER.error("col object {} saveEmptyRelation exception {}",
          coluuid, e);
      return ErrorCode.INV_RELATIONFILE_FAIL;
    } finally {
      if (null != destCsv) {
        destCsv.close();
      }
    }
    return 0;
  }

  /**
   * Removes temp and linktmp entirely; errors are only logged, so a successful import still
   * returns 0.
   */
  protected void doClean() {
    try {
      File tmpDir = new File(fileDir + File.separator + TEMPDIR);
      FileUtils.deleteDirectory(tmpDir);

      File linkDir = new File(fileDir + File.separator + LINKDIR);
      FileUtils.deleteDirectory(linkDir);

    } catch (IOException e) {
      LOGGER.error("col object {} doClean exception {}", coluuid, e);
    }
  }

  /**
   * Writes the root data file as invModel/<root>.csv with columns uuid and owner and one row
   * holding coluuid and getInvOwner(). The node's column list and data path are set to match, so
   * the root goes through hasData and the node pass like a collected file.
   */
  private int buildDummyRootFile() {
    List<String> heads = new ArrayList<String>();
    heads.add(UUID);
    heads.add(OWNER);

    invRoot.setColProps(heads);
    String invPath = fileDir + File.separator + INVMODEL;
    CsvWriter destCsv = null;
    try {
      destCsv = new CsvWriter(
          invRoot.getName(), new File(invPath), false);

      destCsv.setHeaders(heads);
      Map<String, Object> rowDataMap =
          new HashMap<String, Object>();
      rowDataMap.put(UUID, coluuid);
      rowDataMap.put(OWNER, getInvOwner());

      destCsv.addRow(rowDataMap);
    } catch (IOException e) {
      LOGGER.error("col object {} buildDummyRootFile exception {}",
          coluuid, e);
      return ErrorCode.INV_DATAFILE_FAIL;
    } finally {
      if (null != destCsv) {
        destCsv.close();
      }
    }
    invRoot.setDataFilePath(
        invPath + File.separator + invRoot.getName() + FILE_SUFFIX);
    return 0;
  }

  /**
   * Owner JSON for the root row; e.g. root OS and coluuid c1 give {"create":"col", "resType":"OS",
   * "uuid":"c1"}, and any other root name gives resType ME.
   */
  protected String getInvOwner() {
    String invowner = "{\"create\":\"col\", \"resType\":\"";
    if (INVMODEL_OS.equals(invRoot.getName())) {
      invowner += (INVMODEL_OS);
    } else {
      invowner += (INVMODEL_ME);
    }
    invowner += ("\", \"uuid\":\"" + coluuid + "\"}");

    return invowner;
  }
}
