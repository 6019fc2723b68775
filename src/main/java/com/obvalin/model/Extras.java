package com.obvalin.model;

/**
 * Extra documents of a task; here its invoice as HTML.
 */
public class Extras extends GsonParcelable {

    public static final Creator<Extras> CREATOR = creator(Extras.class);

    private String invoice_html;

    /**
     * Null or empty when the task has no invoice.
     */
    public String getInvoice_html() {
        return invoice_html;
    }

    public void setInvoice(String invoice_html) {
        this.invoice_html = invoice_html;
    }
}
