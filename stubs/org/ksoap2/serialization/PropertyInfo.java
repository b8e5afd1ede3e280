/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.PropertyInfo (the library is not
 * available here): one named request parameter, with the members the app calls.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    private String name;
    private Object value;
    private Object type;

    public PropertyInfo() {
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Object getValue() { return value; }

    public void setValue(Object value) { this.value = value; }

    public void setType(Object type) { this.type = type; }

    public String toString() { return name + " : " + value; }
}
