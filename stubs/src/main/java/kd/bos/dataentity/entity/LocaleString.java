/* Stand-in for the host platform: a multi-language text, here with the one language the runs use. */
package kd.bos.dataentity.entity;

import java.util.Objects;

public class LocaleString implements ILocaleString {
    private final String localeValue;

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public String getLocaleValue() {
        return localeValue;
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
