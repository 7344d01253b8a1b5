/* Stand-in for the form platform: a page's cache, a map of strings that lives as long as the view. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
