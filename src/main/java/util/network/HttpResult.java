/*
 * Holds one response's URL, raw bytes, parsed JSON and, for posts, the request body. The copy
 * constructor shares the same references.
 */
package util.network;

import java.util.Dictionary;

/**
 * HTTP result struct
 */
public class HttpResult {
    public int mID;
    public String mUrl;
    public byte[] mData;
    public Object mJson;
    Dictionary<String, Object> mPostBody;

    public HttpResult() {
    }
    public HttpResult(HttpResult res) {
        this.mUrl = res.mUrl;
        this.mData = res.mData;
        this.mJson = res.mJson;
        this.mPostBody = res.mPostBody;
        this.mID = res.mID;
    }
}
