// ksoap2 stand-in: a small working replacement of the SOAP library with only what the app calls.
package org.ksoap2.serialization;

/** One named argument of a SOAP call. */
public class PropertyInfo {

    String name;
    Object value;
    Object type = String.class;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
