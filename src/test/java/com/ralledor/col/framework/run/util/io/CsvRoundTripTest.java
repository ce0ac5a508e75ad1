package com.ralledor.col.framework.run.util.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ralledor.col.cbb.protocol.bigdata.BigDataIteration;

import java.io.File;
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
        writer.addRow(row("1", "eth0", "a,b \"quoted\""));
        writer.addRow(row("2", "eth1", null));
        writer.close();
        assertEquals(2, writer.getRowCnt());

        CSVReaderEx reader = new CSVReaderEx(new File(dir.toFile(), "Port.csv"));
        assertEquals(Arrays.asList("id", "name", "note"), Arrays.asList(reader.getHeader().keySet().toArray()));
        assertEquals(2, reader.dataRow());
        BigDataIteration<String[]> rows = reader.readAll();
        assertArrayEquals(new String[] {"1", "eth0", "a,b \"quoted\""}, rows.next());
        assertArrayEquals(new String[] {"2", "eth1", ""}, rows.next());
        assertFalse(rows.hasNext());
        rows.reset();
        assertEquals("1", rows.next()[0]);
        reader.finish();
    }

    private static Map<String, Object> row(String id, String name, String note) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("name", name);
        row.put("note", note);
        return row;
    }
}
