package com.obvetro.widget.picedit;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything drawn on a {@link PictureEditView}: doodle and mosaic strokes in drawing order, the
 * undo stack of strokes, and the text stickers.
 */
public class EditState {
    public final List<EditItem> undoStack = new ArrayList<EditItem>();
    public final List<EditItem> doodles = new ArrayList<EditItem>();
    public final List<EditItem> mosaics = new ArrayList<EditItem>();
    public final List<TextStickerView> stickers = new ArrayList<TextStickerView>();

    /** A finished stroke: drawn, and the next one undo removes. */
    void add(EditItem item) {
        if (item.mode == EditMode.DOODLE) {
            doodles.add(item);
        } else if (item.mode == EditMode.MOSAIC) {
            mosaics.add(item);
        }
        undoStack.add(item);
    }

    public void addSticker(TextStickerView sticker) {
        stickers.add(sticker);
    }
}
