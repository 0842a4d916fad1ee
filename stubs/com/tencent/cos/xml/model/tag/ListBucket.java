/* Part of the COS SDK stand-in (see CosXmlService): one page of a listing. */
package com.tencent.cos.xml.model.tag;

import java.util.List;

public class ListBucket {
    public List<Contents> contentsList;
    /** The key to list after for the next page; null on the last page. */
    public String nextMarker;

    public static class Contents {
        public String key;
        public long size;
        /** yyyy-MM-dd'T'HH:mm:ss.SSS'Z' */
        public String lastModified;
    }
}
