package com.obvalin.model;

import java.util.ArrayList;

/**
 * The report of a completed task: distance, duration, the agent's total and the formula fields
 * of the agent's earning and of the customer's price.
 */
public class JobEarningsReport extends GsonParcelable {

    public static final Creator<JobEarningsReport> CREATOR = creator(JobEarningsReport.class);

    private String total_distance;
    private String total_duration;
    private String total_fields;
    private ArrayList<FormulaField> formula_fields;
    private ArrayList<FormulaField> customer_formula_fields;

    public String getTotal_distance() {
        return total_distance;
    }

    public String getTotal_duration() {
        return total_duration;
    }

    public String getTotal_fields() {
        return total_fields;
    }

    public ArrayList<FormulaField> getFormula_fields() {
        return formula_fields;
    }

    public ArrayList<FormulaField> getCustomer_formula_fields() {
        return customer_formula_fields;
    }

    public boolean hasFormulaFields() {
        return formula_fields != null && !formula_fields.isEmpty();
    }

    public boolean hasCustomerFormulaFields() {
        return customer_formula_fields != null && !customer_formula_fields.isEmpty();
    }

    /**
     * One line of a breakdown: what it is and its amount.
     */
    public static class FormulaField {

        private String display_name;
        private String value;

        public String getDisplay_name() {
            return display_name;
        }

        public String getValue() {
            return value;
        }
    }
}
