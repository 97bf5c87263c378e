/*
 * Declares an entity operation that keeps DefaultEntityOperate's behavior unchanged.
 */
package kd.fi.gl.checkstatus;

import kd.bos.entity.operate.DefaultEntityOperate;

public class CheckStatusOp extends DefaultEntityOperate {}
