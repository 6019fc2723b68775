package com.obvalin.retrofit2;

import java.util.HashMap;
import java.util.Map;

/**
 * Form fields of a request, each value sent as its text.
 */
public class CommonParams {

    private final Map<String, String> map;

    private CommonParams(Builder builder) {
        map = builder.map;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public static class Builder {

        private final Map<String, String> map = new HashMap<>();

        /**
         * A null value leaves the field out of the request.
         */
        public Builder add(String key, Object value) {
            if (value != null) {
                map.put(key, String.valueOf(value));
            }
            return this;
        }

        public CommonParams build() {
            return new CommonParams(this);
        }
    }
}
