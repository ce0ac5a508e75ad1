/*
 * Collects ONT attributes for one device id by running a fixed series of configured queries
 * through CommQueryWithConfig, each of which returns a map from attribute name to a column list,
 * one entry per ONT row. Query 1 is the base: its "ifIndex" column fixes the row order and the
 * number of rows. Queries 3 and 6 are realigned onto that order by checkOnuForm and
 * chenckOntModuleType, query 4 has its authType codes turned into AuthType names, and queries 5
 * and 7 are merged unchanged. Later merges overwrite earlier keys of the same name. GPON and EPON
 * run the same steps and differ only in the query names.
 */
package com.ralledor.col.framework.run.ont;

import com.ralledor.col.framework.run.ont.model.AuthType;
import com.ralledor.col.framework.run.ont.util.CommQueryWithConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CollectOntInfoService
{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CollectOntInfoService.class);
    
    private CollectOntInfoService()
    {
        
    }
    
    /**
     * 采集gpon上的ont信息
     */
    public static Map<String, List<Object>> collectGponOntInfo(String meid)
    {
        // A null id gives null instead of an exception, so callers must check the result for null.
        if (null == meid)
        {
            LOGGER.error("Invalid request param : collectGponOntInfo");
            return null;
        }
        
        LOGGER.info("[PuerCollector QueryAdapter](collectGponOntInfo request)params: uuid: {}", meid);
        
        // One parameter map, holding only "uuid", is reused for every query below.
        HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", meid);
        Map<String, List<Object>> resultGpon1 =
            CommQueryWithConfig.commonQueryWithConfig(meid, "gponOntInfo1", params);
        // Query 1 is required; any later query that returns null is simply skipped.
        if (resultGpon1 == null)
        {
            LOGGER.error("the result of {} resultGpon1 is null", meid);
            return null;
        }
        // Merging into a new map leaves resultGpon1 unchanged, and the realignment helpers still
        // read it as the base row list.
        Map<String, List<Object>> resultGpon = new HashMap<>();
        resultGpon.putAll(resultGpon1);
        // With no ifIndex rows there is nothing to align against, so the whole collection returns
        // null even though query 1 succeeded.
        if (null != resultGpon.get("ifIndex") && !resultGpon.get("ifIndex").isEmpty())
        {
            Map<String, List<Object>> resultGpon3 =
                CommQueryWithConfig.commonQueryWithConfig(meid, "gponOntInfo3", params);
            if (resultGpon3 != null)
            {
                // Replaces onuFormIndex and onuForm with lists positioned by ifIndex, so row i of
                // every column refers to the same ONT.
                checkOnuForm(resultGpon, resultGpon1, resultGpon3);
            }
            
            Map<String, List<Object>> resultGpon4 =
                CommQueryWithConfig.commonQueryWithConfig(meid, "gponOntInfo4", params);
            if (resultGpon4 != null)
            {
                // The authType list is changed in place inside resultGpon4, so it must be a
                // modifiable list.
                List<Object> authTypes = resultGpon4.get("authType");
                if (authTypes != null)
                {
                    authTypes.replaceAll(new UnaryOperator<Object>()
                    {
                        @Override
                        public Object apply(Object t)
                        {
                            // An empty code becomes the AuthType.INVALID constant itself, while
                            // the other codes become name strings; a code that is not a number
                            // makes Integer.parseInt throw NumberFormatException, which propagates
                            // out of this method.
                            if (((String)t).equals(""))
                            {
                                return AuthType.INVALID;
                            }
                            
                            int index = Integer.parseInt((String)t);
                            return AuthType.valueOf(index).toString();
                        }
                    });
                }
                // Any key that resultGpon4 shares with earlier results is overwritten here.
                resultGpon.putAll(resultGpon4);
            }
            
            Map<String, List<Object>> resultGpon5 =
                CommQueryWithConfig.commonQueryWithConfig(meid, "gponOntInfo5", params);
            if (resultGpon5 != null)
            {
                resultGpon.putAll(resultGpon5);
            }
            
            Map<String, List<Object>> resultGpon6 =
                CommQueryWithConfig.commonQueryWithConfig(meid, "gponOntInfo6", params);
            if (resultGpon6 != null)
            {
                // Runs after queries 4 and 5 are merged and realigns the typeIndex and
                // subTypeIndex columns with their values.
                chenckOntModuleType(resultGpon, resultGpon1, resultGpon6);
            }
            
            Map<String, List<Object>> resultGpon7 =
                CommQueryWithConfig.commonQueryWithConfig(meid, "gponOntInfo7", params);
            if (resultGpon7 != null)
            {
                resultGpon.putAll(resultGpon7);
            }
            
            // Logs the whole merged map, so the log line grows with the number of ONTs.
            LOGGER.info("[PuerCollector QueryAdapter](collectGponOntInfo response)result: GPON {}",
                resultGpon.toString());
            
            return resultGpon;
        }
        else
        {
            LOGGER.error("the result of {} gponOntInfo is null", meid);
            return null;
        }
    }
    
    /**
     * 采集epon上的ont信息
     */
    public static Map<String, List<Object>> collectEponOntInfo(String meid)
    {
        // The EPON path mirrors collectGponOntInfo step by step, using the eponOntInfo query
        // names.
        if (null == meid)
        {
            LOGGER.error("Invalid request param : collectEponOntInfo");
            return null;
        }
        
        LOGGER.info("[PuerCollector QueryAdapter](collectEponOntInfo request)params: uuid: {}", meid);
        
        HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", meid);
        Map<String, List<Object>> resultEpon1 =
            CommQueryWithConfig.commonQueryWithConfig(meid, "eponOntInfo1", params);
        if (resultEpon1 == null)
        {
            LOGGER.error("the result of {} resultEpon1 is null", meid);
            return null;
        }
        
        Map<String, List<Object>> resultEpon = new HashMap<>();
        resultEpon.putAll(resultEpon1);
        
        // Same rule as GPON: an empty or missing ifIndex column yields null.
        if (null != resultEpon.get("ifIndex") && !resultEpon.get("ifIndex").isEmpty())
        {
            Map<String, List<Object>> resultEpon3 =
                CommQueryWithConfig.commonQueryWithConfig(meid, "eponOntInfo3", params);
            if (resultEpon3 != null)
            {
                checkOnuForm(resultEpon, resultEpon1, resultEpon3);
            }
            
            Map<String, List<Object>> resultEpon4 =
                CommQueryWithConfig.commonQueryWithConfig(meid, "eponOntInfo4", params);
            if (resultEpon4 != null)
            {
                List<Object> authTypes = resultEpon4.get("authType");
                if (authTypes != null)
                {
                    // Same authType conversion as the GPON path: "" gives AuthType.INVALID, and a
                    // numeric code gives the name of the matching AuthType.
                    authTypes.replaceAll(new UnaryOperator<Object>()
                    {
                        @Override
                        public Object apply(Object t)
                        {
                            if (((String)t).equals(""))
                            {
                                return AuthType.INVALID;
                            }
                            int index = Integer.parseInt((String)t);
                            return AuthType.valueOf(index).toString();
                        }
                    });
                }
                resultEpon.putAll(resultEpon4);
            }
            
            Map<String, List<Object>> resultEpon5 =
                CommQueryWithConfig.commonQueryWithConfig(meid, "eponOntInfo5", params);
            if (resultEpon5 != null)
            {
                resultEpon.putAll(resultEpon5);
            }
            
            Map<String, List<Object>> resultEpon6 =
                CommQueryWithConfig.commonQueryWithConfig(meid, "eponOntInfo6", params);
            if (resultEpon6 != null)
            {
                // Realignment runs on the merged map after queries 4 and 5, as in the GPON path.
                chenckOntModuleType(resultEpon, resultEpon1, resultEpon6);
            }
            
            Map<String, List<Object>> resultEpon7 =
                CommQueryWithConfig.commonQueryWithConfig(meid, "eponOntInfo7", params);
            if (resultEpon7 != null)
            {
                resultEpon.putAll(resultEpon7);
            }
            
            LOGGER.info("[PuerCollector QueryAdapter](collectEponOntInfo response)result: EPON {}",
                resultEpon.toString());
            
            return resultEpon;
        }
        else
        {
            LOGGER.error("the result of {} eponOntInfo is null", meid);
            return null;
        }
        
    }
    
    /**
     * 因为有的onu查询不到onuform，所以要根据查询得到的onuIndex重新整合onuform
     */
    private static void checkOnuForm(Map<String, List<Object>> resultPon,
        Map<String, List<Object>> resultPon1, Map<String, List<Object>> resultPon3)
    {
        // Query 3 may list fewer ONTs, or list them in a different order, than the base ifIndex
        // column.
        List<Object> onuFormIndexList = resultPon3.get("onuFormIndex");
        // Both arrays are sized to the base row count, so the output lists line up index for index
        // with ifIndex.
        Object[] onuFormIdArray = new Object[resultPon.get("ifIndex").size()];
        Object[] onuFormValueArray = new Object[resultPon.get("ifIndex").size()];
        if (null != resultPon.get("ifIndex") && !resultPon.get("ifIndex").isEmpty())
        {
            for (Object onuformIndex : onuFormIndexList)
            {
                // Indexes that query 3 reports but that are absent from the base ifIndex are
                // dropped. Matching uses equals, so the index values must have the same type in
                // both queries.
                if (resultPon1.get("ifIndex").contains(onuformIndex))
                {
                    // Example: ifIndex [101,102,103] with onuFormIndex [103,101] and onuForm [A,B]
                    // puts 103 and A at position 2 and 101 and B at position 0. The result is
                    // onuFormIndex [101,null,103] and onuForm [B,null,A].
                    int onuIdx = onuFormIndexList.indexOf(onuformIndex);
                    int ifIdx = resultPon.get("ifIndex").indexOf(onuformIndex);
                    onuFormIdArray[ifIdx] = onuformIndex;
                    onuFormValueArray[ifIdx] = resultPon3.get("onuForm").get(onuIdx);
                }
            }
            
            // Rows that query 3 did not report stay null, and Arrays.asList gives fixed-size lists
            // that cannot be resized later.
            List<Object> onuFormIdList = Arrays.asList(onuFormIdArray);
            List<Object> onuFormValueList = Arrays.asList(onuFormValueArray);
            // These puts replace the raw query 3 columns that were never merged, so consumers see
            // only the aligned versions.
            resultPon.put("onuFormIndex", onuFormIdList);
            resultPon.put("onuForm", onuFormValueList);
        }
        
    }
    
    /**
     * 因为有的onu查询不到chenckOntModuleType，所以要根据查询得到的onuIndex重新整合chenckOntModuleType
     */
    private static void chenckOntModuleType(Map<String, List<Object>> resultPon,
        Map<String, List<Object>> resultPon1, Map<String, List<Object>> resultPon6)
    {
        // Same realignment as checkOnuForm, done for two independent pairs: typeIndex with
        // hwXponOntDdmInfoExModuleType, and subTypeIndex with hwXponOntDdmInfoExSubType. Here
        // resultPon6 holds the query 6 result, and all four keys must be present.
        List<Object> ontModuleTypeIndexList = resultPon6.get("typeIndex");
        List<Object> ontSubTypeIndexList = resultPon6.get("subTypeIndex");
        // Four arrays, each the length of the base row count, keep both value columns aligned with
        // ifIndex.
        Object[] ontModuleTypeIdArray = new Object[resultPon.get("ifIndex").size()];
        Object[] ontSubTypeIdArray = new Object[resultPon.get("ifIndex").size()];
        Object[] ontModuleTypeValueArray = new Object[resultPon.get("ifIndex").size()];
        Object[] ontSubTypeValueArray = new Object[resultPon.get("ifIndex").size()];
        if (null != resultPon.get("ifIndex") && !resultPon.get("ifIndex").isEmpty())
        {
            // The module type indexes are matched against the base rows and placed at the position
            // of their ifIndex.
            for (Object ontModuleTypeIndex : ontModuleTypeIndexList)
            {
                if (resultPon1.get("ifIndex").contains(ontModuleTypeIndex))
                {
                    int onuIdx = ontModuleTypeIndexList.indexOf(ontModuleTypeIndex);
                    int ifIdx = resultPon.get("ifIndex").indexOf(ontModuleTypeIndex);
                    ontModuleTypeIdArray[ifIdx] = ontModuleTypeIndex;
                    ontModuleTypeValueArray[ifIdx] =
                        resultPon6.get("hwXponOntDdmInfoExModuleType").get(onuIdx);
                }
            }
            // The subtype pass runs on its own, so an ONT may have a module type but a null
            // subtype, or the other way round.
            for (Object ontSubTypeIndex : ontSubTypeIndexList)
            {
                if (resultPon1.get("ifIndex").contains(ontSubTypeIndex))
                {
                    int onuIdx = ontSubTypeIndexList.indexOf(ontSubTypeIndex);
                    int ifIdx = resultPon.get("ifIndex").indexOf(ontSubTypeIndex);
                    ontSubTypeIdArray[ifIdx] = ontSubTypeIndex;
                    ontSubTypeValueArray[ifIdx] = resultPon6.get("hwXponOntDdmInfoExSubType").get(onuIdx);
                }
            }
            
            // Unmatched rows stay null in every list, and each list has the same length as
            // ifIndex.
            List<Object> ontModuleTypeIdList = Arrays.asList(ontModuleTypeIdArray);
            List<Object> ontModuleTypeValueList = Arrays.asList(ontModuleTypeValueArray);
            List<Object> ontSubTypeIdList = Arrays.asList(ontSubTypeIdArray);
            List<Object> ontSubTypeValueList = Arrays.asList(ontSubTypeValueArray);
            resultPon.put("typeIndex", ontModuleTypeIdList);
            resultPon.put("hwXponOntDdmInfoExModuleType", ontModuleTypeValueList);
            resultPon.put("subTypeIndex", ontSubTypeIdList);
            resultPon.put("hwXponOntDdmInfoExSubType", ontSubTypeValueList);
        }
    }
    
}
