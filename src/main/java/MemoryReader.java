import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Lightweight in-memory {@link DataReader} implementation backed by a byte
 * array, bounded to a sub-region [offset, offset+size].
 *
 * <p>It wraps a {@link DataInputStream} and delegates all reads to it,
 * rethrowing {@link EOFException} and turning any other
 * {@link IOException} into a zero or {@code false} return value.</p>
 *
 * <p>Factory method {@link #wrap(byte[], int, int)} links a new reader to
 * an existing byte array.</p>
 *
 * @see DataReader
 */
public class MemoryReader implements DataReader
{
    /** {@code true} when constructed via {@link #wrap(byte[], int, int)} (backed by a fixed array). */
    private boolean fromArray;
    /** Total readable bytes (only meaningful when {@link #fromArray} is {@code true}). */
    private int length;
    /** Start offset within the underlying byte array. */
    private int offset;
    /** Underlying data input stream backing this reader. */
    private DataInputStream input;
    /** The raw byte array. */
    private byte[] data;
    /** Buffer whose size is reported when the reader is not backed by an array. */
    private ByteArrayOutputStream output;

    
    private MemoryReader() {
    }
    
    /**
     * Factory: create a reader over a fixed byte-array region.
     *
     * @param data   the underlying byte array
     * @param offset start offset within {@code data}
     * @param length maximum number of bytes to read
     * @return the new MemoryReader
     */
    public static MemoryReader wrap(final byte[] data, final int offset, final int length) {
        final MemoryReader memoryReader = new MemoryReader();
        // The stream reads only from offset up to offset + length, so reads past that region end
        // with EOFException.
        final ByteArrayInputStream in = new ByteArrayInputStream(data, offset, length);
        memoryReader.input = new DataInputStream(in);
        memoryReader.data = data;
        memoryReader.length = length;
        memoryReader.offset = offset;
        memoryReader.fromArray = true;
        return memoryReader;
    }
    
    /** @return total readable size of the backing buffer/array */
    public int size() {
        if (this.fromArray) {
            return this.length;
        }
        // Only the wrap() factory creates instances and it always sets fromArray, so output is
        // never reached here.
        return this.output.size();
    }
    
    /** @return the next byte as a boolean */
    public boolean readBoolean() throws EOFException {
        boolean boolean1;
        try {
            boolean1 = this.input.readBoolean();
        }
        catch (EOFException ex) {
            // EOFException is rethrown on its own so that running out of data stays
            // distinguishable from other read failures, which yield zero or false.
            throw ex;
        }
        catch (IOException ex2) {
            boolean1 = false;
        }
        return boolean1;
    }
    
    /** @return the next byte as a signed value */
    public byte readByte() throws EOFException {
        byte byte1;
        try {
            byte1 = this.input.readByte();
        }
        catch (EOFException ex) {
            throw ex;
        }
        catch (IOException ex2) {
            byte1 = 0;
        }
        return byte1;
    }
    
    /** @return the next byte as an unsigned value (0-255) */
    public int readUnsignedByte() throws EOFException {
        int unsignedByte;
        try {
            unsignedByte = this.input.readUnsignedByte();
        }
        catch (EOFException ex) {
            throw ex;
        }
        catch (IOException ex2) {
            unsignedByte = 0;
        }
        return unsignedByte;
    }
    
    /** @return the next two bytes as a signed short */
    public short readShort() throws EOFException {
        short short1;
        try {
            short1 = this.input.readShort();
        }
        catch (EOFException ex) {
            throw ex;
        }
        catch (IOException ex2) {
            short1 = 0;
        }
        return short1;
    }
    
    /** @return the next four bytes as an int */
    public int readInt() throws EOFException {
        int int1;
        try {
            int1 = this.input.readInt();
        }
        catch (EOFException ex) {
            throw ex;
        }
        catch (IOException ex2) {
            int1 = 0;
        }
        return int1;
    }
    
    /**
     * Skip over a number of bytes in the stream.
     *
     * @param n number of bytes to skip
     */
    public void skip(final int n) {
        try {

            // The number of bytes actually skipped is ignored, so skipping past the end stops
            // silently at the end.
            this.input.skipBytes(n);
        }
        catch (IOException ignored) {
        }
    }
}
