/*
 * Ties exchange-rate adjustment schemes to the shared period-end lookups, so the book and org come
 * from the scheme's own data.
 */
package kd.fi.gl.finalprocess.info.scheme;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An exchange-rate adjustment scheme (gl_adjustexchangerate).
 */
public class AdjustExchangeRateScheme extends AbstractEndingProcessScheme {

    public AdjustExchangeRateScheme(DynamicObject scheme) {
        super(scheme);
    }

    @Override
    protected String getBookTypeKey() {
        // The base class appends "_id" to this key, so getBookTypeId reads "bookstype_id".
        return "bookstype";
    }

    @Override
    public String getEndingProcessType() {
        return "gl_adjustexchangerate";
    }
}
