package kd.fi.gl.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Sheet numbers, column numbers and row numbers are 1-based here, as the user writes them (sheet
 * 1, "A1:A3").
 */
public class ExcelUtils {

    /**
     * Reads an xls or xlsx workbook; the format is told from the content, so the url is only used
     * in the message. The stream is read to the end and closed.
     */
    public static Workbook readExcel(String url, InputStream in) {
        if (in == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("无法读取EXCEL文件：%s", "ExcelUtils_0",
                    "fi-gl-opplugin"), url));
        }
        // Closes the caller's stream on both success and failure.
        try (InputStream input = in) {
            return WorkbookFactory.create(input);
        } catch (IOException | RuntimeException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("无法读取EXCEL文件：%s", "ExcelUtils_0",
                    "fi-gl-opplugin"), url));
        }
    }

    /**
     * Texts of one column from startRow to endRow, both included, one per row: an empty or
     * missing cell gives "", so positions are kept. A formula cell gives its evaluated value.
     */
    public static List<String> getColumnSet(Workbook wb, int sheet, int column, int startRow, int endRow) {
        // Sheet 1 is POI index 0. A sheet number outside the workbook fails in POI.
        Sheet sh = wb.getSheetAt(sheet - 1);
        DataFormatter formatter = new DataFormatter();
        FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
        // The capacity is never negative; an endRow before startRow gives an empty list.
        List<String> values = new ArrayList<>(Math.max(endRow - startRow + 1, 0));
        for (int r = startRow; r <= endRow; r++) {
            Row row = sh.getRow(r - 1);
            Cell cell = row == null ? null : row.getCell(column - 1);
            if (cell == null) {
                values.add("");
                continue;
            }
            // DataFormatter gives the text as the cell displays it, so numbers keep their sheet
            // format; surrounding spaces are cut.
            values.add(formatter.formatCellValue(cell, evaluator).trim());
        }
        return values;
    }

    /**
     * Column letters to the 1-based column number: "A" is 1, "Z" 26, "AA" 27. Letters are read
     * without regard to case.
     */
    public static int excelColStrToNum(String letters) {
        int num = 0;
        String text = letters.toUpperCase();
        for (int i = 0; i < text.length(); i++) {
            // "AB" is 1 * 26 + 2 = 28. Characters are not checked to be letters.
            num = num * 26 + (text.charAt(i) - 'A' + 1);
        }
        return num;
    }
}
