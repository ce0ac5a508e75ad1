/*
 * Compares a newer data set (src) with an older one (dst), both keyed by the Millet key fields,
 * and sorts rows into new, updated and deleted sets. hull handles the empty cases first, copying
 * src to the new-data path when dst has no rows. compare then walks every src row against dst and
 * removes each matched key, so whatever is left in dst counts as deleted. Each result buffer is
 * written out once it passes FILE_MAX_LENGTH rows, any remainder is written at the end, and the
 * returned Grain holds the three output paths.
 */
package com.ralledor.col.framework.run.coltasks;

import com.ralledor.col.framework.run.util.io.FileUtil;
import com.ralledor.col.framework.run.util.prepare.InvFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述 :数据增量对比工具
 */
public class Scalper {
    private static final Logger LOGGER = LoggerFactory.getLogger(Scalper.class);

    /**
     * Row count a buffer must exceed before it is written out during comparison.
     */
    private static final int FILE_MAX_LENGTH = 100000;

    private final Millet millet;

    /**
     * Set only by the two-argument constructor. When it is null, setShowSource does nothing.
     */
    private String resType;

    private static final String SHOWNAME = "showname";

    private static final String SHOWNAMESOURCE = "showNameSource";

    public Scalper(Millet input, String resType) {
        this.millet = input;
        this.resType = resType;
    }

    public Scalper(Millet input) {
        this.millet = input;
    }

    /**
     * 抽象控制对比方法
     *
     * @return grain 提取的指定算法内
     * @throws IOException io异常
     */
    public Grain hull() throws IOException {
        List<String> keyFields = millet.getKeys();
        if (keyFields.isEmpty()) {
            throw new IOException("the input key is empty!");
        }

        // 如果新数据为空
        if (InvFileUtils.isDataEmpty(millet.getSrcDataPath())) {
            LOGGER.warn("the srcdata path is empty! ");
            // An empty src yields a Grain with three empty paths, and no output is produced.
            return new Grain("", "", "");
        }

        // 如果老数据为空,则全量为新增
        if (InvFileUtils.isDataEmpty(millet.getDstDataPath())) {
            LOGGER.warn("the dstdata is empty! all data is new!");
            // With no old data every src row is new, so the src directory is copied whole and only
            // the new-data path is returned.
            InvFileUtils.copyDir(millet.getSrcDataPath(), millet.getNewDataPath());
            return new Grain(millet.getNewDataPath(), "", "");
        }

        Map<String, Integer> srcIndexs = new HashMap<>();
        // srcIndexs is passed in empty and is afterwards read as header name to column index;
        // srcDatas maps each row key to its row.
        Map<String, String[]> srcDatas = InvFileUtils.readAllData(millet.getSrcDataPath(), keyFields, srcIndexs);
        if (srcDatas.isEmpty()) {
            LOGGER.warn("the srcdata is empty! ");
            return new Grain("", "", "");
        }

        Map<String, Integer> dstIndexs = new HashMap<>();
        Map<String, String[]> dstDatas = InvFileUtils.readAllData(millet.getDstDataPath(), keyFields, dstIndexs);
        // A dst path that isDataEmpty accepts but that yields no rows is treated the same as empty
        // old data.
        if (dstDatas.isEmpty()) {
            LOGGER.info("the dstdata is empty! all data is new!");
            InvFileUtils.copyDir(millet.getSrcDataPath(), millet.getNewDataPath());
            return new Grain(millet.getNewDataPath(), "", "");
        }

        return compare(srcIndexs, srcDatas, dstIndexs, dstDatas);
    }

    private Grain compare(Map<String, Integer> srcIndexs, Map<String, String[]> srcDatas, Map<String, Integer> dstIndexs,
                          Map<String, String[]> dstDatas) throws IOException {
        String[] header = getHeader(srcIndexs);
        List<String> keyFields = millet.getKeys();
        // 不需要对比的字段,比如描述信息,基准功耗等信息.
        List<String> noCmpFields = millet.getNoCmpFields();
        Iterator<Entry<String, String[]>> itSrcData = srcDatas.entrySet().iterator();
        List<String[]> newData = new ArrayList<>(srcDatas.size());
        List<String[]> updateData = new ArrayList<>(srcDatas.size());
        String[] srcValue;
        while (itSrcData.hasNext()) {
            Entry<String, String[]> entry = itSrcData.next();
            String keyId = entry.getKey();
            srcValue = entry.getValue();
            // 查找dstData对应key的数据,
            if (dstDatas.containsKey(keyId)) {
                String[] dstValue = dstDatas.get(keyId);
                Iterator<Entry<String, Integer>> itdstHeader = dstIndexs.entrySet().iterator();
                while (itdstHeader.hasNext()) {
                    Entry<String, Integer> entryheader = itdstHeader.next();
                    String field = entryheader.getKey();
                    int indexID = entryheader.getValue();

                    // 若当前需要比较字段值为主键,noCompareField,或srcData中不包含该字段名,跳过比较
                    if (keyFields.contains(field)
                            || noCmpFields.contains(field)
                            || !srcIndexs.containsKey(field)) {
                        continue;
                    }

                    // Values are trimmed before comparison, so "up" and " up " count as equal and
                    // do not make an update.
                    String src = srcValue[srcIndexs.get(field)].trim();
                    String dst = dstValue[indexID].trim();
                    if (!src.equals(dst)) {
                        // The first differing field marks the whole src row as updated and ends
                        // the field loop. setShowSource may first overwrite one of that row's
                        // values.
                        setShowSource(dstIndexs, dstValue, srcValue, srcIndexs);
                        updateData.add(srcValue);
                        break;
                    }
                }
                // 减少map中数据以释放内存
                dstDatas.remove(keyId);
            } else {
                newData.add(srcValue);
            }
            // Removal goes through the iterator, so the map is shrunk during iteration without a
            // ConcurrentModificationException.
            itSrcData.remove();

            // Called for every src row, but a buffer is written only once it holds more than
            // FILE_MAX_LENGTH rows. For example, the 100001st new row triggers a write of the
            // header plus those rows and empties the list.
            writeFile(newData, header, FILE_MAX_LENGTH, millet.getNewDataPath());
            writeFile(updateData, header, FILE_MAX_LENGTH, millet.getUpdateDataPath());
        }

        // Deleted rows carry only the key columns, with the key field names as their header.
        String[] delHeader = new String[keyFields.size()];
        keyFields.toArray(delHeader);
        List<String[]> delData = new ArrayList<>(dstDatas.size());
        for (Entry<String, String[]> dstKey : dstDatas.entrySet()) {
            String[] tmpDstValue = dstKey.getValue();
            int tmpIndex = 0;
            String[] delvalues = new String[keyFields.size()];
            //  循环获取主键字段的值
            for (String filed : keyFields) {
                // Key values are taken from the dst row through the dst column indexes.
                delvalues[tmpIndex++] = tmpDstValue[dstIndexs.get(filed)];
            }
            delData.add(delvalues);
            writeFile(delData, delHeader, FILE_MAX_LENGTH, millet.getDeleteDataPath());
        }

        srcDatas.clear();
        dstDatas.clear();

        // A maxline of 0 makes these final calls write whatever rows remain; an empty buffer
        // writes nothing.
        writeFile(newData, header, millet.getNewDataPath());
        writeFile(updateData, header, millet.getUpdateDataPath());
        writeFile(delData, delHeader, millet.getDeleteDataPath());

        return new Grain(millet.getNewDataPath(), millet.getUpdateDataPath(), millet.getDeleteDataPath());
    }

    private void setShowSource(Map<String, Integer> dstIndexs, String[] dstValue,
                               String[] srcValue, Map<String, Integer> srcIndexs) {
        // Only CTP or FTP resource types, in any letter case, take part; all other types return at
        // once.
        if (null == resType
                || !("CTP".equalsIgnoreCase(resType) || "FTP".equalsIgnoreCase(resType))) {
            return;
        }
        String dstdata = dstIndexs.containsKey(SHOWNAMESOURCE) ? dstValue[dstIndexs.get(SHOWNAMESOURCE)] : null;
        // When the old row records a specific fixed showNameSource value, the old showname is
        // copied into the src row. The row written as updated therefore keeps the old showname
        // value.
        if (dstIndexs.containsKey(SHOWNAMESOURCE) && "U2000".equals(dstdata)) {
            srcValue[srcIndexs.get(SHOWNAME)] = dstValue[dstIndexs.get(SHOWNAME)];
        }
    }

    private String[] getHeader(Map<String, Integer> srcIndexs) {
        // Rebuilds the header in column order by scanning the index map once for each position; a
        // position with no header stays null.
        String[] retHeader = new String[srcIndexs.size()];
        for (int i = 0; i < srcIndexs.size(); i++) {
            for (Entry<String, Integer> entryIndex : srcIndexs.entrySet()) {
                if (entryIndex.getValue() == i) {
                    retHeader[i] = entryIndex.getKey();
                }
            }
        }

        return retHeader;
    }

    private void writeFile(List<String[]> data, String[] header, String outFilePath) throws IOException {
        writeFile(data, header, 0, outFilePath);
    }

    private void writeFile(List<String[]> data, String[] header, int maxline, String outFilePath) throws IOException {
        // The header is inserted at the front so each written chunk starts with it. The list is
        // cleared afterwards and reused by the caller.
        if (data.size() > maxline) {
            data.add(0, header);
            String filepath = outFilePath + File.separator +
                    FileUtil.getFileName(outFilePath + File.separator) + "0.csv";
            InvFileUtils.writeData(filepath, data, true);
            data.clear();
        }
    }
}
