/* Part of the COS SDK stand-in (see CosXmlService): what the server refuses. */
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {
    public CosXmlServiceException(String message) {
        super(message);
    }
}
