// Stand-in for the Facebook Audience Network SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        private InitResult() {
        }

        /**
         * Always true here; an Audience Network result can report a failed start.
         */
        public boolean isSuccess() {
            return true;
        }

        public String getMessage() {
            return "";
        }
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        private InitSettingsBuilder() {
        }

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            InitListener listener = this.listener;
            if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onInitialized(new InitResult()));
        }
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }
}
