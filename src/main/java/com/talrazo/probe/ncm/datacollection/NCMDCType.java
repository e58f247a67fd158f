/*
 * Four constants naming kinds of NCM data collection, with no behaviour attached.
 */
package com.talrazo.probe.ncm.datacollection;

public enum NCMDCType {
    ALL_DEVICES_DC,
    SPECIFIC_DEVICE_DC,
    SPECIFIC_DEVICE_NO_BACKUP_MSG_ONLY,
    SPECIFIC_DEVICE_RESTORE_DC
}
