/*
 * Supplies gl_adjustexchangerate as the final-process entity key to AbstractFinalProcessDeleteOp.
 */
package kd.fi.gl.opplugin;

/**
 * 调整期间汇兑损益删除
 */
public class AdjustExchangeRateDeleteOp extends AbstractFinalProcessDeleteOp {
    
    @Override
    protected String getFinalProcessEntityKey() {
        return "gl_adjustexchangerate";
    }
    
}
