/*
 * Runs save and delete on reciprocal opening data (gl_initacccurrent) and the writeoff operation
 * of reciprocal scheme 740. The data is base.json, setup.json, setup-init.json and
 * setup-scheme.json. Results are read back as short strings from the stored reciprocal records
 * (gl_acccurrent) and the write-off logs (gl_reciprocal_log). writeOff passes the execution scheme
 * id as an option variable. Several tests change stored rows or the scheme with SaveServiceHelper
 * between runs, to steer which records can match.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.host.Console;

/** J47 reciprocal opening data save, J48 its delete and J50 the write-off run. */
class ReciprocalJobsTest extends SetupJobTest {
    @BeforeEach
    void loadInit() {
        // Runs after SetupJobTest.loadSetup, so both files are layered over base.json and
        // setup.json.
        data("setup-init.json");
        data("setup-scheme.json");
    }

    /** The stored reciprocal records of an org as "id status open-amount". */
    private static List<String> records(long org) {
        List<String> rows = new ArrayList<>();
        // Only the records of the given org are read, in id order.
        for (DynamicObject row : QueryServiceHelper.query("gl_acccurrent", "id,status,unverifyamountfor",
                new QFilter("org", "=", org).toArray(), "id")) {
            rows.add(row.getLong("id") + " " + row.getString("status") + " " + row.getBigDecimal("unverifyamountfor").intValue());
        }
        return rows;
    }

    /** The stored write-off logs as "buyer seller amount". */
    private static List<String> logs() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_reciprocal_log", "buyerentry,writeoffentry,amountfor", null, "id")) {
            rows.add(row.getLong("buyerentry") + " " + row.getLong("writeoffentry") + " " + row.getBigDecimal("amountfor").intValue());
        }
        return rows;
    }

    private static OperationResult writeOff(String intellexecschema) {
        // Goes through op's name=value parsing, so the scheme id arrives as the string value of
        // the gl_intellexecschema variable.
        return op("writeoff", "gl_reciprocal_scheme", 740L, "gl_intellexecschema=" + intellexecschema);
    }

    @Test
    void openingSaveFillsTheAmountsAndRefusesANonReciprocalAccount() {
        assertTrue(save("gl_initacccurrent", objects("gl_initacccurrent", "setup-reciinit.json")).isSuccess());
        DynamicObject row = stored("gl_initacccurrent", 862L);
        // Save fills amountfor with 700 on 862 and sets modifier_id to 1. It also stores
        // amountlocal 300 on 863.
        assertEquals(700, row.getBigDecimal("amountfor").intValue());
        assertEquals(1L, row.getLong("modifier_id"));
        assertEquals(300, stored("gl_initacccurrent", 863L).getBigDecimal("amountlocal").intValue());

        // A bank-account row is refused, so only the loaded 860 and 861 and the new 862 and 863
        // remain.
        assertEquals("非往来科目不可新增往来初始化数据",
                refused(save("gl_initacccurrent", objects("gl_initacccurrent", "setup-reciinit-bank.json"))));
        assertEquals(List.of(860L, 861L, 862L, 863L), ids("gl_initacccurrent"));
    }

    @Test
    void openingSaveFillsAMissingAccountTableFromTheBook() {
        DynamicObject row = objects("gl_initacccurrent", "setup-reciinit.json")[0];
        // With the account table cleared, save fills it from the book as 180.
        row.set("accounttable", null);
        assertTrue(save("gl_initacccurrent", row).isSuccess());
        assertEquals(180L, stored("gl_initacccurrent", 862L).getLong("accounttable_id"));
    }

    @Test
    void openingSaveChecksTheAccountsInitStateDatesAndWriteOffs() {
        DynamicObject early = objects("gl_initacccurrent", "setup-reciinit.json")[0];
        // A business date on the first day of the init period 2024-01 is refused.
        early.set("bizdate", stored("bd_period", 20240010L).getDate("begindate"));
        assertEquals("业务日期不得晚于初始化期间的第一天", refused(save("gl_initacccurrent", early)));

        // Once account 501's reciprocal init is marked as ended, new opening rows for that account
        // are refused.
        Console.data(JSON.parseObject("{\"gl_reci_init_state\": [{\"id\": 345, \"org\": 100, \"booktype\": 170,"
                + " \"accounttable\": 180, \"account\": 501, \"isendinit\": true, \"endinitperiod\": 20240010}]}"));
        assertEquals("该科目已结束初始化，不可新增往来初始化数据",
                refused(save("gl_initacccurrent", objects("gl_initacccurrent", "setup-reciinit.json")[0])));

        // Re-saving 860, whose reciprocal records already have write-offs, is refused.
        assertEquals("已生成往来记录并已发生核销，不可修改", refused(save("gl_initacccurrent", stored("gl_initacccurrent", 860L))));
    }

    @Test
    void openingDeleteUndoesTheWriteOffsOfItsRecordsAndDeletesThem() {
        // Deleting 860 and 861 removes them and clears every log. Org 101's record 872 is left
        // with status 0 and its full 600 open.
        assertTrue(op("delete", "gl_initacccurrent", 860L, 861L).isSuccess());
        assertEquals(List.of(), ids("gl_initacccurrent"));
        assertEquals(List.of("872 0 600"), records(101L));
        assertEquals(List.of(), logs());
    }

    @Test
    void writeOffSettlesTheMatchingRecordsAndReportsAnOrgWithoutEnabledBook() {
        assertTrue(writeOff("895").isSuccess());
        // Records 880 and 881 settle 1000 against each other. 882 settles 300 against 883, so its
        // 500 drops to 200 open while 883 reaches 0. The logs show these pairs next to the 870/872
        // pair.
        assertEquals(List.of("880 2 0", "881 2 0", "882 1 200", "883 2 0"), records(100L));
        assertEquals(List.of("870 872 600", "880 881 1000", "882 883 300"), logs());

        // Scheme 896 is refused with a message naming scheme RS01 and no usable book type, and it
        // writes no further log.
        OperationResult refused = writeOff("896");
        assertEquals("方案【RS01】应收核销无可用的账簿类型。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(3, logs().size());
    }

    @Test
    void writeOffLeavesTheRecordsOfAnOrgThatCannotUseTheScheme() {
        // Org 103 gets an enabled book and is the only org of execution scheme 897.
        Console.data(JSON.parseObject("{\"bos_org\": [{\"id\": 103, \"number\": \"BETA\"}],"
                + " \"gl_accountbook\": [{\"id\": 315, \"org\": 103, \"bookstype\": 170, \"accounttable\": 180, \"basecurrency\": 150,"
                + " \"periodtype\": 160, \"accountingsys\": 130, \"startperiod\": 20240010, \"curperiod\": 20240010, \"isbizunit\": true, \"enable\": \"1\"}],"
                + " \"gl_intellexecschema\": [{\"id\": 897, \"orgentryentity\": [{\"orgid\": 103}]}]}"));
        // Each record is loaded with only its org field and saved on its own after being moved to
        // org 103.
        for (DynamicObject row : BusinessDataServiceHelper.load("gl_acccurrent", "org", new QFilter("org", "=", 100L).toArray())) {
            row.set("org", 103L);
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        assertTrue(writeOff("897").isSuccess());
        // The run succeeds but settles nothing, so all four records stay at status 0 with their
        // full open amounts.
        assertEquals(List.of("880 0 1000", "881 0 1000", "882 0 500", "883 0 300"), records(103L));
    }

    @Test
    void writeOffMeetsOnlyEqualAmountsOrEqualBusinessNumbersWhenTheSchemeSaysSo() {
        DynamicObject scheme = stored("gl_reciprocal_scheme", 740L);
        // With moneyequacanverfi set, only equal amounts meet. 880 and 881 (1000 each) settle,
        // while 882 (500) and 883 (300) stay open.
        scheme.set("moneyequacanverfi", true);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        writeOff("895");
        assertEquals(List.of("880 2 0", "881 2 0", "882 0 500", "883 0 300"), records(100L));

        scheme.set("moneyequacanverfi", false);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        DynamicObject settlement = stored("gl_acccurrent", 883L);
        // With that flag off, giving 883 the business number SO-03 still keeps it apart from 882,
        // so nothing new settles.
        settlement.set("businessnum", "SO-03");
        SaveServiceHelper.save(new DynamicObject[] {settlement});
        writeOff("895");
        assertEquals(List.of("880 2 0", "881 2 0", "882 0 500", "883 0 300"), records(100L));

        // Setting verifidiffbusino lets the pair meet despite their numbers, and 300 settles,
        // leaving 200 on 882.
        scheme.set("verifidiffbusino", true);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        writeOff("895");
        assertEquals(List.of("880 2 0", "881 2 0", "882 1 200", "883 2 0"), records(100L));
    }
}
