// Stand-in for the host platform's page cache: string values kept for one form page.
package kd.bos.form;

public interface IPageCache {

    void put(String key, String value);
}
