// Stand-in for the phone-number auth SDK's AuthUIConfig: the look of the sign-in page, kept as name/value settings.
package com.mobile.auth.gatewayauth;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps each setting under its setter's name in an insertion-ordered map that create() hands to
 * the config as is. In this stub's page only the String values of LogBtnText and SwitchAccText are
 * read back, so colours, offsets, sizes, dialog and orientation settings change nothing, unlike
 * the SDK, which applies them to its authorisation page.
 */
public class AuthUIConfig {
    final Map<String, Object> settings;

    private AuthUIConfig(Map<String, Object> settings) {
        this.settings = settings;
    }

    public static class Builder {
        private final Map<String, Object> settings = new LinkedHashMap<>();

        public Builder setAppPrivacyOne(String name, String url) {
            settings.put("AppPrivacyOne", new String[]{name, url});
            return this;
        }

        public Builder setWebNavColor(int v) {
            settings.put("WebNavColor", v);
            return this;
        }

        public Builder setWebViewStatusBarColor(int v) {
            settings.put("WebViewStatusBarColor", v);
            return this;
        }

        public Builder setNumFieldOffsetY(int v) {
            settings.put("NumFieldOffsetY", v);
            return this;
        }

        public Builder setLogBtnOffsetY(int v) {
            settings.put("LogBtnOffsetY", v);
            return this;
        }

        public Builder setSwitchOffsetY(int v) {
            settings.put("SwitchOffsetY", v);
            return this;
        }

        public Builder setLogBtnHeight(int v) {
            settings.put("LogBtnHeight", v);
            return this;
        }

        public Builder setLogBtnTextSize(int v) {
            settings.put("LogBtnTextSize", v);
            return this;
        }

        public Builder setSwitchAccTextSize(int v) {
            settings.put("SwitchAccTextSize", v);
            return this;
        }

        public Builder setNavReturnHidden(boolean v) {
            settings.put("NavReturnHidden", v);
            return this;
        }

        public Builder setLogBtnText(String v) {
            settings.put("LogBtnText", v);
            return this;
        }

        public Builder setSwitchAccText(String v) {
            settings.put("SwitchAccText", v);
            return this;
        }

        public Builder setLogBtnTextColor(int v) {
            settings.put("LogBtnTextColor", v);
            return this;
        }

        public Builder setPageBackgroundPath(String v) {
            settings.put("PageBackgroundPath", v);
            return this;
        }

        public Builder setLogBtnBackgroundPath(String v) {
            settings.put("LogBtnBackgroundPath", v);
            return this;
        }

        public Builder setVendorPrivacyPrefix(String v) {
            settings.put("VendorPrivacyPrefix", v);
            return this;
        }

        public Builder setVendorPrivacySuffix(String v) {
            settings.put("VendorPrivacySuffix", v);
            return this;
        }

        public Builder setSloganHidden(boolean v) {
            settings.put("SloganHidden", v);
            return this;
        }

        public Builder setDialogWidth(int v) {
            settings.put("DialogWidth", v);
            return this;
        }

        public Builder setDialogHeight(int v) {
            settings.put("DialogHeight", v);
            return this;
        }

        public Builder setDialogBottom(boolean v) {
            settings.put("DialogBottom", v);
            return this;
        }

        public Builder setDialogAlpha(float v) {
            settings.put("DialogAlpha", v);
            return this;
        }

        public Builder setCheckboxHidden(boolean v) {
            settings.put("CheckboxHidden", v);
            return this;
        }

        public Builder setWebNavTextSize(int v) {
            settings.put("WebNavTextSize", v);
            return this;
        }

        public Builder setScreenOrientation(int v) {
            settings.put("ScreenOrientation", v);
            return this;
        }

        public AuthUIConfig create() {
            return new AuthUIConfig(settings);
        }
    }
}
