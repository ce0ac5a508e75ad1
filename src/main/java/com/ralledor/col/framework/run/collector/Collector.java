/*
 * Keeps one registration state per collection engine kind, exposed through the shared instances
 * fullCollector and apiCollector. registCollector registers at most once per instance: it checks
 * the volatile flag, takes the lock, checks again and then picks a registration path by type,
 * storing the resulting ID and type on success. Failed or unsupported registrations leave the flag
 * false, so a later call tries again.
 */
package com.ralledor.col.framework.run.collector;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.ralledor.col.framework.accschdr.entity.ColScope;
import com.ralledor.col.framework.accschdr.entity.CollectorScope;
import com.ralledor.col.framework.accschdr.entity.Resource;
import com.ralledor.col.framework.accschdr.proxy.AccShdrProxy;
import com.utraffic.cbb.common.util.UUIDUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description <p><strong>采集引擎实例及其注册状态</strong></P> 
 */
public final class Collector {
	/**
	 * 全量采集
	 */
	public static final Collector fullCollector = new Collector(CollectorType.FULL_COLLECTOR);
	/**
	 * API采集
	 */
	public static final Collector apiCollector = new Collector(CollectorType.API_COLLECTOR);
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Collector.class);
	
	/**
	 * 用于多线程操作的时候对注册操作加锁
	 */
	private final Object registerLockFlag = new Object();
	
	/**
	 * 采集引擎的ID
	 */
	private String colID = "";
	/**
	 * 标记此采集引擎的类型，值参考<code>{@link CollectorType}</code>
	 */
	private int colType = -1;
	/**
	 * 如果为true，说明采集引擎已经成功注册，不需要再操作了。
	 */
	private volatile Boolean registerOK = false;

	/**
	 * 私有化构造函数
	 * @param colType 构造采集实例的时候指定
	 */
	private Collector(int colType) {
		this.colType = colType;
	}
	

	/**
	 * Public setter; setting false makes the next registCollector call register again.
	 */
	public void setRegisterOK(boolean registerOK) {
		this.registerOK = registerOK;
	}


	public boolean isCollectorRegOK() {
		return registerOK;
	}


	/**
	 * 注册采集引擎实例（线程安全），只有尚未注册成功时，此方法才会去注册
	 * @param type 采集引擎类型，参考<code>{@link CollectorType}</code>定义
	 * @param scopes 注册用的采集范围列表
	 */
	public void registCollector(int type, List<ColScope> scopes) {
		// The unlocked check lets already registered callers skip the lock, and the volatile flag
		// makes a write from another thread visible here.
		if (registerOK == false) {
			synchronized (registerLockFlag) {
				// Checked again under the lock because another thread may have finished
				// registering while this one waited.
				if (registerOK == false) {
					doReg(type, scopes);
				}
			}
		}
	}


	/**
	 * The colType argument, not the one given to the constructor, decides the path and is the type
	 * stored on success.
	 */
	private void doReg(int colType, List<ColScope> scopelist) {
		try {
			switch (colType) {
			case CollectorType.FULL_COLLECTOR:
				setColID(AccShdrProxy.registNeCol(scopelist));
				setColType(colType);
				setRegisterOK(true);
				break;

			case CollectorType.API_COLLECTOR:
				// API engines get a locally generated random UUID and make no remote call.
				setColID(UUID.randomUUID().toString());
				setColType(colType);
				setRegisterOK(true);
				break;

				case CollectorType.CNTLR_COLLECTOR:
					doRegCtrlCollector(colType, scopelist);
					break;
					
			default:
				LOGGER.error("collector type [{}] not support, check it pls.", colType);
				// Unknown types log an error and leave the flag false without touching the ID or
				// type.
				setRegisterOK(false);
				break;
			}
		} catch (ServiceException e) {
			//记录原始调用栈信息
			LOGGER.error("execption get while regist collector to Shcdr, e: ", e);
			// Leaving the flag false on a ServiceException lets the next registCollector call
			// retry.
			setRegisterOK(false);
		}
	}


	/**
	 * 处理控制器采集引擎批量拉通的场景
	 * @param colType
	 * @param scopelist
	 * @throws ServiceException
	 */
	private void doRegCtrlCollector(int colType, List<ColScope> scopelist) throws ServiceException {
		// An empty scope list returns without setting the flag, so the instance stays
		// unregistered.
		if (scopelist.isEmpty()) {
			LOGGER.error("collector scope is empty");
			return;
		}
		
		//批量拉通不带scopeid，不实现ne scope
		CollectorScope collectorscope = new CollectorScope();
		//暂时取第一个scope中的第一个资源的厂商作为整个列表的厂商
		collectorscope.setVendor(scopelist.get(0).getResources().get(0).getLabel());
		//生成采集引擎支持的网元清单
		List<String> productlist = new ArrayList<String>(scopelist.size());
		// Collects each distinct resource type across all scopes in first-seen order; scopes with
		// types X, Y and then X give [X, Y].
		for (ColScope colScope : scopelist) {
			for (Resource res : colScope.getResources()) {
				String pdname = res.getRestype();
				if (!productlist.contains(pdname)) {
					productlist.add(res.getRestype());
				}
			}
		}
		collectorscope.setProductList(productlist);
		
		// The fresh UUID is passed to regCollector2ColSchdr and is then replaced by whatever ID
		// that call returns.
		colID = UUIDUtils.createUuid();
		setColID(AccShdrProxy.regCollector2ColSchdr(colID, collectorscope));
		setColType(colType);
		setRegisterOK(true);
	}
	
	


	/**
	 * 获取采集引擎注册ID
	 * @return
	 */
	public String getColID() {
		return colID;
	}

	public void setColID(String colID) {
		this.colID = colID;
	}


	/**
	 * 获取采集引擎类型
	 * @return
	 */
	public int getColType() {
		return colType;
	}

	public void setColType(int colType) {
		this.colType = colType;
	}
	
}
