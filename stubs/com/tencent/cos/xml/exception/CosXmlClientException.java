/* Part of the COS SDK stand-in (see CosXmlService): a fault on this side. */
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {
    public CosXmlClientException(String message) {
        super(message);
    }
}
