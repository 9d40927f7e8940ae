/*
 * Collects named string fields and writes them as flat XML elements for the SOAP bodies that
 * WebClient builds. Each field has a flag chosen by the setter: setFieldWithEncoding escapes the
 * value through WebClient.encodeString, and setField writes it unchanged.
 */
package com.cyrotor.approval.web;

import java.util.HashMap;
import java.util.Map;

public class WebParams {
    public static final String DEFAULT_ROOT_NAME = "r";

    private String rootName;
    private HashMap<String, String> fields = new HashMap<String, String>();
    private HashMap<String, Boolean> encodingMap = new HashMap<String, Boolean>();

    public void setField(String name, String val) {
        this.fields.put(name, val);
        // Setting a name again replaces its value and resets its flag to unescaped.
        encodingMap.put(name, false);
    }

    public void setFieldWithEncoding(String name, String val) {
        this.fields.put(name, val);
        encodingMap.put(name, true);
    }

    public String getField(String name) {
        return fields.get(name);
    }

    public void removeField(String name) {
        // The encoding flag stays, but toXML only reads flags for keys that are still in fields.
        fields.remove(name);
    }

    public void removeAllField() {
        fields.clear();
    }

    public int getFieldCount() {
        return fields.size();
    }

    public String getRootName() {
        return rootName;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    public WebParams() {

    }

    public String toXML() {
        return toXML(this.rootName);
    }

    /**
     * A null root becomes "r", "" gives no wrapper element, and any other value wraps the fields.
     * Fields come out in HashMap order, not insertion order.
     */
    public String toXML(String root) {
        if (root == null) {
            root = DEFAULT_ROOT_NAME;
        }
        StringBuilder sb = new StringBuilder("");

        if (!"".equals(root)) {
            sb.append("<").append(root).append(">");
        }
        for (Map.Entry<String, String> item : fields.entrySet()) {
            if (encodingMap.get(item.getKey()) != null && encodingMap.get(item.getKey())) {
                sb.append("<").append(item.getKey()).append(">").append(WebClient.encodeString(item.getValue()))
                    .append("</").append(item.getKey()).append(">");
            } else {
                sb.append("<").append(item.getKey()).append(">").append(item.getValue()).append("</")
                    .append(item.getKey()).append(">");
            }
        }
        if (!"".equals(root)) {
            sb.append("</").append(root).append(">");
        }

        return sb.toString();
    }
}
