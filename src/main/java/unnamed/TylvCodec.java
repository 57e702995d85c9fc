package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Encodes and decodes TypedVectors in the Tylv binary format.
 */
public final class TylvCodec {

  /**
   * Output is an opening tag, one tagged value per element, then 0xFF. Booleans have no tag and
   * are skipped by the loop.
   */
  public static final byte[] encode(TypedVector objs) {
    return encodeTo(objs, null, null);
  }

  /**
   * Writes the vector to the given stream, creating the streams when none are given.
   */
  private static synchronized byte[] encodeTo(TypedVector objs, DataOutputStream os, ByteArrayOutputStream byteOs) {
    try {
      if (byteOs == null) {
        byteOs = new ByteArrayOutputStream();
        os = new DataOutputStream(byteOs);
      }

      /** Handle the most typical case of a single boolean */
      if (objs.elementAt(0) instanceof Boolean) {
        // A single Boolean is written as the null tag alone, with no end marker, so it decodes as
        // null.
        if (objs.size() == 1) { // if a single boolean
          os.write(0x0a); // write it and finish.
          return byteOs.toByteArray();
        } else // More that one boolean
          os.writeByte(0x0C); // start tagged
      } else
        // non-boolean
        os.writeByte(0x08); // Now use a general encoding

      for (int i = 0; i < objs.size(); i++) {
        Object obj = objs.elementAt(i);
        if (obj == null) {
          os.write(0x0a);
        } else if (obj instanceof Byte) {
          os.writeByte(0x01);
          os.writeByte(((Byte) obj).byteValue());
        } else if (obj instanceof Short) {
          os.writeByte(0x02);
          os.writeShort(((Short) obj).shortValue());
        } else if (obj instanceof Integer) {
          os.writeByte(0x03);
          os.writeInt(((Integer) obj).intValue());
        } else if (obj instanceof Long) {
          os.writeByte(0x04);
          os.writeLong(((Long) obj).longValue());
        } else if (obj instanceof Date) {
          os.writeByte(0x06);
          // Written without a length. The decoder reads exactly 14 bytes as yyyyMMddHHmmss, so
          // this format must produce 14 ASCII characters.
          os.write(AppSettings.formatDate(((Date) obj), 2).getBytes());
        } else if (obj instanceof String) { // the essential string. UTF8.
          os.writeByte(0x05);
          os.writeUTF(((String) obj));
        } else if (obj instanceof TypedVector) {
          // SUB STREAM..
          if (((TypedVector) obj).isEmpty())
            // Empty vector is written as null
            os.writeByte(0x0A);
          else
            encodeTo(((TypedVector) obj), os, byteOs);
        } else if (obj instanceof byte[]) {
          // BLOB Arrays
          os.writeByte(0x07);

          os.writeInt(((byte[]) obj).length);
          os.write(((byte[]) obj));
        } else if (obj instanceof Hashtable) {
          // Hashtables
          if (((Hashtable) obj).size() == 0) {
            // Indicates a null value
            os.write(0x0A);
          } else {
            // Values must be Strings. Key/value pairs are written with writeUTF and closed by
            // 0xFF.
            os.writeByte(0x09);
            Enumeration e = ((Hashtable) obj).keys();
            // Encode the table as a substream
            while (e.hasMoreElements()) {
              String key = (String) e.nextElement();
              os.writeUTF(key);
              os.writeUTF((String) ((Hashtable) obj).get(key));
            }
            os.writeByte(0xff);
          }
        } else if (obj == null) {
          os.write(0x0a);
        }
      }
      // Every vector level, nested or not, ends with its own 0xFF.
      os.writeByte(0xFF); // eos
      return byteOs.toByteArray();
    } catch (IOException e) {
      throw new ServiceException(202L, "Tylv encoding failed", 1);
    }
  }

  public static final TypedVector decode(byte[] bytes) throws ServiceException {
    // Returns the vector opened by the first 0x08 or 0x0C tag.
    return decodeFrom(openStream(bytes));
  }

  public static final TypedVector decodeFrom(DataInputStream is) throws ServiceException {

    TypedVector lead = new TypedVector();
    decodeInto(is, lead);
    try {
      is.close();
    } catch (IOException e) {
      ;
    }
    return lead.getVector(0);
  }

  private static synchronized TypedVector decodeInto(DataInputStream is, TypedVector vec) throws ServiceException {
    try {
      byte b;
      // readByte gives -1 for 0xFF, which closes the current level. Running out of data also ends
      // it.
      while (is.available() > 0 && ((b = is.readByte()) != -1)) {

        switch ((int) b) {
        case 0x01: // Byte
          // Decoded unsigned into a Short, e.g. a written -1 comes back as 255.
          vec.addElement(new Short((short) (is.readByte() & 0xFF)));
          break;
        case 0x02: // Short
          vec.addElement(new Short(is.readShort()));
          break;
        case 0x03: // Integer. signed.
          vec.addElement(new Integer(is.readInt()));
          break;
        case 0x04: // Long Integer. signed.
          vec.addElement(new Long(is.readLong()));
          break;
        case 0x05: // String
          vec.addElement(is.readUTF());
          break;
        case 0x06: // DateString
          byte[] dateBytes = new byte[14];
          is.read(dateBytes, 0, dateBytes.length);
          vec.addElement(parseDate(new String(dateBytes)));
          break;
        case 0x07: // Blobs
          int len = is.readInt();
          byte result[] = new byte[len];
          is.readFully(result);
          vec.addElement(result);
          break;
        case 0x08: // Array substream
        case 0x0C:
          TypedVector subVec = new TypedVector();
          if (vec == null)
            vec = subVec;
          else
            vec.addElement(subVec);

          decodeInto(is, subVec);
          break;
        case 0x09: // HashMap substream
          // UTF key/value pairs up to the 0xFF that closes the table, looked for only where a pair
          // starts: a length prefix holds 0xFF for a 255-byte string, a key's first byte only for
          // a key past 65279 bytes.
          is.mark(1);
          Hashtable ht = new Hashtable();
          while (is.readByte() != -1) {
            is.reset();
            ht.put(is.readUTF(), is.readUTF());
            is.mark(1);
          }
          vec.addElement(ht);
          break;
        case 0x0A: // NULL DATA
          vec.addElement(null);
          break;
        // An unknown tag raises code 201. Any other failure, such as truncated data or non-digit
        // dates, raises 203.
        default:
          throw new ServiceException(201L, "Not found Tylv tag :" + b, 1);
        }
      }

    } catch (ServiceException ex) {
      throw ex;
    } catch (Exception e) {
      throw new ServiceException(203L, "Tylv Decoding failed");
    }

    return vec;
  }

  public static final DataInputStream openStream(byte[] b) {
    return new DataInputStream(new ByteArrayInputStream(b));
  }

  private static Date parseDate(String dateString) {
    Calendar c = Calendar.getInstance();
    int year = Integer.parseInt(dateString.substring(0, 4));
    c.set(Calendar.YEAR, year);
    c.set(Calendar.MONTH, Integer.parseInt(dateString.substring(4, 6)));
    c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateString.substring(6, 8)));
    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateString.substring(8, 10)));
    c.set(Calendar.MINUTE, Integer.parseInt(dateString.substring(10, 12)));
    c.set(Calendar.SECOND, Integer.parseInt(dateString.substring(12, 14)));
    return c.getTime();
  }
}
