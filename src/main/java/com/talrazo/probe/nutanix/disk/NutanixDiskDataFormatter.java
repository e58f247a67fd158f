/*
 * Declares an empty public class in the disk package, with no fields or methods.
 */
package com.talrazo.probe.nutanix.disk;

public class NutanixDiskDataFormatter {

}
