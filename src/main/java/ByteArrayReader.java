import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/** A {@link DataReader} over a part of a byte array. */
public class ByteArrayReader implements DataReader {
    /** The stream that reads {@link #data}. */
    private DataInputStream input;
    /** Input {@link #input stream} content. */
    private byte[] data;
    /** Length of the used part of {@link #data}. */
    private int length;
    /** Position of the first used byte in {@link #data}. */
    private int offset;
    /** Buffer whose size is reported when the reader does not wrap a byte array. */
    private ByteArrayOutputStream buffer;
    /** Whether the reader wraps a byte array. */
    private boolean fromBytes;




    /**
     * Instances come only from wrap, which sets every field that the reads and size use.
     */
    private ByteArrayReader() {
        return;
    }



    /** Creates a reader over the given part of a buffer. */
    public static ByteArrayReader wrap(byte[] data, int offset, int length) {
        ByteArrayReader reader = new ByteArrayReader();
        // The stream reads bytes offset..offset+length-1 of data; offset 4 and length 10 read
        // bytes 4..13.
        ByteArrayInputStream input = new ByteArrayInputStream(data, offset, length);
        reader.input = new DataInputStream(input);
        reader.data = data;
        // size reports this length as given, not the number of bytes still unread.
        reader.length = length;
        reader.offset = offset;
        reader.fromBytes = true;
        return reader;
    }



    /** Get the stored data length (in bytes). */
    @Override
    public int size() {
        if (fromBytes) {
            return length;
        } else {
            return buffer.size();
        }
    }



    /** Read a logical value as a byte of data. */
    @Override
    public boolean readBoolean() throws EOFException {
        // Running out of data is rethrown so callers can tell it apart; any other I/O error reads
        // as false.
        try {
            return input.readBoolean();
        } catch (EOFException eOFException) {
            throw eOFException;
        } catch (IOException iOException) {
            return false;
        }
    }

    /** Read a signed byte. */
    @Override
    public byte readByte() throws EOFException {
        try {
            return input.readByte();
        } catch (EOFException eOFException) {
            throw eOFException;
        } catch (IOException iOException) {
            return 0;
        }
    }
    
    /** Read an unsigned byte. */
    @Override
    public int readUnsignedByte() throws EOFException {
        try {
            // Range 0..255: byte 0xFF gives 255, where readByte gives -1.
            return input.readUnsignedByte();
        } catch (EOFException eOFException) {
            throw eOFException;
        } catch (IOException iOException) {
            return 0;
        }
    }

    /** Read a signed integer value as two bytes of data. */
    @Override
    public short readShort() throws EOFException {
        try {
            // Big-endian: bytes 0x01 0x02 give 258.
            return input.readShort();
        } catch (EOFException eOFException) {
            throw eOFException;
        } catch (IOException iOException) {
            return 0;
        }
    }

    /** Read a signed integer value as four bytes of data. */
    @Override
    public int readInt() throws EOFException {
        try {
            return input.readInt();
        } catch (EOFException eOFException) {
            throw eOFException;
        } catch (IOException iOException) {
            return 0;
        }
    }



    /** Skip a specified count of bytes. */
    public void skip(int pos) {
        try {
            // May skip fewer bytes than asked at the end of the data; both the count skipped and
            // any I/O error are dropped.
            input.skipBytes(pos);
        } catch (IOException iox) {}
    }
}
