// Stand-in for the host platform's kd.bos.entity.BillEntityType.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private final String billNo;

    public BillEntityType(String name) {
        // Fixed default; the platform reads metadata.
        this(name, "billno");
    }

    public BillEntityType(String name, String billNo) {
        super(name);
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
