package kd.fi.gl.voucher;

/**
 * <p>描述：删除凭证</p>
 *
 */
public class DeleteVoucherService extends AbstractVoucherService {

}
