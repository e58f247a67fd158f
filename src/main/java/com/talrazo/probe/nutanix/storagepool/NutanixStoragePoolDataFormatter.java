/*
 * Declares an empty storage pool formatter class with no members.
 */
package com.talrazo.probe.nutanix.storagepool;

public class NutanixStoragePoolDataFormatter {

}
