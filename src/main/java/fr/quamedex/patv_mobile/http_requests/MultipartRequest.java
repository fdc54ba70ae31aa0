package fr.quamedex.patv_mobile.http_requests;

import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A multipart/form-data upload: one file part and one text part per param. Tagged "default".
 */
public class MultipartRequest extends Request<NetworkResponse> {

    private final String mBoundary = "patv-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;
    private final Map<String, String> mHeaders = new HashMap<>();
    private final JSONObject mParams = new JSONObject();
    private String mPartName;
    private String mFileName;
    private String mMimeType;
    private byte[] mFileData;

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        setTag("default");
    }

    public void addHeaders(Map<String, String> headers) {
        mHeaders.putAll(headers);
    }

    public void addParams(JSONObject params) {
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                mParams.put(key, params.get(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The bitmap is sent as a JPEG. A null bitmap sends no file part.
     */
    public void setFile(String partName, Bitmap bitmap, String mimeType) {
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        mPartName = partName;
        mFileName = partName + ".jpg";
        mMimeType = mimeType;
        mFileData = out.toByteArray();
    }

    /**
     * Sends the bytes as they are (a recorded audio message), named after the part and the type.
     */
    public void setFile(String partName, byte[] data, String mimeType) {
        mPartName = partName;
        mFileName = partName + "." + mimeType.substring(mimeType.indexOf('/') + 1);
        mMimeType = mimeType;
        mFileData = data;
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            Iterator<String> keys = mParams.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                body.write(("--" + mBoundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
                        + mParams.opt(key) + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            if (mFileData != null) {
                body.write(("--" + mBoundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + mPartName + "\"; filename=\"" + mFileName + "\"\r\n"
                        + "Content-Type: " + mMimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.write(mFileData);
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            body.write(("--" + mBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        WebRequest.postUserEvent(error);
        super.deliverError(error);
    }
}
