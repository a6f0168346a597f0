/* Stand-in for the host platform: a multi-language text, here with the one language the runs use. */
package kd.bos.dataentity.entity;

import java.util.Objects;

public class LocaleString implements ILocaleString {
    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleString && Objects.equals(localeValue, ((LocaleString) other).localeValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(localeValue);
    }

    @Override
    public String toString() {
        return localeValue == null ? "" : localeValue;
    }
}
