/*
 * Empty subclass of the platform's default entity operation that adds no behaviour of its own.
 */
package kd.fi.gl.reciprocal;

import kd.bos.entity.operate.DefaultEntityOperate;

public class ReciprocalWriteOffOp extends DefaultEntityOperate {


}
