package it.valsavik.ambrogiocore.library.robot.programmer;

import android.content.Context;

/**
 * A Motorola S-record image: "S" type, count, address (S1 2, S2 3, S3 4 bytes), data, checksum
 * (ones' complement of the sum of count, address and data). S0 and S5/S6 carry no data, S7-S9 end.
 */
public class SRecordImage extends RomImage {

    public SRecordImage(String path, Context context) {
        super(path, context);
    }

    @Override
    protected boolean parseRecord(String line) {
        if (line.length() < 2 || Character.toUpperCase(line.charAt(0)) != 'S')
            throw error("no 'S'");
        int type = Character.digit(line.charAt(1), 10);
        byte[] record = hexBytes(line, 2);
        if (record.length != (record[0] & 0xff) + 1)
            throw error("wrong length");
        int sum = 0;
        for (byte b : record)
            sum += b;
        if ((sum & 0xff) != 0xff)
            throw error("bad checksum");
        if (type >= 7)
            return false;
        if (type >= 1 && type <= 3) {
            long address = 0;
            for (int i = 1; i <= type + 1; i++)
                address = address << 8 | (record[i] & 0xff);
            addData(address, record, type + 2, record.length - 1);
        } else if (type != 0 && type != 5 && type != 6) {
            throw error("unknown record S" + line.charAt(1));
        }
        return true;
    }
}
