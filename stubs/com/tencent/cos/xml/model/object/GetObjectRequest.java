/* Part of the COS SDK stand-in (see CosXmlService): download one object into a folder. */
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.model.CosXmlRequest;

public class GetObjectRequest extends CosXmlRequest {
    public final String cosPath;
    public final String savePath;
    public CosXmlProgressListener progressListener;

    public GetObjectRequest(String bucket, String cosPath, String savePath) {
        super(bucket);
        this.cosPath = cosPath;
        this.savePath = savePath;
    }

    public void setProgressListener(CosXmlProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
