/*
 * Applies the incremental save to ONT records, comparing only against stored ONTs of the devices
 * given to setIds. Callers set the ids before save. With no ids, nothing stored is matched or
 * deleted, and every incoming ONT is added.
 */
package com.ralledor.col.framework.run.ont.dao;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.ralledor.col.framework.run.ont.model.NEEntity;
import com.ralledor.col.framework.run.ont.model.Ont;
import com.ralledor.col.framework.run.ont.model.PortEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * ONT增量表的操作封装。
 * <p>
 * 此批量保存逻辑是：<br/>
 * 首先查询已经存在的ONT列表，如果同UUID的ONT已经存在，或来源为U2000、dsrcResID中"FR"之后部分相同且同设备ID的ONT已经存在，则引用原来的UUID更新，否则新增保存。
 * </p>
 *
 */
public class OntInventoryDao extends IncrementalDao<Ont> {

    public static final String REST_DATA_ONT = "/rest/pmeresmgmt/v1/resources/ONT/objects";

    /**
     * One InventoryDao is shared by all instances; it has no instance fields.
     */
    private static final InventoryDao ntInvDao = new InventoryDao();

    /**
     * Device UUIDs that limit which stored ONTs queryData returns.
     */
    private Collection<String> ids;

    public OntInventoryDao() {
        resourceUri = REST_DATA_ONT;
    }

    @Override
    protected Collection<Ont> queryData() throws ServiceException {
        if (ids != null && !ids.isEmpty()) {
            return ntInvDao.queryONTInfo(ids);
        } else {
            return new ArrayList<Ont>(0);
        }
    }

    public List<NEEntity> getNEs(String neType) {
        return ntInvDao.getNEs(neType);
    }

    public List<PortEntity> queryPortByMeIDAndPortName(String meID, List<String> portType) {
        return ntInvDao.queryPortByMeIDAndPortName(meID, portType);
    }

    public void setIds(Collection<String> ids) {
        this.ids = ids;
    }
}
