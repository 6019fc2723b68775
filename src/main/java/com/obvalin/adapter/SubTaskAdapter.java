/*
 * Renders a table as one vertical LinearLayout per row, with a label and an EditText for each
 * cell, plus an optional footer item that adds a row. Rows and columns are lists shared with the
 * SubTaskActivity host. Edits are written straight into the Body objects, so the host reads them
 * from those same lists. The footer exists only while some cell is editable, and getItemCount and
 * getItemViewType both work this out from the rows on every call.
 */
package com.obvalin.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.SubTaskActivity;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.Head;
import com.obvalin.utility.Utils;

import java.util.List;

/**
 * The rows of a table field, each cell under its column's label. Cells the host made editable,
 * in editable columns, take the agent's edit as their updated value; the host saves them. While
 * the table is edited, a last item adds an editable row through the host.
 */
public class SubTaskAdapter extends RecyclerView.Adapter<SubTaskAdapter.ViewHolder> {

    private final SubTaskActivity activity;
    private final List<List<Body>> rows;
    private final List<Head> heads;

    public SubTaskAdapter(SubTaskActivity activity, List<List<Body>> rows, List<Head> heads) {
        this.activity = activity;
        this.rows = rows;
        this.heads = heads;
    }

    /**
     * The adapter sends nothing itself, so it never holds an update in flight.
     */
    public boolean getStatus() {
        return false;
    }

    /**
     * Returns true as soon as any cell in any row is editable, and false with no rows or none
     * editable. It scans the rows on every call.
     */
    private boolean isEditing() {
        for (List<Body> row : rows) {
            for (Body cell : row) {
                if (cell.isEditable()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // Position rows.size() lies past the last data row, so it can only be the footer; for
        // example, with 3 rows, position 3 is type 1.
        return position == rows.size() ? 1 : 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            TextView addRow = new TextView(activity, null, 0, R.style.TaskAction);
            addRow.setText(R.string.add_row_text);
            addRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Assumes the host appends the new row to this same rows list, because the
                    // next step marks the last row's cells editable.
                    activity.addRow();
                    for (Body cell : rows.get(rows.size() - 1)) {
                        cell.setEditable(true);
                    }
                    // A full refresh is used because the item count grows and the footer moves
                    // down one place.
                    notifyDataSetChanged();
                }
            });
            return new ViewHolder(addRow);
        }
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        // 12dp is converted to pixels for the device density and applied on all four sides.
        int padding = Utils.convertDpToPixels(activity, 12);
        row.setPadding(padding, padding, padding, padding);
        // Set in code because the row is built without a layout file; its width fills the list.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (position == rows.size()) {
            return;
        }
        LinearLayout row = (LinearLayout) holder.itemView;
        // A recycled row still holds the previous row's cells, so they are cleared before the new
        // ones are added.
        row.removeAllViews();
        List<Body> cells = rows.get(position);
        for (int i = 0; i < cells.size(); i++) {
            final Body cell = cells.get(i);
            View view = LayoutInflater.from(activity).inflate(R.layout.item_sub_task_cell, row, false);
            ((TextView) view.findViewById(R.id.tvCustomFieldLabel)).setText(Utils.assign(cell.getHead()));
            EditText etValue = view.findViewById(R.id.etCustomFieldValue);
            etValue.setText(Utils.assign(cell.getUpdatedValue(), "", cell.getVal("")));
            // A cell is enabled only if both the cell and its column are editable. Cells past the
            // end of heads stay read-only; for example, with 2 heads the cell at index 2 is
            // disabled.
            etValue.setEnabled(cell.isEditable() && i < heads.size() && heads.get(i).isEditable());
            // The watcher is added after setText so that filling the field does not write back
            // into the cell. Each bind inflates fresh EditTexts, so watchers never pile up on one
            // view.
            etValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    cell.setUpdatedValue(s.toString());
                }
            });
            row.addView(view);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size() + (isEditing() ? 1 : 0);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
