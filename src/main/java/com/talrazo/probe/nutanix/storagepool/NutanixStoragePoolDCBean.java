/*
 * Declares an empty storage pool bean class with no fields or methods.
 */
package com.talrazo.probe.nutanix.storagepool;

public class NutanixStoragePoolDCBean {

}
