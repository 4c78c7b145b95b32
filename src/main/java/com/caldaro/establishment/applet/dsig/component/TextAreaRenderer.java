/*
 * Renders every cell through this one text area, wrapping at word boundaries. Each call resets the
 * colours from the cell's selection state and the font from the table, so the reused component
 * never keeps the look of the last cell drawn.
 */
package com.caldaro.establishment.applet.dsig.component;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a table cell as wrapped text, in the table's selected or plain colours.
 */
public class TextAreaRenderer extends JTextArea implements TableCellRenderer {

    public TextAreaRenderer() {
        setLineWrap(true);
        setWrapStyleWord(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setFont(table.getFont());
        // A null cell value shows as empty text rather than the word null.
        setText(value == null ? "" : value.toString());
        return this;
    }
}
