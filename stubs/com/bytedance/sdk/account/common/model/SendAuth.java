// Stand-in for the Douyin open platform SDK (com.bytedance.sdk.account): the authorization request and its response.
package com.bytedance.sdk.account.common.model;

/**
 * Douyin login authorization.
 */
public class SendAuth {
    public static final int TYPE = 2;

    public static class Request extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Response extends BaseResp {
        /** The code the game's server exchanges for the user's login. */
        public String authCode;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
