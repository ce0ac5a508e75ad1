/*
 * Writes CSV files with CsvWriter into a JUnit temp folder and reads them back with CSVReaderEx.
 * The tests check header order, row counts, quoting of commas and quotes, null cells and rewinding
 * of the row iteration. Each test first points the col.var.path system property at a var folder
 * inside the temp folder. The last test also checks two writers: 100001 rows written with the
 * third constructor argument false give one result, and a writer whose file name is too long to
 * open reports false from setHeaders and records nothing.
 */
package com.ralledor.col.framework.run.util.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvRoundTripTest {

    @TempDir
    Path dir;

    @Test
    void writtenRowsReadBackWithHeaderAndAfterReset() throws Exception {
        System.setProperty("col.var.path", dir.resolve("var").toString());
        CsvWriter writer = new CsvWriter("Port", dir.toFile(), false);
        writer.setHeaders(Arrays.asList("id", "name", "note"));
        // The note holds a comma, a space and double quotes, so reading it back unchanged shows
        // the writer quoted the cell and the reader undid it.
        writer.addRow(row("1", "eth0", "a,b \"quoted\""));
        // A null cell is read back as an empty string, not as null.
        writer.addRow(row("2", "eth1", null));
        writer.close();
        assertEquals(2, writer.getRowCnt());

        CSVReaderEx reader = new CSVReaderEx(new File(dir.toFile(), "Port.csv"));
        // The header map's keys come back in the order given to setHeaders, so the reader keeps
        // column order.
        assertEquals(Arrays.asList("id", "name", "note"), Arrays.asList(reader.getHeader().keySet().toArray()));
        assertEquals(2, reader.dataRow());
        BigDataIteration<String[]> rows = reader.readAll();
        assertArrayEquals(new String[] {"1", "eth0", "a,b \"quoted\""}, rows.next());
        assertArrayEquals(new String[] {"2", "eth1", ""}, rows.next());
        assertFalse(rows.hasNext());
        // Once the iteration is exhausted, reset starts it again at the first data row.
        rows.reset();
        assertEquals("1", rows.next()[0]);
        reader.finish();
    }

    @Test
    void aFileWithoutHeaderLineIsReadAsRows() throws Exception {
        System.setProperty("col.var.path", dir.resolve("var").toString());
        File file = dir.resolve("plain.csv").toFile();
        Files.writeString(file.toPath(), "1,eth0\n2,eth1\n");
        // With false the first line is data, not a header, so both lines count: dataRow gives 2
        // and the first row is 1,eth0.
        CSVReaderEx reader = new CSVReaderEx(file, false);
        assertEquals(2, reader.dataRow());
        assertArrayEquals(new String[] {"1", "eth0"}, reader.readAll().next());
        reader.finish();
    }

    @Test
    void withoutSplittingAllRowsGoToOneFileUnderOneHeader() throws Exception {
        System.setProperty("col.var.path", dir.resolve("var").toString());
        CsvWriter writer = new CsvWriter("Big", dir.toFile(), false);
        writer.setHeaders(Arrays.asList("id", "name", "note"));
        // The loop runs from 0 to 100000 inclusive, so 100001 rows are written, matching the count
        // read back.
        for (int i = 0; i <= 100000; i++) {
            writer.addRow(row(String.valueOf(i), "n", ""));
        }
        writer.close();
        assertEquals(1, writer.getResults().size());
        CSVReaderEx reader = new CSVReaderEx(new File(dir.toFile(), "Big.csv"));
        assertEquals(100001, reader.dataRow());
        reader.finish();

        // a file that cannot be opened (its name is too long) fails setHeaders and is not recorded
        CsvWriter blocked = new CsvWriter("x".repeat(300), dir.toFile(), false);
        assertFalse(blocked.setHeaders(Arrays.asList("id")));
        assertEquals(0, blocked.getResults().size());
    }

    /**
     * A LinkedHashMap keeps the cells in the same order as the header list id, name, note.
     */
    private static Map<String, Object> row(String id, String name, String note) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("name", name);
        row.put("note", note);
        return row;
    }
}
