/* Part of the COS SDK stand-in (see CosXmlService). */
package com.tencent.cos.xml.listener;

public interface CosXmlProgressListener {
    void onProgress(long complete, long target);
}
