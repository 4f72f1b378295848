package com.ss.union.game.sdk;

/**
 * The keys the game registered with: the client key, the pay key and the Douyin client key.
 */
public class SdkParamsConfig {
    private final String clientKey;
    private final String payKey;
    private final String douyinClientKey;

    private SdkParamsConfig(Builder builder) {
        this.clientKey = builder.clientKey;
        this.payKey = builder.payKey;
        this.douyinClientKey = builder.douyinClientKey;
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getPayKey() {
        return payKey;
    }

    public String getDouyinClientKey() {
        return douyinClientKey;
    }

    public static class Builder {
        private String clientKey;
        private String payKey;
        private String douyinClientKey;

        public Builder() {
        }

        public Builder buildClientKeyForOne(String clientKey) {
            this.clientKey = clientKey;
            return this;
        }

        public Builder buildPayKeyForOne(String payKey) {
            this.payKey = payKey;
            return this;
        }

        public Builder buildClientKeyForDouYin(String douyinClientKey) {
            this.douyinClientKey = douyinClientKey;
            return this;
        }

        public SdkParamsConfig build() {
            return new SdkParamsConfig(this);
        }
    }
}
