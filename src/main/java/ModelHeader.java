/*
 * Decodes model headers from a DataInputStream: readAll reads a count byte and then that many
 * headers. Each header reads a key byte, an int id mapped to a name through Strings and a list of
 * entries, then extra data chosen by type, an int array for type 2 and two signed offsets for type
 * 3.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ModelHeader
{
   public int id;
   public int type;
   public IntList[] entries;
   public int[] entryIds;
   public boolean visible;
   public String name;
   public int[] values;
   public int offsetX;
   public int offsetY;

   public static ModelHeader[] readAll(DataInputStream din) throws IOException
   {
      byte count = din.readByte();
      ModelHeader[] bonds = new ModelHeader[count];
      for(int i = 0; i < count; ++i)
         bonds[i] = new ModelHeader(din);
      return bonds;
   }

   public ModelHeader(DataInputStream din) throws IOException
   {
      byte key = din.readByte();
      // The low four bits give the type and the top bit the visible flag: key 0x82 gives type 2,
      // visible.
      type = key & 0xF;
      visible = (key & 0x80) > 0;
      id = din.readInt();
      name = (id == -1) ? "<unknown>" : Strings.getString(id);
      // Masked to 0 through 127; with 0, entries and entryIds stay null.
      int entryCount = din.readByte() & 0x7F;
      if(entryCount > 0)
      {
         entryIds = new int[entryCount];
         entries = new IntList[entryCount];
         for(int i = 0; i < entryCount; ++i)
         {
            // This local byte, not the field id, is what entryIds stores.
            byte id = din.readByte();
            int size = din.readUnsignedByte();
            IntList indices = new IntList(size);
            indices.setLimit(din.readByte());
            for(int j = 0; j < size; ++j)
               indices.push(din.readByte());
            entryIds[i] = id;
            entries[i] = indices;
         }
      }
      switch(type)
      {
         case 2:
         {
            readValues(din);
            break;
         }
         case 3:
         {
            readOffsets(din);
            break;
         }
      }
   }

   public void readOffsets(DataInputStream din) throws IOException
   {
      offsetX = din.readByte();
      offsetY = din.readByte();
   }

   public void readValues(DataInputStream din) throws IOException
   {
      int entryCount = din.readUnsignedByte();
      values = new int[entryCount];
      for(int i = 0; i < entryCount; ++i)
         values[i] = din.readInt();
   }
}
