/*
 * Stand-in for the MSA device-identifier SDK's com.bun.miitmdid.supplier.IdSupplier (a vendor AAR not served
 * by the package registry here): where the device's advertising ids would be read.
 */
package com.bun.miitmdid.supplier;

public interface IdSupplier {

    boolean isSupported();

    String getOAID();
}
