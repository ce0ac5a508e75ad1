package com.ralledor.col.cbb.protocol.bigdata;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Row cache on disk: each instance keeps its rows in its own file under the folder given to the
 * constructor, one JSON value per line, and reads them back in append order through a single
 * cursor. All rows are appended before reading: the first next() closes the writer, append then
 * throws. close() deletes the file.
 *
 * @param <T> row type (String[] for CSV rows)
 */
public class BigDataIteration<T> implements Iterator<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BigDataIteration.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path dir;

    private Path file;

    private BufferedWriter writer;

    private BufferedReader reader;

    /** class of the appended rows, used to read them back */
    private Class<?> rowType;

    private int size;

    /** number of rows the cursor has passed */
    private int readCount;

    private boolean closed;

    public BigDataIteration(String dirPath) {
        this.dir = new File(dirPath).toPath();
    }

    /**
     * Appends one row at the end of the cache.
     */
    public void append(T row) {
        if (closed || (file != null && writer == null)) {
            throw new IllegalStateException("BigDataIteration is closed or being read");
        }
        try {
            if (writer == null) {
                Files.createDirectories(dir);
                file = Files.createTempFile(dir, "bdi-", ".rows");
                writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            }
            if (rowType == null && row != null) {
                rowType = row.getClass();
            }
            writer.write(MAPPER.writeValueAsString(row));
            writer.newLine();
            size++;
        }
        catch (IOException e) {
            throw new UncheckedIOException("append to row cache failed", e);
        }
    }

    /**
     * Appends the values of a CSV record as a String[] row.
     */
    @SuppressWarnings("unchecked")
    public void addData(CSVRecord record) {
        append((T) record.values());
    }

    public int size() {
        return size;
    }

    @Override
    public boolean hasNext() {
        return !closed && readCount < size;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (reader == null) {
                reader = Files.newBufferedReader(file, StandardCharsets.UTF_8);
            }
            String line = reader.readLine();
            readCount++;
            return rowType == null ? null : (T) MAPPER.readValue(line, rowType);
        }
        catch (IOException e) {
            throw new UncheckedIOException("read from row cache failed", e);
        }
    }

    /**
     * Moves the cursor back to the first row.
     */
    public void reset() {
        closeReader();
        readCount = 0;
    }

    /**
     * Releases the cache and deletes its file; further calls do nothing.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        closeReader();
        try {
            if (writer != null) {
                writer.close();
            }
            if (file != null) {
                Files.deleteIfExists(file);
            }
        }
        catch (IOException e) {
            LOGGER.error("close row cache {} failed", file, e);
        }
    }

    private void closeReader() {
        if (reader != null) {
            try {
                reader.close();
            }
            catch (IOException e) {
                LOGGER.warn("close row cache reader failed", e);
            }
            reader = null;
        }
    }
}
