/*
 * Generic envelope that pairs a success flag with a payload for JSON exchange.
 */
package com.ralledor.col.framework.run.util.mss;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 查询返回结果及数据
 *
 */
public class InvCalRsp<T> {
    /**
     * 返回结果
     */
    @JsonProperty
    protected boolean result;
    
    /**
     * 返回结果数据
     */
    @JsonProperty
    protected T data;
    
    public InvCalRsp()
    {
    }

    /**
     * @param data 返回结果数据
     * @param result 返回结果
     */
    public InvCalRsp(T data, boolean result)
    {
        this.data = data;
        this.result = result;
    }
    
    /**
     * Getters are hidden from Jackson, so the annotated fields alone form the JSON, as result and
     * data.
     */
    @JsonIgnore
    public T getData()
    {
        return data;
    }
    
    @JsonIgnore
    public boolean getResult()
    {
        return result;
    }
    
    @Override
    public String toString()
    {
        // Fixed text, so logging never prints the payload.
        return "InvCalRsp";
    }
}
