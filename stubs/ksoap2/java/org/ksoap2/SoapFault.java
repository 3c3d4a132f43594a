// ksoap2 stand-in: a small working replacement of the SOAP library with only what the app calls.
package org.ksoap2;

import java.io.IOException;

/** A SOAP fault answered by the server. */
public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
