/*
 * Setters store their argument as it is, null included, and null is only mapped when read. A field
 * that was never set and one set to null therefore look the same to callers. Flags are compared
 * with "1" by equals, so null, "true" or " 1" all read as false.
 */
package com.cyrotor.approval.web;

/**
 * One Field element of a server answer: its attributes and its text value. String getters never
 * return null; the "1" flags are read by isNecessary, canEdit and isCommentNecessary.
 */
public class Field {
    private String label;
    private String name;
    private String selected;
    private String value;
    private String backgroundColor;
    private String commentNecessary;
    private String edit;
    private String editStyle;
    private String sourceData;
    private String necessary;
    private String parentFieldName;
    private String searchKey;
    private String keyValue;
    private String fileType;
    private String fileSize;

    /**
     * The single place where null becomes the empty string; the String getters go through it.
     */
    private static String notNull(String s) {
        return s == null ? "" : s;
    }

    public String getLabel() {
        return notNull(label);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return notNull(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getValue() {
        return notNull(value);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getBackgroundColor() {
        return notNull(backgroundColor);
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setCommentNecessary(String commentNecessary) {
        this.commentNecessary = commentNecessary;
    }

    public boolean isCommentNecessary() {
        // Putting the literal first makes a null flag read as false without a null check.
        return "1".equals(commentNecessary);
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }

    public boolean canEdit() {
        return "1".equals(edit);
    }

    public String getEditStyle() {
        return notNull(editStyle);
    }

    public void setEditStyle(String editStyle) {
        this.editStyle = editStyle;
    }

    public void setSourceData(String sourceData) {
        this.sourceData = sourceData;
    }

    public void setNecessary(String necessary) {
        this.necessary = necessary;
    }

    public boolean isNecessary() {
        return "1".equals(necessary);
    }

    public String getParentFieldName() {
        return notNull(parentFieldName);
    }

    public void setParentFieldName(String parentFieldName) {
        this.parentFieldName = parentFieldName;
    }

    /**
     * True for any non-empty text, spaces included, since only the length after notNull is tested.
     */
    public boolean hasParentFieldName() {
        return getParentFieldName().length() > 0;
    }

    public String getSearchKey() {
        return notNull(searchKey);
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getKeyValue() {
        return notNull(keyValue);
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    public String getFileType() {
        return notNull(fileType);
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Kept as text and not parsed here, so an empty or non-numeric size reaches the caller as it
     * is.
     */
    public String getFileSize() {
        return notNull(fileSize);
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}
