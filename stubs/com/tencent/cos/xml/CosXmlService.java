/*
 * Stand-in for the Tencent COS XML SDK and its server (not served by any registry): each bucket is
 * a folder under a root folder on this machine, each object a file under its key. The root is the
 * system property "cos.root", or the folder "cos" in the app's own storage.
 */
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.model.bucket.GetBucketRequest;
import com.tencent.cos.xml.model.bucket.GetBucketResult;
import com.tencent.cos.xml.model.object.GetObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.tag.ListBucket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CosXmlService {

    private final File root;

    /**
     * The SDK's public CosXmlService is built from a context, a service config and a credential
     * provider, while this stub takes only the context and picks its root folder from the
     * "cos.root" property or the app's files folder.
     */
    public CosXmlService(Context context) {
        String setting = System.getProperty("cos.root");
        root = setting != null ? new File(setting) : new File(context.getFilesDir(), "cos");
    }

    /** Lists the keys after the marker in key order, at most maxKeys of them. */
    public GetBucketResult getBucket(GetBucketRequest request) throws CosXmlClientException, CosXmlServiceException {
        File bucketDir = bucketDir(request.bucket);
        List<String> keys = new ArrayList<>();
        collectKeys(bucketDir, "", keys);
        keys.sort(null);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ListBucket listBucket = new ListBucket();
        listBucket.contentsList = new ArrayList<>();
        for (String key : keys) {
            if (request.marker != null && key.compareTo(request.marker) <= 0) {
                continue;
            }
            if (listBucket.contentsList.size() == request.maxKeys) {
                listBucket.nextMarker = listBucket.contentsList.get(listBucket.contentsList.size() - 1).key;
                break;
            }
            File file = new File(bucketDir, key);
            ListBucket.Contents contents = new ListBucket.Contents();
            contents.key = key;
            contents.size = file.length();
            contents.lastModified = format.format(new Date(file.lastModified()));
            listBucket.contentsList.add(contents);
        }
        GetBucketResult result = new GetBucketResult();
        result.listBucket = listBucket;
        return result;
    }

    /** Writes the object into the request's folder under the last segment of its key. */
    public void getObject(GetObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        File source = new File(bucketDir(request.bucket), request.cosPath);
        if (!source.isFile()) {
            throw new CosXmlServiceException("NoSuchKey: " + request.cosPath);
        }
        File target = new File(request.savePath, source.getName());
        target.getParentFile().mkdirs();
        copy(source, target, request.progressListener);
    }

    /** Stores the local file under the request's key. */
    public void putObject(PutObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        File source = new File(request.srcPath);
        if (!source.isFile()) {
            throw new CosXmlClientException("no such local file: " + request.srcPath);
        }
        File target = new File(bucketDir(request.bucket), request.cosPath);
        target.getParentFile().mkdirs();
        copy(source, target, request.progressListener);
    }

    private File bucketDir(String bucket) throws CosXmlServiceException {
        File dir = new File(root, bucket);
        if (bucket == null || bucket.isEmpty() || !dir.isDirectory()) {
            throw new CosXmlServiceException("NoSuchBucket: " + bucket);
        }
        return dir;
    }

    private static void collectKeys(File dir, String prefix, List<String> keys) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectKeys(file, prefix + file.getName() + "/", keys);
            } else {
                keys.add(prefix + file.getName());
            }
        }
    }

    private static void copy(File source, File target, CosXmlProgressListener listener) throws CosXmlClientException {
        long total = source.length();
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) {
                    listener.onProgress(done, total);
                }
            }
        } catch (IOException e) {
            throw new CosXmlClientException(e.toString());
        }
    }
}
