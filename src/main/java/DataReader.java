import java.io.EOFException;

/** Methods for reading data from memory. */
public interface DataReader {
    /** Get the stored data length (in bytes). */
    int size();



    /** Read a logical value as a byte of data. */
    boolean readBoolean() throws EOFException;
    /** Read a signed byte. */
    byte readByte() throws EOFException;
    /** Read an unsigned byte. */
    int readUnsignedByte() throws EOFException;
    /** Read a signed integer value as two bytes of data. */
    short readShort() throws EOFException;
    /** Read a signed integer value as four bytes of data. */
    int readInt() throws EOFException;
}
