/**
 * XML binding of the mapping schema (JAXB, field access).
 */
@XmlAccessorType(XmlAccessType.FIELD)
package com.ralledor.col.framework.modelsupt.inf.model.msgadapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
