// Stand-in for the host platform's kd.bos.form.IPageCache.
package kd.bos.form;

public interface IPageCache {

    String get(String key);
}
