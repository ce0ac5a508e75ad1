/*
 * Contract for collecting ONT records for one device id, with separate GPON and EPON methods.
 */
package com.ralledor.col.framework.run.ont;

import com.ralledor.col.framework.run.ont.model.Ont;

import java.util.List;

/**
 * 采集ONT信息接口
 *
 */
public interface ICollectOntInfoService
{
    
    public abstract List<Ont> collectGponOntInfo(String meid);
    
    public abstract List<Ont> collectEponOntInfo(String meid);
}
