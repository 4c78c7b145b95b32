/*
 * Adapts a list of SignatureDetailsEn entries to a Swing table with four fixed columns and one row
 * per entry. Each cell comes from the entry's getCertificateDetails array, indexed by column, so
 * that array needs at least four items. The methods that change rows change the backing list first
 * and then fire the matching row events, so listening views refresh. The list is held by
 * reference, so changes made to it directly fire no events.
 */
package com.caldaro.establishment.applet.dsig.sign;

import com.lanrano.WindowsKeyStore.SignatureDetailsEn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Model class to show the table of certificates on the list.
 */
public class CertificateTableDataModel extends AbstractTableModel {

    private String[] columnNames;
    /**
     * Starts empty for the no-argument constructor. The other constructor and setTableData replace
     * it with the caller's own list.
     */
    private List<SignatureDetailsEn> tableData = new ArrayList<SignatureDetailsEn>();

    public CertificateTableDataModel(List<SignatureDetailsEn> tableData) {
        this.columnNames = new String[]{"Issued To", "Issued By", "Issue Date", "Expires On"};
        this.tableData = tableData;
    }

    public CertificateTableDataModel() {
        this.columnNames = new String[]{"Issued To", "Issued By", "Issue Date", "Expires On"};
    }

    /**
     *
     * @return the tableData
     */
    public List<SignatureDetailsEn> getTableData() {
        return tableData;
    }

    /**
     *
     * @param tableData the tableData to set
     */
    public void setTableData(List<SignatureDetailsEn> tableData) {
        // Swaps the list without firing any event; clearAndAddRows uses this and fires the events
        // itself.
        this.tableData = tableData;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return tableData.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        SignatureDetailsEn signatureDetailsEn = tableData.get(row);
        // The column index picks the array element: column 2 returns element 2, shown under "Issue
        // Date".
        return signatureDetailsEn.getCertificateDetails()[col];
    }

    public void removeRow(int row) {
        tableData.remove(row);
        fireTableRowsDeleted(row, row);
    }

    public void addRow(int row, SignatureDetailsEn signatureDetailsEn) {
        tableData.add(row, signatureDetailsEn);
        fireTableRowsInserted(row, row);
    }

    @Override
    public Class getColumnClass(int c) {
        // The column type is taken from the value in the first row, and Object is used while the
        // table has no rows.
        return getRowCount() == 0 ? Object.class : getValueAt(0, c).getClass();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // No cell can be edited, so the table only displays certificates.
        return false;
    }

    public void clearAndAddRows(List<SignatureDetailsEn> signatureList) {
        // A null list is ignored and leaves the table as it was.
        if (signatureList != null) {
            int rowCount = getRowCount();
            if (rowCount > 0) {
                // Clears the list object held until now, which may be a list the caller passed in
                // earlier.
                this.tableData.clear();
                // With 5 old rows this reports rows 0 to 4 as deleted before the new list is
                // installed.
                fireTableRowsDeleted(0, rowCount <= 0 ? 0 : rowCount - 1);
            }
            this.setTableData(signatureList);
            // An empty new list fires no insert event.
            if (signatureList.size() > 0) {
                fireTableRowsInserted(0, signatureList.size() - 1);
            }
        }
    }

    public void removeAllRows() {
        // Same removal step as in clearAndAddRows, without installing a new list.
        int rowCount = getRowCount();
        if (rowCount > 0) {
            this.tableData.clear();
            fireTableRowsDeleted(0, rowCount <= 0 ? 0 : rowCount - 1);
        }
    }
}
