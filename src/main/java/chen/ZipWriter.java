/*
 * Builds a ZIP archive of entries. addEntry writes each local header and its data straight to the
 * output stream, and builds the matching central-directory record in an in-memory buffer. finish
 * appends that buffer and the end record. The offsets stack, seeded with 0, records where each
 * local header starts so central records can point back to them. finish closes the buffer stream,
 * so it comes after the last addEntry.
 */
package chen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public final class ZipWriter
{
    private DataOutputStream out;
    private ByteArrayOutputStream entryBuffer;
    private DataOutputStream centralOut;
    private int entryCount;
    /**
     * Fixed leading bytes of each local header; the other 20 fixed bytes are written field by
     * field in addEntry.
     */
    private byte[] localHeader =
    {0x50, 0x4b, 0x03, 0x04, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] centralHeader =
    {0x50, 0x4b, 0x01, 0x02, 0x0a, 0x00, 0x0a, 0x00, 0x00, 0x00, 0x00,
     0x00};
    private byte[] endOfCentral =
    {0x50, 0x4b, 0x05, 0x06, 0x00, 0x00, 0x00, 0x00};
    private IntStack offsets = new IntStack();
    private int offset;
    private int crc;

    //==========================================================================
    private static int[] buildCrcTable()
{
    // Builds the 256-entry lookup table for table-driven CRC-32, one entry per byte value, each
    // shifted through 8 bit steps.
    int[] table = new int[256];
    for (int n = 0; n < 256; n++)
    {
        int c = n;
        int k = 8;
        while (--k >= 0)
        {
            if ((c & 1) != 0)
            {
                c = 0xedb88320 ^ (c >>> 1);
            }
            else
            {
                c = c >>> 1;
            }
        }
        table[n] = c;
    }
    return table;
}

    /**
     * Shared by all instances and built by the first constructor call.
     */
    private static int[] crcTable;


    //==========================================================================
    ZipWriter(DataOutputStream out)
    {
        offset = 0;
        this.out = out;
        if(crcTable == null)    crcTable = buildCrcTable();
        // With no stream given, entries go to a new in-memory stream that only this object holds.
        if(this.out == null)    this.out = new DataOutputStream(new ByteArrayOutputStream());

        entryBuffer = new ByteArrayOutputStream();
        centralOut = new DataOutputStream(entryBuffer);
        // Offset 0 is pushed so the first central record points to the start of the archive.
        offsets.push(offset);
        entryCount = 0;
        crc = 0;
    }

    //==========================================================================
    ZipWriter()
    {
        this(null);
    }

    //==========================================================================
    private static void writeInt(int value, DataOutputStream out) throws IOException
{
    // Writes the low byte first, as ZIP fields need, unlike DataOutputStream.writeInt.
    out.writeByte(value & 0xFF);
    out.writeByte((value >> 8) & 0xFF);
    out.writeByte((value >> 16) & 0xFF);
    out.writeByte((value >> 24) & 0xFF);
}

    //==========================================================================
    // dat holds the extra field followed by deflatedSize bytes of stored data.
    final void addEntry(String filename, byte[] dat, int start, int len, int deflatedSize)
    {
        if (dat == null || dat.length <= 0)
        {
            return;
        }
        crc = 0;
        int size = dat.length;
        // CRC of the last deflatedSize bytes of dat.
        {
            // The CRC starts and ends inverted and covers only the last deflatedSize bytes,
            // skipping the leading extra field.
            int pos = size - deflatedSize;
            int remaining = deflatedSize;
            crc = ~crc;
            while(--remaining >= 0)    crc = crcTable[(crc ^ dat[pos++]) & 0xFF] ^ (crc >>> 8);
            crc = ~crc;
        }
        Calendar now = Calendar.getInstance();

        try
        {
            out.write(localHeader, 0, localHeader.length);
            centralOut.write(centralHeader, 0, centralHeader.length);

            // The timestamps.
            now.setTime(new Date(System.currentTimeMillis()));

            // Packs the current time into DOS date and time: years since 1980 in 7 bits, month 1
            // to 12 (Calendar counts from 0), day, hour, minute and halved seconds, so 59 seconds
            // is stored as 29.
            int modDate = ((now.get(Calendar.YEAR) - 1980) & 0x7f) << 25 |
                (now.get(Calendar.MONTH) + 1) << 21 |
                now.get(Calendar.DAY_OF_MONTH) << 16 |
                now.get(Calendar.HOUR_OF_DAY) << 11 |
                now.get(Calendar.MINUTE) << 5 |
                now.get(Calendar.SECOND) >> 1;

            // Write the timestamps.
            writeInt(modDate, out);
            writeInt(modDate, centralOut);

            // Write the crc, sizes.
            writeInt(crc, out);
            writeInt(crc, centralOut);
            int extraLength = size - deflatedSize;
            writeInt(deflatedSize, out);
            writeInt(deflatedSize, centralOut);
            writeInt(deflatedSize, out);
            writeInt(deflatedSize, centralOut);

            // Write the name.
            byte[] utfBuffer;
            utfBuffer = filename.getBytes("Utf-8");
            int utflen = utfBuffer.length;
            out.writeByte(utflen & 0xFF);
            out.writeByte((utflen >> 8) & 0xFF);
            centralOut.writeByte(utflen & 0xFF);
            centralOut.writeByte((utflen >> 8) & 0xFF);

            // Write the extra field length.
            out.writeByte(extraLength & 0xFF);
            out.writeByte((extraLength >> 8) & 0xFF);
            // These eight zero bytes fill the central record's extra, comment, disk and
            // internal-attribute fields; the next four come from DataOutputStream.writeInt, which
            // writes the high byte first.
            centralOut.writeInt(0);
            centralOut.writeInt(0);
            centralOut.writeInt(1 << 29);

            out.write(utfBuffer);
            out.write(dat, 0, size);
            // Adds the 10 header bytes, 20 bytes of time, CRC, sizes and lengths, then the name
            // and dat; a 5-byte name with 100 bytes of dat adds 135.
            offset += localHeader.length + utfBuffer.length + size + 20;
            // The top offset is where this entry's local header began.
            int lastOffset = offsets.values[offsets.size - 1];
            centralOut.writeByte(lastOffset & 0xFF);
            centralOut.writeByte((lastOffset >> 8) & 0xFF);
            centralOut.writeByte((lastOffset >> 16) & 0xFF);
            centralOut.writeByte((lastOffset >> 24) & 0xFF);
            centralOut.write(utfBuffer);
            offsets.push(offset);
            entryCount++;
        }
        catch (IOException io)
        {
            io.printStackTrace();
        }
    }

    //==========================================================================
    public final void finish()
    {
        // Write the endOfCentral.
        try
        {
            centralOut.flush();
            out.flush();
            // The directory size is taken before the end record is appended to the same buffer.
            int centralSize = entryBuffer.size();
            centralOut.write(endOfCentral, 0, endOfCentral.length);
            // The entry count is written twice, for this disk and for the whole archive.
            for (int i = 0; i < 2; i++)
            {
                centralOut.writeByte(entryCount & 0xFF);
                centralOut.writeByte((entryCount >> 8) & 0xFF);
            }
            centralOut.writeByte(centralSize & 0xFF);
            centralOut.writeByte((centralSize >> 8) & 0xFF);
            centralOut.writeByte((centralSize >> 16) & 0xFF);
            centralOut.writeByte((centralSize >> 24) & 0xFF);
            // The last pushed offset is the end of the last local entry, which is where the
            // central directory lands once the buffer is copied out.
            int offset = offsets.pop();
            centralOut.writeByte(offset & 0xFF);
            centralOut.writeByte((offset >> 8) & 0xFF);
            centralOut.writeByte((offset >> 16) & 0xFF);
            centralOut.writeByte((offset >> 24) & 0xFF);
            centralOut.writeShort(0);
            centralOut.flush();
            out.write(entryBuffer.toByteArray(), 0, entryBuffer.size());
            out.flush();
            centralOut.close();
            entryBuffer.close();
        }
        catch (IOException io)
        {
            io.printStackTrace();
        }
    }
}
