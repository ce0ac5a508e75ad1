package com.ralledor.col.framework.interaction.collectors.ne;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.ralledor.col.framework.interaction.inf.CommParam;
import com.ralledor.col.framework.interaction.inf.DevNode;
import com.ralledor.col.framework.modelsupt.inf.model.devmodel.Property;
import com.ralledor.col.framework.modelsupt.inf.model.msgadapter.MessageAdapter;
import com.ralledor.col.framework.modelsupt.inf.model.msgadapter.ModelMsg;
import com.ralledor.col.framework.modelsupt.inf.model.msgadapter.Msg;
import com.ralledor.col.framework.modelsupt.inf.model.schema.Mappingschema;
import com.ralledor.col.framework.run.ont.util.ErrCodeBean;
import com.ralledor.col.framework.run.util.io.CsvWriter;
import com.ralledor.framework.base.resthelper.RESTClientKit;
import com.ralledor.framework.base.resthelper.RESTResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads every supported node of a dev model tree from the device over SNMP, through the protocol
 * proxy, and writes it to {@code <coltaskPath>/devModel/dev-<node>.csv} with the columns
 * {@code dev-<node>.<property>}, the names the mapping steps (MakeDataFile, FilterSourceData) read.
 */
public class NeColtor {

    private static final Logger LOGGER = LoggerFactory.getLogger(NeColtor.class);

    private static final String SNMP_URL = "/rest/protocolproxy/v1/snmp/";

    private static final String DEV_PREFIX = "dev-";

    /** a message of this name limits a table to the rows whose index is its value or starts with it */
    private static final String INDEX_MSG = "index";

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");

    protected final DevNode devRoot;

    protected final CommParam commPara;

    protected final String coltaskPath;

    /** values for the ${name} placeholders of the configured messages */
    protected Map<String, Object> params;

    /**
     * abilitySchema is not used: the dev model tree already holds what is read.
     */
    public NeColtor(DevNode devRoot, CommParam commPara, String coltaskPath, Mappingschema abilitySchema) {
        this.devRoot = devRoot;
        this.commPara = commPara;
        this.coltaskPath = coltaskPath;
    }

    /**
     * Depth first; stops at the first node that cannot be read and returns its error code.
     */
    public int collect() {
        return collect(devRoot);
    }

    private int collect(DevNode node) {
        if (node.isSupport() && !node.getProperty().isEmpty()) {
            node.setErrorCode(collectNode(node));
            if (node.getErrorCode() != 0) {
                return node.getErrorCode();
            }
        }
        for (DevNode child : node.getChildren()) {
            int err = collect(child);
            if (err != 0) {
                return err;
            }
        }
        return 0;
    }

    /**
     * Called with the rows of each node read, keyed by property name, in row order.
     */
    protected void collected(DevNode node, List<String> props, List<Map<String, String>> rows) {
    }

    private int collectNode(DevNode node) {
        Object target = node.getProtocolType() == null ? null : commPara.getProtocolMap().get(node.getProtocolType());
        if (null == target) {
            LOGGER.error("col object {} has no {} param to read {}", commPara.getUuid(), node.getProtocolType(),
                node.getName());
            return ErrCodeBean.DEV_COMM_FAIL;
        }
        // property name -> its adapter; null when no adapter matched the device
        Map<String, MessageAdapter> columns = new LinkedHashMap<>();
        List<String> oids = new ArrayList<>();
        for (Property prop : node.getProperty()) {
            MessageAdapter adapter = prop.getMessageAdapter().isEmpty() ? null : prop.getMessageAdapter().get(0);
            columns.put(prop.getName(), adapter);
            if (null != adapter && !adapter.isIndex() && null != adapter.getOid()) {
                oids.add(adapter.getOid());
            }
        }
        boolean table = "table".equals(node.getDataType());
        Map<String, String> values = oids.isEmpty() ? Map.of() : request(table ? "walk" : "get", target, oids);
        if (null == values) {
            return ErrCodeBean.DEV_COMM_FAIL;
        }
        List<Map<String, String>> rows = table ? tableRows(columns, values, rowFilter(node))
            : scalarRows(columns, values);
        List<String> props = new ArrayList<>(columns.keySet());
        if (!write(node, props, rows)) {
            return ErrCodeBean.COLLECT_DATA_FAIL;
        }
        collected(node, props, rows);
        return 0;
    }

    /**
     * One row per index (the OID suffix after a column), sorted here by index (numerically, part by
     * part) as the proxy's values come unordered; a missing value is "".
     */
    private static List<Map<String, String>> tableRows(Map<String, MessageAdapter> columns,
        Map<String, String> values, String only) {
        Map<String, Map<String, String>> byIndex = new TreeMap<>(NeColtor::compareOid);
        values.forEach((oid, value) -> columns.forEach((name, adapter) -> {
            if (null != adapter && !adapter.isIndex() && null != adapter.getOid()
                && oid.startsWith(adapter.getOid() + ".")) {
                byIndex.computeIfAbsent(oid.substring(adapter.getOid().length() + 1), k -> new HashMap<>())
                    .put(name, value);
            }
        }));
        List<Map<String, String>> rows = new ArrayList<>(byIndex.size());
        byIndex.forEach((index, found) -> {
            if (null != only && !index.equals(only) && !index.startsWith(only + ".")) {
                return;
            }
            Map<String, String> row = new HashMap<>();
            columns.forEach((name, adapter) -> row.put(name,
                null != adapter && adapter.isIndex() ? index : found.getOrDefault(name, "")));
            rows.add(row);
        });
        return rows;
    }

    /**
     * One row when the device has any of the OIDs, none otherwise.
     */
    private static List<Map<String, String>> scalarRows(Map<String, MessageAdapter> columns,
        Map<String, String> values) {
        if (values.isEmpty()) {
            return List.of();
        }
        Map<String, String> row = new HashMap<>();
        columns.forEach((name, adapter) -> row.put(name,
            null == adapter || null == adapter.getOid() ? "" : values.getOrDefault(adapter.getOid(), "")));
        return List.of(row);
    }

    /**
     * The value of the node's "index" message for its protocol, placeholders filled; null if none.
     */
    private String rowFilter(DevNode node) {
        for (ModelMsg modelMsg : node.getModelMsgs()) {
            if (null != modelMsg.getProtocol() && !modelMsg.getProtocol().contains(node.getProtocolType().name())) {
                continue;
            }
            for (Msg msg : modelMsg.getMsg()) {
                if (INDEX_MSG.equals(msg.getName())) {
                    return fill(msg.getValue());
                }
            }
        }
        return null;
    }

    private String fill(String text) {
        if (null == text || null == params) {
            return text;
        }
        return PLACEHOLDER.matcher(text).replaceAll(m -> Matcher.quoteReplacement(
            params.containsKey(m.group(1)) ? String.valueOf(params.get(m.group(1))) : m.group()));
    }

    /**
     * POST {"target": snmp param, "oids": [..]} to the protocol proxy; its "values" map OID -> value
     * (in no particular order), or null when the device cannot be read.
     */
    private Map<String, String> request(String operation, Object target, List<String> oids) {
        try {
            RESTResponse<SnmpAnswer> rsp = RESTClientKit.postTo(SNMP_URL + operation,
                Map.of("target", target, "oids", oids), null, SnmpAnswer.class, false);
            if (rsp.isHasException()) {
                LOGGER.error("col object {} snmp {} failed: {}", commPara.getUuid(), operation,
                    rsp.getException().getMessage());
                return null;
            }
            return null == rsp.getRspObject() ? null : rsp.getRspObject().getValues();
        } catch (ServiceException e) {
            LOGGER.error("col object {} snmp {} failed", commPara.getUuid(), operation, e);
            return null;
        }
    }

    /**
     * Replaces the node's file (a header only when there are no rows) and sets its file path.
     */
    private boolean write(DevNode node, List<String> props, List<Map<String, String>> rows) {
        String name = DEV_PREFIX + node.getName();
        File dir = new File(coltaskPath, "devModel");
        File file = new File(dir, name + ".csv");
        FileUtils.deleteQuietly(file);
        CsvWriter writer = null;
        try {
            writer = new CsvWriter(name, dir, false);
            if (!writer.setHeaders(props.stream().map(p -> name + "." + p).toList())) {
                return false;
            }
            for (Map<String, String> row : rows) {
                Map<String, Object> line = new HashMap<>();
                row.forEach((k, v) -> line.put(name + "." + k, v));
                writer.addRow(line);
            }
        } catch (IOException e) {
            LOGGER.error("col object {} write {} failed", commPara.getUuid(), file, e);
            return false;
        } finally {
            if (null != writer) {
                writer.close();
            }
        }
        node.setFilePath(file.getAbsolutePath());
        return true;
    }

    /**
     * Compares OIDs component by component, numerically.
     */
    static int compareOid(String oid1, String oid2) {
        String[] parts1 = oid1.split("\\.");
        String[] parts2 = oid2.split("\\.");
        for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
            int cmp = parts1[i].length() != parts2[i].length()
                ? Integer.compare(parts1[i].length(), parts2[i].length()) : parts1[i].compareTo(parts2[i]);
            if (cmp != 0) {
                return cmp;
            }
        }
        return Integer.compare(parts1.length, parts2.length);
    }

    /** the protocol proxy's answer to an SNMP request */
    @Data
    static class SnmpAnswer {
        private Map<String, String> values;
    }
}
