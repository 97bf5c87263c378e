/*
 * Connects the inherited final-process delete handling to the gl_voucheramortacheme entity by
 * returning that key.
 */
package kd.fi.gl.opplugin;

/**
 * 摊销方案 删除操作插件
 */
public class AmortAchemeDeleteOp extends AbstractFinalProcessDeleteOp {

    @Override
    protected String getFinalProcessEntityKey() {
        return "gl_voucheramortacheme";
    }
}
