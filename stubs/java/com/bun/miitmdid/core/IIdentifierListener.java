/*
 * Stand-in for the MSA device-identifier SDK's com.bun.miitmdid.core.IIdentifierListener (a vendor AAR not
 * served by the package registry here): receives whether ids can be had, and their supplier.
 */
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier supplier);
}
