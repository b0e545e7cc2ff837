/*
 * Enum of three states: FALSE and two others, NORMAL and ABNORMAL.
 */
package com.lannotix.wcmapp3.baseItems;

public enum Tristate {
	   FALSE,
	   NORMAL,
	   ABNORMAL
	}
