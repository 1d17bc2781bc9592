package it.valsavik.ambrogiocore.library.robot.programmer;

import android.content.Context;

/**
 * An Intel HEX image: ":" count, 16-bit address, type, data, checksum (all bytes sum to 0).
 * Types: 00 data, 01 end, 02 segment base (x16), 04 linear base (x65536); others carry no data.
 */
public class IntelHexImage extends RomImage {
    private long base;

    public IntelHexImage(String path, Context context) {
        super(path, context);
    }

    @Override
    protected boolean parseRecord(String line) {
        if (line.charAt(0) != ':')
            throw error("no ':'");
        byte[] record = hexBytes(line, 1);
        int count = record[0] & 0xff;
        if (record.length != count + 5)
            throw error("wrong length");
        int sum = 0;
        for (byte b : record)
            sum += b;
        if ((sum & 0xff) != 0)
            throw error("bad checksum");
        int offset = (record[1] & 0xff) << 8 | (record[2] & 0xff);
        switch (record[3]) {
            case 0x00:
                addData(base + offset, record, 4, 4 + count);
                return true;
            case 0x01:
                return false;
            case 0x02:
                base = ((record[4] & 0xff) << 8 | (record[5] & 0xff)) << 4;
                return true;
            case 0x04:
                base = ((long) ((record[4] & 0xff) << 8 | (record[5] & 0xff))) << 16;
                return true;
            default:
                return true;
        }
    }
}
