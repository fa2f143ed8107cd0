/*
 * Menu entry for one kind of object recognition. The constructor sets its icon and title resources
 * plus a category key string. The key does not always follow the enum name, so read it from
 * category rather than deriving it from the constant's name.
 */
package com.lz.qscanner.model;

import com.lz.qscanner.R;

public final class RecognizeItem extends MenuItem2 {
    public enum RecognizeType {
        ALL,// 所有物体
        Animal, // 动物
        Plant, // 植物
        Brand, // 品牌(商标)
        Fruit, // 果蔬
        Food, // 菜
        Wine, // 红酒
        Coin, // 钱币
        Architecture // 地标建筑
    }

    /**
     * All nine constants have branches, so any non-null type sets all three fields. For example,
     * Brand gives "logo_search", Fruit gives "ingredient", Coin gives "currency" and ALL gives
     * "advanced_general". The keys are kept exactly as written, including "dishs" for Food.
     */
    public RecognizeItem(RecognizeType type) {
        this.recognizeType = type;
        if (type.ordinal() == RecognizeType.ALL.ordinal()) {
            this.iconRes = R.drawable.bdrecognize_all;
            this.titleRes = R.string.bdrecognize_all;
            this.category = "advanced_general";
        } else if (type.ordinal() == RecognizeType.Animal.ordinal()) {
            this.iconRes = R.drawable.bdrecognize_animal;
            this.titleRes = R.string.bdrecognize_animal;
            this.category = "animal";
        } else if (type.ordinal() == RecognizeType.Plant.ordinal()) {
            this.iconRes = R.drawable.bdrecognize_plant;
            this.titleRes = R.string.bdrecognize_plant;
            this.category = "plant";
        } else if (type.ordinal() == RecognizeType.Brand.ordinal()) {
            this.iconRes = R.drawable.bdrecognize_logo;
            this.titleRes = R.string.bdrecognize_logo;
            this.category = "logo_search";
        } else if (type.ordinal() == RecognizeType.Fruit.ordinal()) {
            this.iconRes = R.drawable.bdrecognize_fruit;
            this.titleRes = R.string.bdrecognize_fruit;
            this.category = "ingredient";
        } else if (type.ordinal() == RecognizeType.Food.ordinal()) {
            this.iconRes = R.drawable.bdrecognize_food;
            this.titleRes = R.string.bdrecognize_food;
            this.category = "dishs";
        } else if (type.ordinal() == RecognizeType.Wine.ordinal()) {
            this.iconRes = R.drawable.bdrecognize_wine;
            this.titleRes = R.string.bdrecognize_wine;
            this.category = "red_wine";
        } else if (type.ordinal() == RecognizeType.Coin.ordinal()) {
            this.iconRes = R.drawable.bdrecognize_money;
            this.titleRes = R.string.bdrecognize_money;
            this.category = "currency";
        } else if (type.ordinal() == RecognizeType.Architecture.ordinal()) {
            this.iconRes = R.drawable.bdrecognize_arch;
            this.titleRes = R.string.bdrecognize_arch;
            this.category = "landmark";
        }
    }

    /**
     * As in the other menu items, these public fields hide MenuItem2's private ones and are
     * returned by the overriding getters.
     */
    public RecognizeType recognizeType;
    public int iconRes;
    public int titleRes;
    /**
     * Set once in the constructor; this class never changes it afterwards.
     */
    public String category;

    @Override
    public final int getTitleRes() {
        return titleRes;
    }

    @Override
    public final int getIconRes() {
        return iconRes;
    }
}
