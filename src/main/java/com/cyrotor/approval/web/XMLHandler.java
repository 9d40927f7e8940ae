/*
 * Turns SAX parse events into one WebResult. Top-level elements such as ErrorFlag set the reply's
 * status fields, and each GroupData element becomes a group added to that result, filled from its
 * nested Fields, GroupFields and Field elements. startElement creates objects and copies
 * attributes, characters collects text into a shared buffer, and endElement reads that buffer and
 * clears it. The current group, row and field are kept in fields, so each child element attaches
 * to the most recently opened parent. Call getResult after parsing has finished.
 */
package com.cyrotor.approval.web;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {

    private WebResult result;
    /**
     * Set between a GroupData start tag and its end tag; while set, status elements are ignored.
     * The flag does not count nesting, so an inner GroupData closing would also end handling of
     * the outer one.
     */
    private boolean inGroupData;

    // Temp
    private GroupData groupData;

    /**
     * The target for Field elements: a new Fields for each Fields element, or the group itself for
     * GroupFields. That assignment requires GroupData to be assignable to Fields.
     */
    private Fields fields;

    private Field field;

    /**
     * One buffer shared by all elements, cleared only in endElement. Text that comes before a
     * child's start tag is joined to the child's text, and trim removes the whitespace between
     * tags.
     */
    private StringBuilder sb = new StringBuilder();

    public XMLHandler() {
        this.result = new WebResult();
    }

    @Override
    public void startDocument() throws SAXException {
        // Only the buffer is reset. result is created once in the constructor, so parsing a second
        // document with the same handler adds its groups to the same result.
        this.sb = new StringBuilder();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // A Field attaches to the last Fields or GroupFields seen. Until one of those has
        // appeared, fields is null.
        if (inGroupData) {
            if (localName.equals("Field")) {
                this.field = new Field();
                this.fields.addField(field);
                setAttrForField(this.field, attributes);
            } else if (localName.equals("Fields")) {
                this.fields = new Fields();
                groupData.addRow(fields);
                // The attributes of a Fields element go onto the Field returned by getField, not
                // onto a new entry in its list.
                setAttrForField(this.fields.getField(), attributes);
            } else if (localName.equals("GroupRows")) {
            } else if (localName.equals("GroupFields")) {
                this.fields = this.groupData;
                setAttrForField(this.fields.getField(), attributes);
            }
        } else {
            if (localName.equals("GroupData")) {
                inGroupData = true;
                groupData = new GroupData();
                // The group is added to the result at once, before its children are parsed. A
                // group with no attributes keeps its defaults.
                if (attributes.getLength() > 0) {
                    setAttrForGroupData(this.groupData, attributes);
                }
                this.result.add(groupData);
            }
        }
    }

    /**
     * Attribute names are matched exactly against local names, which SAX parsers fill only when
     * namespace processing is on. Unknown names are skipped.
     */
    public void setAttrForField(Field field, Attributes attributes) {
        int count = attributes.getLength();

        for (int i = 0; i < count; i++) {
            String localName = attributes.getLocalName(i);
            if (localName.equals("Label")) {
                field.setLabel(attributes.getValue(i));
            } else if (localName.equals("FieldName")) {
                field.setName(attributes.getValue(i));
            } else if (localName.equals("Selected")) {
                field.setSelected(attributes.getValue(i));
            } else if (localName.equals("Value")) {
                field.setValue(attributes.getValue(i));
            } else if (localName.equals("BackgroundColor")) {
                field.setBackgroundColor(attributes.getValue(i));
            } else if (localName.equals("CommentNecessary")) {
                field.setCommentNecessary(attributes.getValue(i));
            } else if (localName.equals("Edit")) {
                field.setEdit(attributes.getValue(i));
            } else if (localName.equals("EditStyle")) {
                field.setEditStyle(attributes.getValue(i));
            } else if (localName.equals("SourceData")) {
                field.setSourceData(attributes.getValue(i));
            } else if (localName.equals("Necessary")) {
                field.setNecessary(attributes.getValue(i));
            } else if (localName.equals("ParentFieldName")) {
                field.setParentFieldName(attributes.getValue(i));
            } else if (localName.equals("SearchKey")) {
                field.setSearchKey(attributes.getValue(i));
            } else if (localName.equals("KeyValue")) {
                field.setKeyValue(attributes.getValue(i));
            } else if (localName.equals("FileType")) {
                field.setFileType(attributes.getValue(i));
            } else if (localName.equals("FileSize")) {
                field.setFileSize(attributes.getValue(i));
            }
        }
    }

    public void setAttrForGroupData(GroupData groupData, Attributes attributes) {
        int count = attributes.getLength();

        for (int i = 0; i < count; i++) {
            String localName = attributes.getLocalName(i);
            if (localName.equals("Label")) {
                groupData.setLabel(attributes.getValue(i));
            } else if (localName.equals("DataType")) {
                groupData.setDataType(attributes.getValue(i));
            } else if (localName.equals("BackgroundColor")) {
                groupData.setBackgroundColor(attributes.getValue(i));
            } else if (localName.equals("FieldName")) {
                groupData.setName(attributes.getValue(i));
            } else if (localName.equals("WebServiceURL")) {
                groupData.setUrl(attributes.getValue(i));
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Inside a group, only Field text is read; any other text there is dropped when the buffer
        // is cleared below.
        if (localName.equals("GroupData")) {
            inGroupData = false;
        } else {
            if (inGroupData) {
                // A Field with no text keeps the value that its Value attribute gave.
                if (localName.equals("Field") && sb.toString().trim().length() > 0) {
                    this.field.setValue(sb.toString().trim());
                }
            } else {
                // Status elements count only outside GroupData. Each stores trimmed text, so an
                // ErrorFlag of " 0 " is stored as "0", which isSuccess accepts.
                if (localName.equals("ErrorFlag")) {
                    result.setFlag(sb.toString().trim());
                } else if (localName.equals("ErrorDescription")) {
                    result.setDescription(sb.toString().trim());
                } else if (localName.equals("ErrorMustShow")) {
                    result.setMustShow(sb.toString().trim());
                } else if (localName.equals("Result")) {
                    result.setResult(sb.toString().trim());
                } else if (localName.equals("FlagLogin")) {
                    result.setRelogin(sb.toString().trim());
                } else if (localName.equals("HaveNewVersion")) {
                    result.setHaveNewVersion(sb.toString().trim());
                } else if (localName.equals("AppDownloadURL")) {
                    result.setAppDownloadURL(sb.toString().trim());
                } else if (localName.equals("LoginUserName")) {
                    result.setLoginUserName(sb.toString().trim());
                } else if (localName.equals("UpdatePrompt")) {
                    result.setUpdatePrompt(sb.toString().trim());
                } else if (localName.equals("TrustDeviceNo")) {
                    result.setTrustDeviceNo(sb.toString().trim());
                } else if (localName.equals("UserAgreementURL")) {
                    result.setUserAgreementURL(sb.toString().trim());
                } else if (localName.equals("PrivacyPolicyURL")) {
                    result.setPrivacyPolicyURL(sb.toString().trim());
                }
            }
        }
        // Clearing here keeps each element's text out of the next element's value. Without it,
        // ErrorDescription would also hold the ErrorFlag text that came before it.
        if (sb.length() > 0) sb.delete(0, sb.length());
    }

    public WebResult getResult() {
        return this.result;
    }
}
