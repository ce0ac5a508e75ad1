/*
 * Holds three file paths for a data set split into new, updated and deleted records, set together
 * through the constructor or one at a time through setters.
 */
package com.ralledor.col.framework.run.coltasks;

public class Grain {
    private String newDataPath;
    private String updateDataPath;
    private String delDataPath;
    
    /**
     * Leaves all three paths null until the setters are called.
     */
    public Grain()
    {}
    
    public Grain(String newDataPath, String updateDataPath, String delDataPath)
    {
        this.newDataPath = newDataPath;
        this.updateDataPath = updateDataPath;
        this.delDataPath = delDataPath;
    }
    
    public String getNewDataPath()
    {
        return newDataPath;
    }

    public String getUpdateDataPath()
    {
        return updateDataPath;
    }

    public String getDelDataPath()
    {
        return delDataPath;
    }

    public void setNewDataPath(String newDataPath)
    {
        this.newDataPath = newDataPath;
    }

    public void setUpdateDataPath(String updateDataPath)
    {
        this.updateDataPath = updateDataPath;
    }

    public void setDelDataPath(String delDataPath)
    {
        this.delDataPath = delDataPath;
    }

}
