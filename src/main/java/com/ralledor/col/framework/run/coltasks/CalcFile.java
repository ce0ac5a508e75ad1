package com.ralledor.col.framework.run.coltasks;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * A working data file of the data rules: its table name, its path, and the source tables whose
 * data it holds (keys of sourceMap; a joined file holds the sources of both inputs). Two CalcFiles
 * are equal when they name the same table and file.
 */
@Getter
@Setter
public class CalcFile {
    private String name;

    private String filePath;

    private Map<String, String> sourceMap = new HashMap<>();

    public void addSource(String source) {
        sourceMap.put(source, source);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CalcFile)) {
            return false;
        }
        CalcFile other = (CalcFile) obj;
        return Objects.equals(name, other.name) && Objects.equals(filePath, other.filePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, filePath);
    }

    @Override
    public String toString() {
        return "CalcFile{name=" + name + ", filePath=" + filePath + ", sources=" + sourceMap.keySet() + "}";
    }
}
