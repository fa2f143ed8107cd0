/*
 * Menu entry for one receipt or invoice type; the constructor chooses the icon and title resources
 * for that type.
 */
package com.lz.qscanner.model;

import com.lz.qscanner.R;

public final class ReceiptItem extends MenuItem2 {
    public enum ReceiptType {
        VatInvoice, // 增值税发票
        QuotaInvoice, // 定额发票
        Invoice, // 发票
        TrainTicket, // 火车票
        TaxiReceipt, // 出租车小票
        Receipt // 票据
    }

    /**
     * Each of the six constants has a branch, so every non-null type sets both ids, while a null
     * type throws NullPointerException on ordinal(). Comparing ordinals gives the same result as
     * comparing the constants themselves.
     */
    public ReceiptItem(ReceiptType type) {
        this.receiptType = type;
        if (type.ordinal() == ReceiptType.VatInvoice.ordinal()) {
            this.iconRes = R.drawable.receipt_vat_invoice;
            this.titleRes = R.string.receipt_vat_invoice;
        } else if (type.ordinal() == ReceiptType.QuotaInvoice.ordinal()) {
            this.iconRes = R.drawable.receipt_quota_invoice;
            this.titleRes = R.string.receipt_quota_invoice;
        } else if (type.ordinal() == ReceiptType.Invoice.ordinal()) {
            this.iconRes = R.drawable.receipt_invoice;
            this.titleRes = R.string.receipt_invoice;
        } else if (type.ordinal() == ReceiptType.TrainTicket.ordinal()) {
            this.iconRes = R.drawable.receipt_train_ticket;
            this.titleRes = R.string.receipt_train_ticket;
        } else if (type.ordinal() == ReceiptType.TaxiReceipt.ordinal()) {
            this.iconRes = R.drawable.receipt_taxi_receipt;
            this.titleRes = R.string.receipt_taxi_receipt;
        } else if (type.ordinal() == ReceiptType.Receipt.ordinal()) {
            this.iconRes = R.drawable.receipt_receipt;
            this.titleRes = R.string.receipt_receipt;
        }
    }

    /**
     * These public fields hide MenuItem2's private ones, and the final getter overrides below
     * return these instead.
     */
    public ReceiptType receiptType;
    public int iconRes;
    public int titleRes;

    @Override
    public final int getTitleRes() {
        return titleRes;
    }

    @Override
    public final int getIconRes() {
        return iconRes;
    }
}
