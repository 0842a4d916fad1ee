/* Part of the COS SDK stand-in (see CosXmlService): one page of a bucket listing. */
package com.tencent.cos.xml.model.bucket;

import com.tencent.cos.xml.model.CosXmlRequest;

public class GetBucketRequest extends CosXmlRequest {
    public long maxKeys = 1000;
    public String marker;

    public GetBucketRequest(String bucket) {
        super(bucket);
    }

    public void setMaxKeys(long maxKeys) {
        this.maxKeys = maxKeys;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }
}
