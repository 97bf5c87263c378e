// Stand-in for the host platform's kd.bos.dataentity.entity.ILocaleString.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();
}
