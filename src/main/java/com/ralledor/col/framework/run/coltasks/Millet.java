/*
 * Carries the settings for one incremental comparison run in Scalper. These are the key fields
 * that match rows, the fields left out of comparison, the newer (src) and older (dst) input paths,
 * and the three output paths that receive new, changed and removed rows.
 */
package com.ralledor.col.framework.run.coltasks;

import java.util.List;

public class Millet {
    /**
     * Key column names. Scalper rejects an empty list and uses these names to match src rows to
     * dst rows and as the only columns of removed-row output.
     */
    private List<String> keys;

    private List<String> noCmpFields;

    private String srcDataPath;

    private String dstDataPath;

    private String newDataPath;

    private String updateDataPath;

    private String deleteDataPath;

    public List<String> getKeys() {
        return keys;
    }

    /**
     * 获取不需要进行帅选的字段
     * @return 不需要进行帅选的字段
     */
    public List<String> getNoCmpFields() {
        return noCmpFields;
    }

    public String getSrcDataPath() {
        return srcDataPath;
    }

    public String getDstDataPath() {
        return dstDataPath;
    }

    public String getNewDataPath() {
        return newDataPath;
    }

    public String getUpdateDataPath() {
        return updateDataPath;
    }

    public String getDeleteDataPath() {
        return deleteDataPath;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    /**
     * 设置不需要进行帅选的字段
     * @param noCmpFields 不需要进行帅选的字段
     */
    public void setNoCmpFields(List<String> noCmpFields) {
        this.noCmpFields = noCmpFields;
    }

    public void setSrcDataPath(String srcDataPath) {
        this.srcDataPath = srcDataPath;
    }

    public void setDstDataPath(String dstDataPath) {
        this.dstDataPath = dstDataPath;
    }

    public void setNewDataPath(String newDataPath) {
        this.newDataPath = newDataPath;
    }

    public void setUpdateDataPath(String updateDataPath) {
        this.updateDataPath = updateDataPath;
    }

    public void setDeleteDataPath(String deleteDataPath) {
        this.deleteDataPath = deleteDataPath;
    }
}
