package com.ralledor.col.framework.accschdr.proxy;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.ralledor.col.framework.accschdr.entity.ColScope;
import com.ralledor.col.framework.accschdr.entity.CollectorScope;
import com.ralledor.col.framework.accschdr.entity.NeInvColTasksResult;
import com.ralledor.col.framework.accschdr.entity.SubTaskObj;

import java.util.List;

/**
 * Client of the collection scheduler (skeleton; filled by a later issue).
 */
public final class AccShdrProxy {
    private AccShdrProxy() {
    }

    public static String registNeCol(List<ColScope> scopes) throws ServiceException {
        return null;
    }

    public static String regCollector2ColSchdr(String colId, CollectorScope scope) throws ServiceException {
        return null;
    }

    public static NeInvColTasksResult getNEInvColTasks(String colId) throws ServiceException {
        return null;
    }

    public static List<SubTaskObj> getTasksFromColSchdr(String colId) throws ServiceException {
        return null;
    }
}
