package com.obvalin.customview;

import android.content.Context;
import android.view.View;

import com.obvalin.R;
import com.obvalin.model.AddBarcodeItem;

/**
 * A barcode row of the task screen: typed in, or scanned with the row's scan button, then saved
 * like a note.
 */
public class AddBarcodeView extends AddNotesView {

    private final View tvScan;

    public AddBarcodeView(Context context) {
        super(context);
        tvScan = view.findViewById(R.id.tvScan);
        tvScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setBarcodeView(view);
                activity.setBarcodeRequestCode(523);
                activity.openScanner();
            }
        });
    }

    @Override
    String kind() {
        return "barcode";
    }

    @Override
    void remove() {
        activity.removeBarcode(view);
    }

    @Override
    void setEditing(boolean editing) {
        super.setEditing(editing);
        tvScan.setVisibility(editing ? View.VISIBLE : View.GONE);
    }

    public View render(AddBarcodeItem item) {
        return super.render(item);
    }

    /**
     * Saves a scanned value into this row.
     */
    public void addNote(AddBarcodeItem item) {
        etValue.setText(item.getNote());
        save();
    }
}
