/*
 * Lists the two kinds of remote entity a node can wrap.
 */
package com.rentaria.filesystem.odata;

public enum EntityType {
	File, Tag
}
