// Stand-in for the host platform's kd.bos.entity.BillEntityType.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "billno";
    }
}
