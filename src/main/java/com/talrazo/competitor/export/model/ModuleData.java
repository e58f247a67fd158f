/*
 * Marker interface with no methods, grouping module payload types.
 */
package com.talrazo.competitor.export.model;

public interface ModuleData {
}
