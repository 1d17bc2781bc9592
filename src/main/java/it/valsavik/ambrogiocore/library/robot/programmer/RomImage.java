package it.valsavik.ambrogiocore.library.robot.programmer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A firmware image read from a text file: the address blocks of its data records. A relative path
 * names an asset, an absolute one a file. Records next to each other join in one block.
 */
public abstract class RomImage {

    public static class Block {
        private final long address;
        private final List<Byte> data = new ArrayList<>();

        Block(long address) {
            this.address = address;
        }

        public long getAddress() {
            return address;
        }

        public int size() {
            return data.size();
        }

        public byte get(long addr) {
            return data.get((int) (addr - address));
        }
    }

    private final List<Block> blocks = new ArrayList<>();
    private int lineNumber;

    public RomImage(String path, Context context) {
        try (InputStream in = new File(path).isAbsolute() ? new FileInputStream(path) : context.getAssets().open(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                if (!line.isEmpty() && !parseRecord(line))
                    break;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + path, e);
        }
        if (blocks.isEmpty())
            throw new IllegalArgumentException("No data in " + path);
    }

    /**
     * Reads one text record: adds its data with addData and returns false at the end record.
     */
    protected abstract boolean parseRecord(String line);

    /**
     * The record's bytes from hex digits starting at offset; the sum check is left to the format.
     */
    protected byte[] hexBytes(String line, int offset) {
        int count = (line.length() - offset) / 2;
        if (count < 1 || (line.length() - offset) % 2 != 0)
            throw error("odd or empty record");
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            int hi = Character.digit(line.charAt(offset + 2 * i), 16);
            int lo = Character.digit(line.charAt(offset + 2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw error("not a hex digit");
            bytes[i] = (byte) (hi << 4 | lo);
        }
        return bytes;
    }

    protected IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at line " + lineNumber);
    }

    protected void addData(long address, byte[] record, int from, int to) {
        Block last = blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
        if (last == null || last.address + last.size() != address) {
            last = new Block(address);
            blocks.add(last);
        }
        for (int i = from; i < to; i++)
            last.data.add(record[i]);
    }

    public Block listAt(long index) {
        return blocks.get((int) index);
    }

    public int getBlockCount() {
        return blocks.size();
    }

    /**
     * length bytes from addr on; an address that no block holds reads as erased flash (0xff).
     */
    public List<Byte> getBytes(long length, long addr) {
        List<Byte> bytes = new ArrayList<>();
        for (long a = addr; a < addr + length; a++) {
            byte value = (byte) 0xff;
            for (Block b : blocks) {
                if (a >= b.address && a < b.address + b.size()) {
                    value = b.get(a);
                    break;
                }
            }
            bytes.add(value);
        }
        return bytes;
    }
}
