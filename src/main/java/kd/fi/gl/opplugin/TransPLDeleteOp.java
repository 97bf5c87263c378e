/*
 * Supplies "gl_transplprogram" as the entity key that AbstractFinalProcessDeleteOp asks for.
 */
package kd.fi.gl.opplugin;

public class TransPLDeleteOp extends AbstractFinalProcessDeleteOp {

    @Override
    protected String getFinalProcessEntityKey() {
        return "gl_transplprogram";
    }
}
