/* Part of the COS SDK stand-in (see CosXmlService): what every request holds. */
package com.tencent.cos.xml.model;

import java.util.Set;

public abstract class CosXmlRequest {
    public final String bucket;

    protected CosXmlRequest(String bucket) {
        this.bucket = bucket;
    }

    /** Signing is the server's business; the folder buckets need none. */
    public void setSign(long signDuration, Set<String> headerKeys, Set<String> queryParameterKeys) {
    }
}
