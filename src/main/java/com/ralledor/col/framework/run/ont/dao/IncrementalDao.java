/*
 * Reconciles a batch of collected records with what a remote REST resource already holds, then
 * sends only the differences back, in batches. A subclass supplies the stored records through
 * queryData and sets resourceUri. save pairs each stored record with an incoming one, then calls
 * delete, update and add in that order on the unmatched stored records, the matches and the
 * unmatched new records. All three calls go to resourceUri: DELETE carries comma-joined ids, while
 * PUT and POST carry an "objects" list. Error statuses and responses flagged with an exception are
 * logged rather than thrown, so a failed batch does not stop the batches after it.
 */
package com.ralledor.col.framework.run.ont.dao;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.ralledor.col.framework.run.ont.model.HasUuid;
import com.ralledor.col.framework.run.ont.model.Ont;
import com.ralledor.col.framework.run.ont.model.QueryResp;
import com.ralledor.col.framework.run.ont.util.CollectUtil;
import com.ralledor.framework.base.resthelper.RESTClientKit;
import com.ralledor.framework.base.resthelper.RESTResponse;
import com.utraffic.cbb.common.resthelper.RestfulProxy;
import com.utraffic.cbb.common.util.JsonUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When UUIDs differ, save casts elements to Ont to compare their other fields, so elements
 * reaching that branch must be Ont instances.
 */
public abstract class IncrementalDao<T extends HasUuid> {

    /**
     * Key in the PUT and POST request bodies under which the batch list is sent.
     */
    public static final String OBJECTS = "objects";
    private static final Logger LOGGER = LoggerFactory.getLogger(IncrementalDao.class);

    /**
     * 每次删除的记录数
     */
    private static final int MAX_DELETE_NUMS = 100;

    /**
     * Largest number of records sent in one POST by add.
     */
    private static final int MAX_ADD_LIMIT = 1000;
    /**
     * Largest number of records sent in one PUT by update.
     */
    private static final int MAX_UPDATE_LIMIT = 1000;

    /**
     * 资源列表名称
     */
    protected String resourceName = "ONT Collection";
    /**
     * 资源的uri
     */
    protected String resourceUri;

    /**
     * Returns the stored records that save compares against, and save treats null as empty. save
     * removes matched items through the iterator, so the returned collection must support removal.
     */
    protected abstract Collection<T> queryData() throws ServiceException;

    /**
     * 批量保存的方法。
     * <p>
     *     判断数据是否已存在：<br/>
     *     1、自身的UUID相同。
     *     2、dsrcResID中"FR"之后的部分相同、设备UUID相同，且原数据名称来源为U2000。
     * </p>
     *
     * @param adds  新入库数据的列表。
     * @throws ServiceException
     */
    public void save(Collection<T> adds) throws ServiceException {

        // Whatever remains in this collection after matching is deleted.
        Collection<T> deletes = queryData();
        if (deletes == null) {
            deletes = new ArrayList<T>(0);
        }

        List<T> updates = new ArrayList<T>(adds.size());

        // Each stored record pairs with at most one incoming record, because the inner loop stops
        // at the first match and both items are removed. adds must therefore support removal, and
        // after the loops it holds only unmatched records.
        Iterator<T> itDel = deletes.iterator();
        while (itDel.hasNext()) {
            T origin = itDel.next();
            Iterator<T> itAdd = adds.iterator();
            while (itAdd.hasNext()) {
                T next = itAdd.next();
                // The stored record's UUID must be non-null. With the same UUID, the incoming
                // record is sent as an update unchanged.
                if (origin.getUuid().equals(next.getUuid())) {
                    updates.add(next);
                    itAdd.remove();
                    itDel.remove();
                    break;
                } else {
                    // The fallback match needs several things: both dsrcResIDs contain "FR", the
                    // stored showNameSource is "U2000", the keys after "FR" are equal, and the
                    // devUUIDs are equal. The stored dsrcResID and devUUID must be non-null.
                    Ont ont = (Ont) origin;
                    Ont uOnt = (Ont) next;
                    if (ont.getDsrcResID().contains("FR") && uOnt.getDsrcResID().contains("FR")) {
                        // The key is the text between the first "FR" and the next "FR" or the end.
                        // For example, "A1FR23" gives "23" and "A1FR" gives "".
                        String originKey = ont.getDsrcResID().split("FR", -1)[1];
                        String newKey = uOnt.getDsrcResID().split("FR", -1)[1];
                        if ("U2000".equals(ont.getShowNameSource()) && originKey.equals(newKey)
                                && ont.getDevUUID().equals(uOnt.getDevUUID())) {
                            // The incoming record takes the stored UUID, dsrcResID, showNameSource
                            // and showName, so update sends it under the stored identity.
                            uOnt.setUuid(ont.getUuid());
                            uOnt.setDsrcResID(ont.getDsrcResID());
                            uOnt.setShowNameSource(ont.getShowNameSource());
                            uOnt.setShowName(ont.getShowName());
                            updates.add(next);
                            itAdd.remove();
                            itDel.remove();
                            break;
                        }
                    }
                }
            }
        }

        // 删除原来ONT数据，但可以是不同的UUID
        delete(deletes);
        // Example: 3 stored and 4 incoming with 2 matches gives 1 delete, 2 updates and 2 adds.
        update(updates);
        add(adds);
    }

    /**
     * @param deletes  删除ONT对象。
     * @throws ServiceException
     */
    public void delete(Collection<T> deletes) throws ServiceException {
        if (!deletes.isEmpty()) {
            LOGGER.warn("Delete {}, size {}.", resourceName, deletes.size());

            // UUIDs are sent in groups of at most MAX_DELETE_NUMS.
            List<String> deleteUuids = new ArrayList<String>(deletes.size());
            deleteUuids.addAll(CollectUtil.collectUuids(deletes));

            // The loop runs size/100 + 1 times. For 250 UUIDs the slices are [0,100), [100,200)
            // and [200,250). For 200, the last slice is [200,200), which the isEmpty check skips.
            for (int i = 0; i <= deleteUuids.size() / MAX_DELETE_NUMS; i++) {
                List<String> subUuids = deleteUuids.subList(i * MAX_DELETE_NUMS, Math.min((i + 1) * MAX_DELETE_NUMS, deleteUuids.size()));

                if (!subUuids.isEmpty()) {

                    StringBuffer sb = new StringBuffer();

                    for (String sub : subUuids){
                        sb.append(sub + ",");
                    }

                    // Drops the trailing comma, so three UUIDs become "a,b,c".
                    String sub = sb.substring(0, sb.length() - 1);

                    Map<String,String> subUuidMap = new HashMap<String,String>();
                    subUuidMap.put("ids",sub);

                    RestfulParametes param = RESTClientKit.initParam(subUuidMap, null);
                    // A non-200 status is only logged, and the next group is still sent.
                    RestfulResponse rsp = RestfulProxy.delete(resourceUri, param);

                    if (rsp.getStatus() != 200) {
                        LOGGER.error("Error occurred when delete data. status ={}, url={}", rsp.getStatus(), resourceUri);
                    } else {
                        LOGGER.info("delete data succeed,resourceUri is {}",resourceUri);
                    }
                }
            }
        }
    }

    /**
     *
     * @param updates  更新ONT对象列表。
     * @throws ServiceException
     */
    protected void update(Collection<T> updates) throws ServiceException {
        if (!updates.isEmpty()) {
            LOGGER.warn("Update {}, size {}.", resourceName, updates.size());
            // Copied into a list so it can be sliced with subList.
            List<T> updateList = new ArrayList<T>();
            updateList.addAll(updates);

            // Same slicing as delete, with groups of 1000: 2500 updates become PUTs of 1000, 1000
            // and 500.
            for (int i = 0; i <= updateList.size() / MAX_UPDATE_LIMIT; i++) {

                List<T> subUpdates = updateList.subList(i * MAX_UPDATE_LIMIT, Math.min((i + 1) * MAX_UPDATE_LIMIT, updateList.size()));

                Map<String, Object> requestMap = new HashMap<String, Object>(0);
                requestMap.put(OBJECTS, subUpdates);
                if (!subUpdates.isEmpty()) {
                    RESTResponse<QueryResp> rsp = RESTClientKit.putTo(resourceUri, requestMap, null, QueryResp.class, true);
                    // A failed PUT is logged, and the remaining batches still go out.
                    if (rsp.isHasException()) {
                        LOGGER.error("Error occurred when incremental update data.", rsp.getException());
                    }
                }
            }
        }
    }

    /**
     *
     * @param adds  新增的ONT列表（原来的已经过滤了）
     * @throws ServiceException
     */
    protected void add(Collection<T> adds) throws ServiceException {
        if (!adds.isEmpty()) {
            LOGGER.warn("Add {}, size {}.", resourceName, adds.size());

            // Copied into a list so it can be sliced into POST batches of MAX_ADD_LIMIT.
            List<T> addList = new ArrayList<T>();
            addList.addAll(adds);

            for (int i = 0; i <= addList.size() / MAX_ADD_LIMIT; i++) {

                List<T> subAdds = addList.subList(i * MAX_ADD_LIMIT, Math.min((i + 1) * MAX_ADD_LIMIT, addList.size()));

                Map<String, Object> requestMap = new HashMap<String, Object>(0);
                requestMap.put(OBJECTS, subAdds);
                if (!subAdds.isEmpty()) {
                    // On failure, the whole adds collection is logged as JSON, not only this
                    // batch, and later batches are still posted.
                    RESTResponse<QueryResp> rsp = RESTClientKit.postTo(resourceUri, requestMap, null, QueryResp.class, true);
                    if (rsp.isHasException()) {
                        LOGGER.error("Error occurred when incremental save data.", rsp.getException());
                        LOGGER.error("adds data :{}",JsonUtil.toJson(adds));
                    }
                }
            }
        }
    }


    /**
     * Turns each bean into a property-name map with BeanUtils.describe and removes the "class"
     * entry that describe adds. A bean that fails to convert is logged and skipped. A null
     * argument returns null.
     */
    protected Collection<Map<String, Object>> toMapCollection(Collection<T> objects) {
        if (objects == null) {
            return null;
        }
        Collection<Map<String, Object>> maps = new ArrayList<Map<String, Object>>(objects.size());
        for (T obj : objects) {
            try {
                Map beanMap = BeanUtils.describe(obj);
                beanMap.remove("class");
                maps.add(beanMap);
            } catch (IllegalAccessException e) {
                LOGGER.error("Error occurred when covert bean to map.", e);
            } catch (InvocationTargetException e) {
                LOGGER.error("Error occurred when covert bean to map.", e);
            } catch (NoSuchMethodException e) {
                LOGGER.error("Error occurred when covert bean to map.", e);
            }
        }
        return maps;
    }

}
