/*
 * Checks CertificateTableDataModel as a table over SignatureDetailsEn rows, where column i of a
 * row is entry i of its getCertificateDetails array.
 */
package com.caldaro.establishment.applet.dsig.sign;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanrano.WindowsKeyStore.SignatureDetailsEn;

public class CertificateTableDataModelTest {

    /**
     * Sets only the four column texts, which is all the model reads in these tests.
     */
    private static SignatureDetailsEn row(String issuedTo) {
        SignatureDetailsEn details = new SignatureDetailsEn();
        details.setCertificateDetails(new String[] { issuedTo, "CA", "2026/01/01", "2027/01/01" });
        return details;
    }

    @Test
    public void replacesAndClearsRows() {
        CertificateTableDataModel model = new CertificateTableDataModel();
        model.clearAndAddRows(new ArrayList<SignatureDetailsEn>(Arrays.asList(row("A"), row("B"))));
        assertEquals(2, model.getRowCount());
        assertEquals("B", model.getValueAt(1, 0));
        assertEquals("2027/01/01", model.getValueAt(0, 3));

        List<SignatureDetailsEn> one = new ArrayList<SignatureDetailsEn>(Arrays.asList(row("C")));
        model.clearAndAddRows(one);
        assertEquals(1, model.getRowCount());
        assertEquals("C", model.getValueAt(0, 0));

        // A null list leaves the current rows in place, unlike removeAllRows, which empties the
        // table.
        model.clearAndAddRows(null);
        assertEquals(1, model.getRowCount());

        model.removeAllRows();
        assertEquals(0, model.getRowCount());
    }

    @Test
    public void addRowInsertsWithoutReplacing() {
        // addRow(index, row) inserts before the given index without replacing: adding C at 1 and
        // then B at 1 gives A, B, C.
        CertificateTableDataModel model = new CertificateTableDataModel(new ArrayList<SignatureDetailsEn>(Arrays.asList(row("A"))));
        model.addRow(1, row("C"));
        model.addRow(1, row("B"));
        assertEquals(3, model.getRowCount());
        assertEquals("A", model.getValueAt(0, 0));
        assertEquals("B", model.getValueAt(1, 0));
        assertEquals("C", model.getValueAt(2, 0));
    }
}
