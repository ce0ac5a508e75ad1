/*
 * Reads network elements, ports and ONT records from the inventory REST service, and writes ME
 * relationships back to it. Every read goes through queryAllResourceFromInv, which fetches pages
 * of INV_MAX_SIZE rows until it gets a short or empty page, and throws if any page fails. getNEs
 * and queryPortByMeIDAndPortName turn both errors and empty results into null. queryONTInfo
 * returns an empty list instead and lets errors propagate. Relationship writes are split into
 * pages of the same size and sent as JSON bodies.
 */
package com.ralledor.col.framework.run.ont.dao;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.ralledor.col.framework.run.ont.model.InventoryCriteriaPME;
import com.ralledor.col.framework.run.ont.model.InventoryJoinCriteriaPME;
import com.ralledor.col.framework.run.ont.model.NEEntity;
import com.ralledor.col.framework.run.ont.model.Ont;
import com.ralledor.col.framework.run.ont.model.PortEntity;
import com.ralledor.col.framework.run.ont.model.QueryResp;
import com.ralledor.framework.base.resthelper.RESTClientKit;
import com.ralledor.framework.base.resthelper.RESTResponse;
import com.utraffic.cbb.common.resthelper.RestfulProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.support.PagedListHolder;

public class InventoryDao {

    /**
     * Page size for every read and for relationship writes.
     */
    public static final int INV_MAX_SIZE = 1000;

    public static final String REST_DC_ME = "/rest/pmeresmgmt/v1/resources/ME/objects";
    public static final String REST_DC_CTP = "/rest/pmeresmgmt/v1/resources/CTP/objects";
    public static final String REST_RES_ONT =  "/rest/pmeresmgmt/v1/resources/ONT/objects";
    /**
     * Base of the relationship URL; updateME2ONTRelations appends "-" and the target type.
     */
    public static final String ME_RELATION_URL = "/rest/pmeresmgmt/v1/resources/ME/relationships";

    private static final Logger LOGGER = LoggerFactory.getLogger(InventoryDao.class);

    /**
     * Fetches every ME whose joined osRole name is one of roleTypes, selecting uuid, ip_addr and
     * showname, plus the role name as role_name.
     */
    private static List<NEEntity> queryMEs(String... roleTypes) throws ServiceException {
        InventoryCriteriaPME criteria = new InventoryCriteriaPME();
        criteria.join(new InventoryJoinCriteriaPME("osRole",  "osID", "uuid")
                        .selectJoin(new String[][]{{"name", "role_name"}})
                        .where("name in (:roleTypes)")
                        .setParam("roleTypes", roleTypes)
        ).select("uuid", "ip_addr", "showname");
        return queryAllResourceFromInv(REST_DC_ME, criteria, new TypeReference<QueryResp<List<NEEntity>>>() {
        });
    }

    /**
     * 分页查询库存中所有资源列表
     */
    public static <T> List<T> queryAllResourceFromInv(String url, InventoryCriteriaPME criteria, TypeReference<QueryResp<List<T>>> typeReference) throws ServiceException {

        // Sets paging on the caller's criteria, so after the call that object is left on the last
        // page read.
        criteria.pageSize(INV_MAX_SIZE);
        int curPageNum = 0;
        List<T> result = new ArrayList<T>(INV_MAX_SIZE);

        // Example: 2500 matching rows give pages 0 and 1 with 1000 rows each and page 2 with 500,
        // which ends the loop. With exactly 2000 rows, page 2 comes back empty and the 2000
        // already gathered are returned.
        while (true) {
            criteria.pageNum(curPageNum);
            RESTResponse<QueryResp<List<T>>> restRsp = RESTClientKit.getFrom(url, criteria.toMap(), typeReference, true);

            // A failed page throws, so a partial list is never taken for all the data.
            if (restRsp.isHasException()) {
                throw new ServiceException("query " + url + " page " + curPageNum + " failed", restRsp.getException());
            }
            QueryResp<List<T>> resp = restRsp.getRspObject();

            // 无响应或无数据时结束查询
            if (null == resp || CollectionUtils.isEmpty(resp.getObjects())) {
                return result;
            }

            result.addAll(resp.getObjects());

            if (resp.getObjects().size() < INV_MAX_SIZE) {
                break;
            }
            curPageNum++;
        }
        return result;
    }

    /**
     * Returns null both when no ME matches and when the query fails; the error is only logged.
     */
    public List<NEEntity> getNEs(String neType) {
        List<NEEntity> resp = null;
        try {
            resp = queryMEs(neType);

            if (resp == null || resp.isEmpty()) {
                return null;
            }
            return resp;
        } catch (ServiceException e) {
            LOGGER.error("occur exception when getNEs.", e);
            return null;
        }

    }

    /**
     * Reads CTP objects with the given meid whose type is in portType, and returns null on failure
     * or when there are no rows.
     */
    public List<PortEntity> queryPortByMeIDAndPortName(String meID, Collection<String> portType) {
        try {
            InventoryCriteriaPME critetia = newPortCriteria();
            critetia.where("meid=':meid' and type in (:portType)").setParam("meid", meID).setParam("portType", portType);
            return getPort(critetia);
        } catch (ServiceException e) {
            LOGGER.error("occur exception when queryPortByMeIDAndPortName.", e);
            return null;
        }
    }

    private InventoryCriteriaPME newPortCriteria() throws ServiceException {
        // Columns returned for every port query.
        return new InventoryCriteriaPME().select("uuid", "showname", "meid", "idx", "nativeShowName");
    }

    private List<PortEntity> getPort(InventoryCriteriaPME critetia) throws ServiceException {
        List<PortEntity> resp = getPorts(critetia, REST_DC_CTP);
        if (resp == null || resp.isEmpty()) {
            return null;
        }
        return resp;
    }

    private List<PortEntity> getPorts(InventoryCriteriaPME critetia, String uri) throws ServiceException {

        return queryAllResourceFromInv(uri, critetia, new TypeReference<QueryResp<List<PortEntity>>>() {
        });
    }

    /**
     * Sends relations to the relationship URL for dstType in pages of INV_MAX_SIZE. Method "POST"
     * adds them and "DEL" deletes them, case-insensitively. Any other method sends nothing, and
     * null or empty input returns at once.
     */
    public void updateME2ONTRelations(List<Map<String, String>> relations, String method, String dstType) throws ServiceException {

        if (CollectionUtils.isEmpty(relations)) {
            return;
        }

        PagedListHolder<Map<String, String>> pagedList = new PagedListHolder<Map<String, String>>(new ArrayList<Map<String, String>>(relations));
        pagedList.setPageSize(INV_MAX_SIZE);

        // The first page is read before any nextPage call, and the loop ends once the page just
        // handled was the last. 2500 relations therefore make three requests of 1000, 1000 and
        // 500.
        boolean firstPage = true;
        do {

            if (!firstPage) {

                pagedList.nextPage();
            }
            firstPage = false;
            List<Map<String, String>> relationList = pagedList.getPageList();
            RestfulParametes restParametes = new RestfulParametes();
            restParametes.putHttpContextHeader("Content-Type", "application/json;charset=UTF-8");

            Map<String, List<Map<String, String>>> body = new HashMap<String, List<Map<String, String>>>();
            body.put("relationships", relationList);
            try {
                // A serialization failure is only logged, and the loop continues.
                restParametes.setRawData(new ObjectMapper().writeValueAsString(body));
            } catch (IOException e) {
                LOGGER.error("writeValueAsString is error, {}", body);
            }
            if ("POST".equalsIgnoreCase(method)) {
                LOGGER.warn("add relations size {}", relationList.size());
                // The response of this call and of the delete below is not read.
                RestfulProxy.post(ME_RELATION_URL + "-" + dstType, restParametes);

            } else if ("DEL".equalsIgnoreCase(method)) {
                LOGGER.warn("delete relations size {}", relationList.size());
                RestfulProxy.delete(ME_RELATION_URL + "-" + dstType, restParametes);
            }

        } while (!pagedList.isLastPage());
    }

    /**
     * Loads the stored ONTs of the given devices, with the fields save uses for matching. It never
     * returns null.
     */
    public Collection<Ont> queryONTInfo(Collection<String> ids) throws ServiceException {

        InventoryCriteriaPME criteria = new InventoryCriteriaPME();

        criteria.select("uuid", "devUUID", "manufacturer", "parentPortID", "ponType", "dsrcResID", "showName", "showNameSource", "ifIndex")
                .where("devUUID in (:devUUID)").setParam("devUUID", ids);

        List<Ont> ontList = queryAllResourceFromInv(REST_RES_ONT, criteria, new TypeReference<QueryResp<List<Ont>>>() {
        });

        if (ontList != null && !ontList.isEmpty()) {
            return ontList;
        }
        return new ArrayList<Ont>(0);
    }

}
