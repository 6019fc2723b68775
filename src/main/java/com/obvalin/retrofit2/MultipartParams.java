package com.obvalin.retrofit2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Parts of a multipart request: text values and files.
 */
public class MultipartParams {

    private static final MediaType TEXT = MediaType.parse("text/plain");
    private static final MediaType FILE = MediaType.parse("application/octet-stream");

    private final Map<String, RequestBody> map;

    private MultipartParams(Builder builder) {
        map = builder.map;
    }

    public Map<String, RequestBody> getMap() {
        return map;
    }

    public static class Builder {

        private final Map<String, RequestBody> map = new HashMap<>();

        /**
         * A null value leaves the part out of the request.
         */
        public Builder add(String key, Object value) {
            if (value != null) {
                map.put(key, RequestBody.create(TEXT, String.valueOf(value)));
            }
            return this;
        }

        /**
         * The file name rides in the part's name, as a part map only names its parts.
         */
        public Builder addFile(String key, File file) {
            if (file != null) {
                map.put(key + "\"; filename=\"" + file.getName(), RequestBody.create(FILE, file));
            }
            return this;
        }

        public MultipartParams build() {
            return new MultipartParams(this);
        }
    }
}
