package com.obvalin.model;

/**
 * A barcode on the task screen, typed in or scanned; its value is read as the note.
 */
public class AddBarcodeItem extends AddNoteItem {

    public AddBarcodeItem(String value) {
        super(value);
    }

    public AddBarcodeItem(TaskHistory taskHistory) {
        super(taskHistory);
    }
}
