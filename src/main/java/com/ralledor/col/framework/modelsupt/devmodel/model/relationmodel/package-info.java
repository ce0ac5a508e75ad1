/**
 * Relations between inventory models (JAXB, field access).
 */
@XmlAccessorType(XmlAccessType.FIELD)
package com.ralledor.col.framework.modelsupt.devmodel.model.relationmodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
