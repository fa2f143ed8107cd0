/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk, a vendor AAR not served by the package registry
 * here; its ad service is not reachable): which ad is asked for; this stand-in serves none, so it keeps nothing
 * of it.
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    private AdSlot() {
    }

    public static class Builder {

        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot();
        }
    }
}
