package com.obvalin.model.subtask;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of a "Table" custom field: its columns and its rows of cells.
 */
public class TableData {

    private List<Head> head = new ArrayList<>();
    private List<List<Body>> body = new ArrayList<>();

    public List<Head> getHead() {
        return head;
    }

    public List<List<Body>> getBody() {
        return body;
    }

    public void addHead(Head head) {
        this.head.add(head);
    }

    public void addBody(List<Body> row) {
        body.add(row);
    }
}
