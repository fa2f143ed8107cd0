/*
 * Menu entry for one card or document type; the constructor picks the icon and title resources
 * shown for that type.
 */
package com.lz.qscanner.model;

import com.lz.qscanner.R;

public final class CardItem extends MenuItem2 {
    public enum CardType {
        IDCard, // 身份证
        BankCard, // 银行卡
        BusinessLicense, // 营业执照
        Passport, // 护照
        VehicleLicense, // 行驶证
        DriverLicense // 驾驶证
    }

    /**
     * Each of the six constants has its own branch, so every non-null type sets both ids, while a
     * null type throws on ordinal(). Mind the near-identical names: VehicleLicense uses the
     * driving_license resources and DriverLicense the driver_license ones.
     */
    public CardItem(CardType type) {
        this.cardType = type;
        if (type.ordinal() == CardType.IDCard.ordinal()) {
            this.iconRes = R.drawable.card_id;
            this.titleRes = R.string.card_id;
        } else if (type.ordinal() == CardType.BankCard.ordinal()) {
            this.iconRes = R.drawable.card_bank;
            this.titleRes = R.string.card_bank;
        } else if (type.ordinal() == CardType.BusinessLicense.ordinal()) {
            this.iconRes = R.drawable.card_business_license;
            this.titleRes = R.string.card_business_license;
        } else if (type.ordinal() == CardType.Passport.ordinal()) {
            this.iconRes = R.drawable.card_passport;
            this.titleRes = R.string.card_passport;
        } else if (type.ordinal() == CardType.VehicleLicense.ordinal()) {
            this.iconRes = R.drawable.card_driving_license;
            this.titleRes = R.string.card_driving_license;
        } else if (type.ordinal() == CardType.DriverLicense.ordinal()) {
            this.iconRes = R.drawable.card_driver_license;
            this.titleRes = R.string.card_driver_license;
        }
    }

    /**
     * These public fields hide the private ones in MenuItem2, so the overriding getters below are
     * what return them.
     */
    public CardType cardType;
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
