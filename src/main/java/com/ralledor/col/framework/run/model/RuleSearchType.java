/*
 * Two search directions whose toString returns the same text as the constant name, DEST or SOURCE.
 */
package com.ralledor.col.framework.run.model;

public enum RuleSearchType {
    DEST("DEST"),
    SOURCE("SOURCE")
    ;
    private String name;	
	
	RuleSearchType(String name){
		this.name=name;
	}
	@Override
	public String toString() {
		return name;
	}
}
