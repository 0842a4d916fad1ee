/* Part of the COS SDK stand-in (see CosXmlService). */
package com.tencent.cos.xml.model.bucket;

import com.tencent.cos.xml.model.tag.ListBucket;

public class GetBucketResult {
    public ListBucket listBucket;
}
