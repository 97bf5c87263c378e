/*
 * Points the shared cancel logic at t_gl_acnotice and its relation log entity; that table name
 * also makes the update clear fpeerdesc.
 */
package kd.fi.gl.checkstatus.service;

/**
 * 应收应付通知单反勾稽服务
 */
public class ACNoticeCancelCheckService extends AbstractNoticeCancelCheckService{
    @Override
    protected String getDbTableName() {
        return "t_gl_acnotice";
    }

    @Override
    protected String getCheckLogEntity() {
        return "gl_acnotice_relation";
    }
}
