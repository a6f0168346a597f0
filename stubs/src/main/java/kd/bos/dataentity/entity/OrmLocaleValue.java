/* Stand-in for the host platform: the value that a multi-language field holds. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }
}
