package com.jaltatia.commons.lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the platform's console table printer.
 */
public final class ConsolePrinter
{
    private ConsolePrinter() { }

    /**
     * Each row holds comma-separated cells and the first row is the header. Every column is padded
     * to its widest cell, and a dashed line parts the header from the rows.
     */
    public static String getTableAsStringFromCommaSeparatedData(final List<String> rows)
    {
        final List<String[]> table = new ArrayList<>();
        int[] widths = new int[0];
        for (final String row : rows)
        {
            final String[] cells = row.split(",", -1);
            widths = Arrays.copyOf(widths, Math.max(widths.length, cells.length));
            for (int i = 0; i < cells.length; i++)
            {
                cells[i] = cells[i].trim();
                widths[i] = Math.max(widths[i], cells[i].length());
            }
            table.add(cells);
        }
        final StringBuilder text = new StringBuilder();
        for (final String[] cells : table)
        {
            final StringBuilder line = new StringBuilder();
            for (int i = 0; i < cells.length; i++)
            {
                line.append(cells[i]).append(" ".repeat(widths[i] - cells[i].length() + 2));
            }
            final String row = line.toString().stripTrailing();
            text.append(row).append('\n');
            if (cells == table.get(0))
            {
                text.append("-".repeat(row.length())).append('\n');
            }
        }
        return text.toString();
    }
}
