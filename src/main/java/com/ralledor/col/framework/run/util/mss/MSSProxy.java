/*
 * Static gateway to remote REST services. Lookups of communication parameters and model data are
 * handed to two shared helper instances; every other method builds RestfulParametes and calls
 * RestfulProxy directly. Each remote call follows one pattern: send the request, treat a null
 * response or any status other than 200 as failure, then parse the body. Failures are logged and
 * returned as null or false, never thrown past the checked exceptions each method catches.
 * External ids are sent Base64 URL-safe encoded in batches of at most 2000 and matched back by the
 * "exid" field of the reply.
 */
package com.ralledor.col.framework.run.util.mss;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulOptions;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.ralledor.col.framework.interaction.inf.CommParam;
import com.ralledor.col.framework.modelsupt.devmodel.model.relationmodel.Relationmodel;
import com.ralledor.col.framework.run.util.validate.JsonField;
import com.ralledor.framework.qtask.QTaskRsp;
import com.utraffic.cbb.common.cache.dfs.DummyCache;
import com.utraffic.cbb.common.resthelper.RestfulProxy;
import com.utraffic.cbb.common.util.JsonUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.Charsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state: the only fields are constants and the two shared helpers, so every
 * public method can be called directly in any order.
 */
public final class MSSProxy {
    /**
     * The only status treated as success; every check compares with != or ==, so codes such as 201
     * or 204 count as failures.
     */
    public static final int STATUS_OK = 200;
    private static final Logger LOGGER = LoggerFactory.getLogger(MSSProxy.class);
    /**
     * The task id is appended straight after the trailing slash with no encoding, so GET goes to
     * INVCAL_URL followed by the raw id.
     */
    private static final String INVCAL_URL = "/rest/prepareservice/v1/";
    private static final String EXTID_URL = "/rest/utrafficinvidgenservice/v3/ids";
    /**
     * Base of the resource job endpoints; callers append the resource type and an action such as
     * "/export-objects".
     */
    private static final String QRY_RES2_TASK_FILE_URL = "/rest/pmeresmgmt/v1/resources/";
    /**
     * Job status is read by GET on this prefix followed by the task id returned from one of the
     * create methods.
     */
    private static final String QRY_RES2_TASK_FILE_REURL = "/rest/pmeresmgmt/v1/jobs/";
    //Batch post ids limit
    private static final int EXTID_POST_LIMIT = 2000;

    /**
     * Shared by all callers of the three comm-param wrappers; this class adds no locking, so
     * concurrent use relies on the helper itself.
     */
    private static final MSSProcessCommParam OBJ_MSSPROCESS_COMM_PARAM = new MSSProcessCommParam();

    private static final MSSProcessModelAndFile OBJ_MSSPROCESS_MODEL_AND_FILE = new MSSProcessModelAndFile();

    /**
     * Used only to read trees from job-creation replies; the two id-posting methods build their
     * own ObjectMapper for each request.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * 2 * 60 * 1000 = 120000, passed to setRestTimeout in getExtId and doCreInvUuidMap;
     * doCreInvUuid posts without RestfulOptions, so it keeps the default timeout.
     */
    private static final int EXTID_TIMEOUT = 2 * 60 * 1000;



    private static final String CONTENT_TYPE = "Content-Type";
    /**
     * Despite the name this is the full value sent with the Content-Type header on JSON bodies,
     * not a bare charset.
     */
    private static final String CHARSET = "application/json;charset=UTF-8";


    /**
     * Field read from the JSON reply of each create-task POST; its value is the job id later
     * passed to queryTaskResult.
     */
    private static final String JOB_ID = "jobID";
    private static final String URL = "url";


    /**
     * Private and empty so the class cannot be instantiated; all access is through static methods.
     */
    private MSSProxy() {

    }


    /**
     * The six wrappers from here down forward straight to a shared helper; they add no caching,
     * validation or null checks of their own.
     */
    public static CommParam getNeCommPara(String neUuid) {
        return OBJ_MSSPROCESS_COMM_PARAM.getNeCommPara(neUuid);
    }

    public static CommParam getCtrlCommPara(String ctrlUuid) {
        return OBJ_MSSPROCESS_COMM_PARAM.getCtrlCommPara(ctrlUuid);
    }

    public static CommParam getAcessObjCommPara(String acessObjUuid) {
        return OBJ_MSSPROCESS_COMM_PARAM.getAcessObjCommPara(acessObjUuid);
    }

    public static List<String> getModelProperty(String modelName) {
        return OBJ_MSSPROCESS_MODEL_AND_FILE.getModelProperty(modelName);
    }

    public static List<Relationmodel.Relation> getModelRelDef(String modelName) {
        return OBJ_MSSPROCESS_MODEL_AND_FILE.getModelRelDef(modelName);
    }

    public static String importCalFile(String filePath) {
        return OBJ_MSSPROCESS_MODEL_AND_FILE.importCalFile(filePath);
    }


    /**
     * Polls the calculation prepare service. The reply is parsed as InvCalRsp and the "result" of
     * its first data entry is returned as a string. For example, data [{"result":"done"},{...}]
     * yields "done" and later entries are ignored. A null response, a non-200 status, empty data
     * or a missing key each log and return null.
     */
    public static String getCalTaskStatus(String taskid) {
        try {
            RestfulParametes restparametes = new RestfulParametes();
            RestfulResponse rsp = RestfulProxy.get(INVCAL_URL + taskid, restparametes);
            if (rsp == null) {
                LOGGER.error("taskid {} getCalTask from cal prepare but rsp is null", taskid);
                return null;
            }
            if (STATUS_OK != rsp.getStatus()) {
                LOGGER.error("taskid {} getCalTask from cal prepare but status is {}", taskid, rsp.getStatus());
                return null;
            }

            // Parsed with the raw InvCalRsp class, so the list-of-maps generic type is assumed
            // rather than checked by the parser.
            InvCalRsp<List<Map<String, Object>>> calRsp = JsonUtil.fromJson(rsp.getResponseContent(), InvCalRsp.class);
            if (null == calRsp.getData() || calRsp.getData().isEmpty()) {
                LOGGER.error("taskid {} getCalTask from cal prepare but return data {} is invalid", taskid, rsp.getResponseContent());
                return null;
            }
            // Only the first element is consulted; the emptiness check above guarantees it exists.
            Map<String, Object> calRet = calRsp.getData().get(0);
            if (!calRet.containsKey("result")) {
                LOGGER.error("taskid {} getCalTask from cal prepare but return data {} is invalid", taskid, rsp.getResponseContent());
                return null;
            }
            return calRet.get("result").toString();
        } catch (ServiceException e) {
            LOGGER.error("taskid {} getCalTask from cal prepare exception {}", taskid, e);
            return null;
        }
    }

    /**
     * Converts one long id into its external id. A GET carries the id as the "longids" query
     * parameter with the 120000 timeout. The reply {"ids":[{"exid":...}]} is unwrapped and the
     * first "exid" is Base64-decoded back to UTF-8 text, reversing the encoding that setExtiId
     * applies.
     */
    public static String getExtId(final String uuid) {
        try {
            RestfulParametes restparametes = new RestfulParametes();
            restparametes.put("longids", uuid);// 长ID集合
            RestfulOptions restfulOptions = new RestfulOptions();
            restfulOptions.setRestTimeout(EXTID_TIMEOUT);
            RestfulResponse rsp = RestfulProxy.get(EXTID_URL, restparametes, restfulOptions);
            if (rsp == null) {
                LOGGER.error("uuid {} getExtId from inv but rsp is null", uuid);
                return null;
            }
            if (STATUS_OK != rsp.getStatus()) {
                LOGGER.error("uuid {} getExtId from inv but status is {}", uuid, rsp.getStatus());
                return null;
            }

            Map<String, List<Map<String, String>>> uuidMapList = JsonUtil.fromJson(rsp.getResponseContent(),
                    new TypeReference<Map<String, List<Map<String, String>>>>() {
                    });
            // The containsKey check and the null check on the value are separate because a reply
            // such as {"ids":null} passes containsKey.
            if (uuidMapList == null || !uuidMapList.containsKey("ids") || uuidMapList.get("ids") == null) {
                LOGGER.error("createInvUuid from inv but rsp is empty");
                return null;
            }
            List<Map<String, String>> list = uuidMapList.get("ids");
            if (list == null || list.isEmpty()) {
                LOGGER.error("list is empty");
                return null;
            }

            // Only the first entry is used, and decodeBase64 accepts both the standard and the
            // URL-safe alphabet.
            return new String(Base64.decodeBase64(list.get(0).get("exid")), Charsets.toCharset("utf-8"));
        } catch (ServiceException e) {
            LOGGER.error("uuid {} getExtId from inv exception {}", uuid, e);
            return null;
        }
    }

    /**
     * Splits the input into batches of EXTID_POST_LIMIT and converts each through doCreInvUuid,
     * appending results in batch order so the output follows the input order. For 4500 ids this
     * sends three posts of 2000, 2000 and 500. If any batch returns null the whole call returns
     * null and no partial results are kept. Empty input sends nothing and returns an empty list.
     */
    public static List<String> createInvUuid(final List<String> extids) {
        List<String> uuids = new ArrayList<>();
        // Reused batch buffer; it is cleared after every successful post so it never holds more
        // than 2000 ids.
        List<String> extlst = new ArrayList<>(extids.size());
        for (String extID : extids) {
            extlst.add(extID);
            // Fires exactly when the buffer reaches 2000, so a full batch is sent before the next
            // id is added.
            if (extlst.size() >= EXTID_POST_LIMIT) {
                List<String> result = doCreInvUuid(extlst);
                if (result == null) {
                    uuids.clear();
                    return null;
                } else {
                    uuids.addAll(result);
                    extlst.clear();
                }
            }
        }
        // Flushes the remainder smaller than the limit; when the input size is an exact multiple
        // of 2000 the buffer is already empty and no extra post is made.
        if (!extlst.isEmpty()) {
            List<String> result = doCreInvUuid(extlst);
            if (result == null) {
                uuids.clear();
                return null;
            } else {
                uuids.addAll(result);
                extlst.clear();
            }
        }
        return uuids;
    }

    //Return extID  to  uuid map
    public static Map<String, String> createInvUuidMap(final List<String> extids) {
        // ConcurrentHashMap rejects null keys and values, so putAll of a map holding a null uuid
        // would throw rather than store it.
        Map<String, String> uuids = new ConcurrentHashMap<>();
        List<String> extlst = new ArrayList<>(extids.size());
        for (String extID : extids) {
            extlst.add(extID);
            if (extlst.size() >= EXTID_POST_LIMIT) {
                Map<String, String> result = doCreInvUuidMap(extlst);
                if (result == null) {
                    uuids.clear();
                    return null;
                } else {
                    uuids.putAll(result);
                    extlst.clear();
                }
            }
        }
        if (!extlst.isEmpty()) {
            Map<String, String> result = doCreInvUuidMap(extlst);
            if (result == null) {
                uuids.clear();
                return null;
            } else {
                uuids.putAll(result);
                extlst.clear();
            }
        }
        return uuids;
    }

    /**
     * Posts one batch as {"exids":[{"exid":encoded},...]} and rebuilds the long ids in input
     * order. For each input id it scans the reply for the entry whose decoded "exid" equals that
     * id and takes its "longid", so reply order does not matter. For inputs ["A","B"] and a reply
     * listing B before A, the result is [longid of A, longid of B]. Any id without a match makes
     * the counts differ and the method returns null.
     */
    private static List<String> doCreInvUuid(final List<String> extids) {
        try {
            List<Map<String, String>> exIDList = new ArrayList<>(extids.size());
            setExtiId(extids, exIDList);

            Map<String, List<Map<String, String>>> exidMap = new HashMap<>();
            exidMap.put("exids", exIDList);
            RestfulParametes restParametes = new RestfulParametes();
            // Declares the raw body as JSON; the body itself is set from the serialized exidMap
            // just below.
            restParametes.putHttpContextHeader(CONTENT_TYPE, CHARSET);

            try {
                restParametes.setRawData(new ObjectMapper().writeValueAsString(exidMap));
            } catch (IOException e) {
                LOGGER.error("Exception when writeValueAsString", e);
            }

            //Post body
            RestfulResponse rsp = RestfulProxy.post(EXTID_URL, restParametes);
            // checkRsp performs the null and 200 checks and logs; false means the batch is
            // abandoned with null.
            if (!checkRsp(rsp)) {
                return null;
            }

            Map<String, List<Map<String, String>>> uuidMapList = JsonUtil.fromJson(rsp.getResponseContent(),
                    new TypeReference<Map<String, List<Map<String, String>>>>() {
                    });
            if (uuidMapList == null || !uuidMapList.containsKey("ids") || uuidMapList.get("ids") == null) {
                LOGGER.error("createInvUuid from inv but rsp is empty");
                return null;
            }
            List<Map<String, String>> list = uuidMapList.get("ids");
            List<String> uuids = new ArrayList<>(extids.size());
            // Nested scan is ids times reply entries, bounded by the 2000-id batch limit; break
            // keeps only the first matching entry per id.
            for (String extid : extids) {
                for (Map<String, String> uuidMap : list) {
                    if (new String(Base64.decodeBase64(uuidMap.get("exid")), "utf-8")
                            .equals(extid)) {
                        uuids.add(uuidMap.get("longid"));
                        break;
                    }
                }
            }
            // Every input id must have matched, so a duplicate id still passes because each copy
            // finds the same reply entry.
            if (extids.size() == uuids.size()) {
                return uuids;
            }
            LOGGER.error("createInvUuid from inv but rsp count cannot match param");
            return null;

        } catch (ServiceException | UnsupportedEncodingException e) {
            LOGGER.error("createInvUuid from inv exception {}", e);
            return null;
        }
    }

    /**
     * Shared null-and-status check used only by doCreInvUuid; its log text names createInvUuid
     * whatever the caller.
     */
    private static boolean checkRsp(RestfulResponse rsp) {
        if (rsp == null) {
            LOGGER.error("createInvUuid from inv but rsp is null");
            return false;
        }
        if (STATUS_OK != rsp.getStatus()) {
            LOGGER.error("createInvUuid from inv but status is {}", rsp.getStatus());
            return false;
        }
        return true;
    }

    /**
     * Appends one {"exid": value} map per id in input order, encoding each id's UTF-8 bytes as
     * unpadded URL-safe Base64. For example, "ab" has bytes 0x61 0x62 and becomes "YWI", where
     * standard Base64 would give "YWI=".
     */
    private static void setExtiId(List<String> extids, List<Map<String, String>> exIDList) throws UnsupportedEncodingException {
        for (String id : extids) {
            Map<String, String> map = new HashMap<>();
            map.put("exid", Base64.encodeBase64URLSafeString(id.getBytes("utf-8")));
            exIDList.add(map);
        }
    }


    /**
     * Map variant of doCreInvUuid. Instead of decoding each reply "exid", it looks the encoded
     * string up in encodeId2exid, so the reply must echo the exact unpadded URL-safe form that was
     * sent. Reply entries whose exid was not sent are skipped. The result must hold one entry per
     * input id or the method returns null.
     */
    private static Map<String, String> doCreInvUuidMap(final List<String> extids) {
        try {
            List<Map<String, String>> exIdList = new ArrayList<>(extids.size());
            Map<String, String> encodeId2exid = new HashMap<>();
            setExitMap(extids, encodeId2exid, exIdList);
            Map<String, List<Map<String, String>>> exIdMap = new HashMap<>();
            exIdMap.put("exids", exIdList);
            RestfulParametes restParametes = new RestfulParametes();
            restParametes.putHttpContextHeader(CONTENT_TYPE, CHARSET);

            try {
                restParametes.setRawData(new ObjectMapper().writeValueAsString(exIdMap));
            } catch (IOException e) {
                LOGGER.error("Exception when writeValueAsString", e);
            }

            //Post body
            RestfulOptions restfulOptions = new RestfulOptions();
            restfulOptions.setRestTimeout(EXTID_TIMEOUT);
            // Unlike doCreInvUuid, this post carries the 120000 timeout and does its own null and
            // status checks.
            RestfulResponse rsp = RestfulProxy.post(EXTID_URL, restParametes, restfulOptions);
            if (rsp == null) {
                LOGGER.error("createInvUuidMap from inv but rsp is null");
                return null;
            }
            if (STATUS_OK != rsp.getStatus()) {
                LOGGER.error("createInvUuidMap from inv but status is {}", rsp.getStatus());
                return null;
            }
            Map<String, List<Map<String, String>>> uuidMapList = JsonUtil.fromJson(rsp.getResponseContent(),
                    new TypeReference<Map<String, List<Map<String, String>>>>() {
                    });
            if (uuidMapList == null || !uuidMapList.containsKey("ids") || uuidMapList.get("ids") == null) {
                LOGGER.error("createInvUuidMap from inv but rsp is empty");
                return null;
            }
            List<Map<String, String>> list = uuidMapList.get("ids");
            Map<String, String> uuids = new ConcurrentHashMap<>();
            // A reply entry with a known exid but no "longid" would make put throw
            // NullPointerException from the ConcurrentHashMap, and that exception is not caught
            // here.
            for (Map<String, String> uuidMap : list) {
                String encodeId = uuidMap.get("exid");
                if (encodeId2exid.containsKey(encodeId)) {
                    uuids.put(encodeId2exid.get(encodeId), uuidMap.get("longid"));
                }
            }
            // Compares against the full input size; duplicate ids collapse to one key in
            // encodeId2exid, so a batch with duplicates always fails this check.
            if (extids.size() == uuids.size()) {
                return uuids;
            }
            LOGGER.error("createInvUuidMap from inv but rsp count cannot match param");
            return null;

        } catch (ServiceException | UnsupportedEncodingException e) {
            LOGGER.error("createInvUuidMap from inv exception {}", e);
            return null;
        }
    }

    /**
     * Fills the request list and the reverse lookup in one pass from the same encoded value, so
     * the reply can be matched on the exact string that was sent. A repeated id overwrites the
     * same lookup key but still adds a second request entry.
     */
    private static void setExitMap(List<String> extids, Map<String, String> encodeId2exid, List<Map<String, String>> exIdList)
            throws UnsupportedEncodingException {
        for (String id : extids) {
            Map<String, String> map = new HashMap<>();
            String encodeId = Base64.encodeBase64URLSafeString(id.getBytes("utf-8"));
            map.put("exid", encodeId);
            encodeId2exid.put(encodeId, id);
            exIdList.add(map);
        }
    }

    //create resource export task
    public static String createResExpTask(String resType, String filterStr) {
        try {
            RestfulParametes restParametes = new RestfulParametes();
            restParametes.putHttpContextHeader(CONTENT_TYPE, CHARSET);
            Map<String, String> fileJson = new HashMap<>();
            fileJson.put("filter", filterStr);
            fileJson.put("fields", "all");
            restParametes.setRawData(JsonUtil.toJson(fileJson));
            String requrl = QRY_RES2_TASK_FILE_URL + resType + "/export-objects";
            RestfulResponse rsp = RestfulProxy.post(requrl, restParametes);
            if (rsp == null) {
                LOGGER.error("resType {} createResExpTask from inv but rsp is null", resType);
                return null;
            }
            if (STATUS_OK != rsp.getStatus()) {
                LOGGER.error("resType {} createResExpTask from inv but status is {}", resType, rsp.getStatus());
                return null;
            }
            JsonNode json = MAPPER.readTree(rsp.getResponseContent());
            return JsonField.getJsonField(json, JOB_ID);
        } catch (ServiceException | IOException e) {
            LOGGER.error("resType {} createResExpTask from inv exception {}", resType, e);
            return null;
        }
    }

    /**
     * Fetches a job by id and returns its raw response body, unparsed, as the single element of
     * the data list; only data is set on the returned QTaskRsp. A null response, non-200 status or
     * ServiceException returns null rather than an empty QTaskRsp.
     */
    public static QTaskRsp<List<String>> queryTaskResult(String taskid) {
        try {
            String requrl = QRY_RES2_TASK_FILE_REURL + taskid;
            RestfulResponse rsp = RestfulProxy.get(requrl, new RestfulParametes());
            if (rsp == null) {
                LOGGER.error("taskid {} queryTaskResult from inv but rsp is null", taskid);
                return null;
            }
            if (STATUS_OK != rsp.getStatus()) {
                LOGGER.error("taskid {} queryTaskResult from inv but status is {}", taskid, rsp.getStatus());
                return null;
            }
            List<String> list = new ArrayList<>();
            list.add(rsp.getResponseContent());
            QTaskRsp<List<String>> result = new QTaskRsp<>();
            result.setData(list);
            return result;
        } catch (ServiceException e) {
            LOGGER.error("taskid {} queryTaskResult from inv exception {}", taskid, e);
            return null;
        }
    }

    /**
     * Starts an object import job: the data path goes through cacheFile, is sent as {"url": ...}
     * to resources/{resType}/import-objects, and the "jobID" of the reply is returned.
     */
    public static String createResImpTask(String resType, String dataPath, int importMode) {
        try {
            RestfulParametes restParametes = new RestfulParametes();
            restParametes.putHttpContextHeader(CONTENT_TYPE, CHARSET);
            Map<String, String> fileJson = new HashMap<>();
            fileJson.put(URL, cacheFile(dataPath));
            restParametes.setRawData(JsonUtil.toJson(fileJson));
            String requrl = QRY_RES2_TASK_FILE_URL + resType + "/import-objects";

            RestfulResponse rsp = RestfulProxy.post(requrl, restParametes);

            if (rsp == null) {
                LOGGER.error("resType= {} createResImpTask from inv but rsp is null", resType);
                return null;
            }
            if (STATUS_OK != rsp.getStatus()) {
                LOGGER.error("resType = {} createResImpTask from inv but status is {}", resType, rsp.getStatus());
                return null;
            }
            JsonNode json = MAPPER.readTree(rsp.getResponseContent());
            return JsonField.getJsonField(json, JOB_ID);

        } catch (IOException | ServiceException e) {
            LOGGER.error("resType {} createResImpTask from inv exception {}", resType, e);
            return null;
        }
    }

    /**
     * Posts {"url": cached path} to resources/{resType}/import-objects without a Content-Type
     * header and reports only whether the status was 200. No reply body is parsed, so the only
     * failures are a null response, another status or a ServiceException.
     */
    public static boolean createResRmvTask(String resType, String dataPath) {
        try {
            String requrl = QRY_RES2_TASK_FILE_URL + resType + "/import-objects";
            RestfulParametes restParametes = new RestfulParametes();
            Map<String, String> fileJson = new HashMap<String, String>();
            fileJson.put(URL, cacheFile(dataPath));
            restParametes.setRawData(JsonUtil.toJson(fileJson));
            RestfulResponse rsp = RestfulProxy.post(requrl, restParametes);
            if (rsp == null) {
                LOGGER.error("resType {} createResRmvTask from inv but rsp is null", resType);
                return false;
            }
            if (STATUS_OK == rsp.getStatus()) {
                return true;
            }
            // A non-200 status logs here and falls through to the final false.
            LOGGER.error("resType {} createResRmvTask from inv but status is {}", resType, rsp.getStatus());
        } catch (ServiceException e) {
            LOGGER.error("resType {} createResRmvTask from inv exception {}", resType, e);
        }

        return false;
    }

    /**
     * Starts a relationship export by POSTing {"srcUuids": [...], "dstTypes": [...]} to
     * resources/{resType}/export-relationships and returns the "jobID" of the reply; both lists
     * are serialized as given.
     */
    public static String createRelExpTask(String resType, List<String> srcUUIDs, List<String> dstTypes) {
        try {
            RestfulParametes restParametes = new RestfulParametes();
            restParametes.putHttpContextHeader(CONTENT_TYPE, CHARSET);
            Map<String, List<String>> filter = new HashMap<>();
            filter.put("srcUuids", srcUUIDs);
            filter.put("dstTypes", dstTypes);
            restParametes.setRawData(JsonUtil.toJson(filter));
            String requrl = QRY_RES2_TASK_FILE_URL + resType + "/export-relationships";
            RestfulResponse rsp = RestfulProxy.post(requrl, restParametes);

            if (rsp == null) {
                LOGGER.error("resType {} createRelExpTask from inv but rsp is null", resType);
                return null;
            }
            if (STATUS_OK != rsp.getStatus()) {
                LOGGER.error("resType {} createRelExpTask from inv but status is {}", resType, rsp.getStatus());
                return null;
            }
            JsonNode json = MAPPER.readTree(rsp.getResponseContent());
            return JsonField.getJsonField(json, JOB_ID);
        } catch (ServiceException | IOException e) {
            LOGGER.error("resType {} createRelExpTask from inv exception {}", resType, e);
            return null;
        }
    }

    /**
     * Relationship counterpart of createResImpTask: the same cached-url body is posted to
     * resources/{resType}/import-relationships and the "jobID" of the reply is returned.
     */
    public static String createRelImpTask(String resType, String dataPath, int importMode) {
        try {
            RestfulParametes restParametes = new RestfulParametes();
            restParametes.putHttpContextHeader(CONTENT_TYPE, CHARSET);
            Map<String, String> fileJson = new HashMap<>();
            fileJson.put(URL, cacheFile(dataPath));
            restParametes.setRawData(JsonUtil.toJson(fileJson));
            String requrl = QRY_RES2_TASK_FILE_URL + resType + "/import-relationships";
            RestfulResponse rsp = RestfulProxy.post(requrl, restParametes);
            if (rsp == null) {
                LOGGER.error("resType {} createRelImpTask from inv but rsp is null", resType);
                return null;
            }
            if (STATUS_OK != rsp.getStatus()) {
                LOGGER.error("resType {} createRelImpTask from inv but status is {}", resType, rsp.getStatus());
                return null;
            }
            JsonNode json = MAPPER.readTree(rsp.getResponseContent());
            return JsonField.getJsonField(json, JOB_ID);
        } catch (ServiceException | IOException e) {
            LOGGER.error("resType {} createRelImpTask from inv exception {}", resType, e);
            return null;
        }
    }

    /**
     * Sends a DELETE to resources/{resType}/objects with the cached url as a request parameter
     * rather than a body, and returns the raw response body instead of a parsed job id.
     */
    public static String createRelRmvTask(String resType, String dataPath) {
        try {
            String requrl = QRY_RES2_TASK_FILE_URL + resType + "/objects";
            RestfulParametes restParametes = new RestfulParametes();
            restParametes.put(URL, cacheFile(dataPath));
            RestfulResponse rsp = RestfulProxy.delete(requrl, restParametes);
            if (rsp == null) {
                LOGGER.error("resType {} createRelRmvTask from inv but rsp is null", resType);
                return null;
            }
            if (STATUS_OK != rsp.getStatus()) {
                LOGGER.error("resType {} createRelRmvTask from inv but status is {}", resType, rsp.getStatus());
                return null;
            }
            return rsp.getResponseContent();
        } catch (ServiceException e) {
            LOGGER.error("resType {} createRelRmvTask from inv exception {}", resType, e);
            return null;
        }
    }

    /**
     * Stores the data through DummyCache and returns the reference the cache gives back. If the
     * cache throws IOException, the error is logged and the original path is returned unchanged,
     * so callers cannot tell which form they received.
     */
    private static String cacheFile(String dataPath) {
        try {
            return DummyCache.getInstance().set(dataPath);
        } catch (IOException e) {
            LOGGER.error("put data to cache exception,{} ", e);
        }
        return dataPath;
    }
}
