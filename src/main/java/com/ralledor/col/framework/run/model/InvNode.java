/*
 * Represents one node of an inventory model tree. A node holds a name, a data file, link files to
 * other models, output and collection property lists, data fill rules, an external id, and parent
 * and child links. The list fields start null and are created on the first add, so their getters
 * can return null until then. setChildren, addChild and addChildren all point each child's parent
 * back at this node, but only the two add methods refuse a node that already has a parent.
 */
package com.ralledor.col.framework.run.model;

import com.ralledor.col.framework.run.coltasks.ExecRule;
import com.ralledor.col.framework.run.coltasks.Millet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InvNode {
    protected String name;
    protected String dataFilePath;
    /**
     * Created eagerly, unlike the lists. Link files keep the order in which they were added, and
     * adding the same key again replaces its path.
     */
    protected Map<String, String> linkFileMap = new LinkedHashMap<>();
    protected List<String> property;// 输出到资源指标的属性
    protected List<String> colprops;// 用于采集的属性
    protected List<ExecRule> dataRules;//数据填充规则
    protected InvNode parent;
    protected List<InvNode> children;
    /**
     * Starts as an empty string rather than null.
     */
    protected String extId = "";
    protected Millet millet;
    protected String dataType;

    /**
     * 添加连接文件，例如：三级模型会有从二级模型到三级模型的连接文件
     *
     * @param res
     * @param path
     */
    public void addLinkFile(String res, String path) {
        linkFileMap.put(res, path);
    }

    /**
     * 添加输出属性
     *
     * @param prop
     */
    public void addProperty(String prop) {
        if (null == property) {
            property = new ArrayList<>();
        }

        property.add(prop);
    }

    public List<String> getColProps() {
        return colprops;
    }

    public void setColProps(List<String> props) {
        this.colprops = props;
    }

    public void addColProp(String prop) {
        if (null == colprops) {
            colprops = new ArrayList<>();
        }

        colprops.add(prop);
    }

    /**
     * 添加数据填充规则
     *
     * @param rule
     */
    public void addDataRule(ExecRule rule) {
        if (null == dataRules) {
            dataRules = new ArrayList<ExecRule>();
        }
        dataRules.add(rule);
    }

    /**
     * 设置子节点，并将其父节点设为当前节点
     *
     * @param nodes
     */
    public void setChildren(List<InvNode> nodes) {
        children = nodes;
        // A null or empty list is stored as given and nothing is re-parented. Otherwise every node
        // gets this node as parent, even one that already sat in another node's children list,
        // which still contains it.
        if (null == children || children.isEmpty()) {
            return;
        }
        for (InvNode node : children) {
            node.setParent(this);
        }
    }

    /**
     * 添加一个子节点
     *
     * @param node 子节点
     * @return 是否添加成功
     */
    public boolean addChild(InvNode node) {
        // A node that already has a parent is rejected and nothing changes. A null node throws
        // NullPointerException here.
        if (null != node.getParent()) {
            return false;
        }

        node.setParent(this);
        if (null == children) {
            children = new ArrayList<>(1);
        }

        children.add(node);
        return true;
    }

    /**
     * 批量添加子节点
     *
     * @param nodes 子节点列表
     * @return 是否添加成功
     */
    public boolean addChildren(List<InvNode> nodes) {
        if (null == nodes) {
            return false;
        }

        // Every node is checked before any is attached, so one already-parented node rejects the
        // whole list. The same node listed twice passes the check and is added twice. An empty
        // list returns true and leaves an empty children list if there was none.
        for (InvNode node : nodes) {
            if (null != node.getParent()) {
                return false;
            }
        }

        if (null == children) {
            children = new ArrayList<>(nodes.size());
        }

        for (InvNode node : nodes) {
            node.setParent(this);
            children.add(node);
        }

        return true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataFilePath() {
        return dataFilePath;
    }

    public void setDataFilePath(String dataFilePath) {
        this.dataFilePath = dataFilePath;
    }

    /**
     * Returns the map itself, so changes made by the caller alter this node.
     */
    public Map<String, String> getLinkFileMap() {
        return linkFileMap;
    }

    public List<String> getProperty() {
        return property;
    }

    public void setProperty(List<String> property) {
        this.property = property;
    }

    public List<ExecRule> getDataRules() {
        return dataRules;
    }

    public void setDataRules(List<ExecRule> dataRules) {
        this.dataRules = dataRules;
    }

    public InvNode getParent() {
        return parent;
    }

    /**
     * Sets only the back link; the parent's children list is not touched.
     */
    public void setParent(InvNode parent) {
        this.parent = parent;
    }

    public List<InvNode> getChildren() {
        return children;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public Millet getMillet() {
        return millet;
    }

    public void setMillet(Millet millet) {
        this.millet = millet;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
