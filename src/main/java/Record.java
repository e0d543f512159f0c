/*
 * Decodes one record from a stream in fixed order: a header byte, an int id resolved to a name, up
 * to 127 tagged CardColumn entries, then a tail whose layout depends on the record type.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Record {
    public int type;
    public int id;
    public int[] tags;
    public CardColumn[] entries;
    public int[] values;
    public String name;
    public boolean marked;

    public Record(DataInputStream in) throws IOException {
        // The low nibble is the type and bit 7 the mark; e.g. 0x92 gives type 2, marked. Masking
        // works even though readByte sign-extends.
        int head = in.readByte();
        type = head & 0x0F;
        marked = (head & 0x80) > 0;
        id = in.readInt();
        // An id of -1 gets a placeholder name without a DataStore lookup.
        name = id == -1 ? "<unknown>" : DataStore.lookupName(id);

        // The top bit is masked off, so there are 0 to 127 entries; with 0, tags and entries stay
        // null.
        int count = in.readByte() & 0x7F;
        if (count > 0) {
            tags = new int[count];
            entries = new CardColumn[count];
            for (int i = 0; i < count; i++) {
                int tag = in.readByte();
                // Each entry is a tag byte, a length n, a lower-bound byte, then n signed bytes
                // pushed in order.
                int n = in.readUnsignedByte();
                CardColumn col = new CardColumn(n);
                col.setLowerBound(in.readByte());
                for (int j = 0; j < n; j++) {
                    col.push(in.readByte());
                }
                tags[i] = tag;
                entries[i] = col;
            }
        }

        switch (type) {
            case 1:
                break;
            case 2:
                // Only type 2 fills values, so it stays null for other types; type 3 skips two
                // bytes.
                readValues(in);
                break;
            case 3:
                in.readByte();
                in.readByte();
                break;
            default:
                break;
        }
    }

    private void readValues(DataInputStream in) throws IOException {
        // The count is unsigned (0 to 255), followed by that many ints.
        int count = in.readUnsignedByte();
        values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readInt();
        }
    }
}
