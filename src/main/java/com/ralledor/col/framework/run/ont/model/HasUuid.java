/*
 * Lets model objects such as Ont expose their string identifier through getUuid.
 */
package com.ralledor.col.framework.run.ont.model;

public interface HasUuid {

    String getUuid();
}
