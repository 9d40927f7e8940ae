/*
 * Extends Fields, so it holds a header Field and field children as well as its own attributes and
 * a list of row Fields. The String getters map null to the empty string, except getCount. getCount
 * keeps null to mean not yet counted, and hasCount tests exactly that. copyWithBaseInfo shares the
 * header Field object with the original rather than copying it.
 */
package com.cyrotor.approval.web;

import com.cyrotor.approval.Approval;

import java.util.ArrayList;
import java.util.List;

/**
 * A GroupData element: its attributes, its own fields (GroupFields) and its rows (GroupRows). The
 * count is set by the screens once the server has counted the group's items.
 */
public class GroupData extends Fields {
    private String label;
    private String name;
    private String dataType;
    private String url;
    private String backgroundColor;
    private String count;
    private List<Fields> rows = new ArrayList<Fields>();

    public String getLabel() {
        return label == null ? "" : label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType == null ? "" : dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getBackgroundColor() {
        // Converted by Approval.hexStrToColor on every call; the result is not cached.
        return Approval.hexStrToColor(backgroundColor);
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getCount() {
        // May be null, so callers check hasCount first.
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public boolean hasCount() {
        return count != null;
    }

    public void addRow(Fields row) {
        rows.add(row);
    }

    public List<Fields> getRows() {
        return rows;
    }

    public int getRowSize() {
        return rows.size();
    }

    /**
     * The same attributes and fields header, no rows and no fields.
     */
    @Override
    public GroupData copyWithBaseInfo() {
        // The copy starts with empty row and field lists. It shares the header Field with the
        // original, so a change to the header through the copy also shows in the original.
        GroupData copy = new GroupData();
        copy.field = field;
        copy.label = label;
        copy.name = name;
        copy.dataType = dataType;
        copy.url = url;
        copy.backgroundColor = backgroundColor;
        // count is copied too, so a copy made after counting still reports hasCount.
        copy.count = count;
        return copy;
    }
}
