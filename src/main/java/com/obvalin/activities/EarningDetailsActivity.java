/*
 * Lists the formula fields of a task's earnings report, one text row per field, under a title and
 * the task id taken from the intent.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Breakdown of a completed task's money: the agent's earning (driver formula fields) or, when
 * "show_details" is the pricing title, the customer's price (customer formula fields).
 */
public class EarningDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earning_details);
        JobEarningsReport report = getIntent().getParcelableExtra(JobEarningsReport.class.getName());
        // The title also picks the list below, so the extra must equal the pricing-details string
        // exactly for the customer fields to show.
        String title = Utils.assign(getIntent().getStringExtra("show_details"), getString(R.string.earning_details));
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        ((TextView) findViewById(R.id.tvTaskId)).setText(getString(R.string.task_id_text, getIntent().getStringExtra("task_id")));
        // No report gives no rows; any title other than the pricing one shows the agent's fields.
        ArrayList<JobEarningsReport.FormulaField> fields = report == null ? null
                : title.equals(getString(R.string.pricing_details)) ? report.getCustomer_formula_fields() : report.getFormula_fields();
        LinearLayout llFields = findViewById(R.id.llFields);
        if (fields != null) {
            for (JobEarningsReport.FormulaField field : fields) {
                // The row layout's root must be a TextView. It is inflated against llFields to get
                // its layout params, then attached with addView.
                TextView row = (TextView) LayoutInflater.from(this).inflate(R.layout.item_earning_field, llFields, false);
                row.setText(getString(R.string.earning_field_text, Utils.assign(field.getDisplay_name()), Utils.assign(field.getValue())));
                llFields.addView(row);
            }
        }
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
