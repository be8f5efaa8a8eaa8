/*
 * Parses a binary theme resource into a table of named images and text styles. The stream starts
 * with a signed entry count, and each entry is a type byte, a UTF name and its data. A header
 * entry sets mode and flags, which decide how every later image and style is read, so it must come
 * before them. open keeps the last parsed file in the Platform cache under its file name, and
 * getImage and getStyle look entries up by name.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class ThemeFile {
    private Hashtable entryTypes = new Hashtable(), entries = new Hashtable();
    private DataInputStream input;
    private short mode, flags;
    private String[] strings;
    private static Class thisClass = ThemeFile.class;
    private static Object cachedTheme;
    private static String cachedName;

    ThemeFile() {
    }

    private ThemeFile(InputStream src) throws IOException {
      load(src);
    }
	
    private void load(InputStream src) throws IOException {
      // State is reset first so a second load does not mix entries from two files.
      this.mode = 0; this.flags = 0;
      entryTypes.clear();
      entries.clear();
      this.input = null;
      input=new DataInputStream(src);
      short num;
      // A negative count is rejected; zero gives an empty theme.
      if ( (num=input.readShort()) < 0 )
        throw new IOException("Invalid resource file!");
      int i;
      byte type;
      String name;
      for(i=0; i<num; i++) {
        type = input.readByte();
        name = input.readUTF();
        switch(type) {
          case -1:
            readHeader();
            break;
          case -3:
            putEntry(name, type, readImage());
            break;
          case -4:
            putEntry(name, type, readStyle(input, name, false));
            break;
          default:
            // The message shows the byte as unsigned hex: type -2 reads fe.
            throw new IOException("Corrupt theme file unrecognized magic number: " +
              Integer.toHexString(type&0xFF));
        }
      }
    }

    private void readHeader() throws IOException {
      // first header field is skipped
      input.readShort();
      this.mode = input.readShort();
      this.flags = input.readShort();
      // A negative string count throws NegativeArraySizeException, which open turns into an
      // IOException.
      this.strings = new String[input.readShort()];
      for(int i=0; i<strings.length; i++)
        strings[i] = input.readUTF();
    }

    private void putEntry(String name, byte type, Object obj) {
      // A null object removes the name; a later entry with the same name replaces an earlier one.
      if (obj == null) {
        entries.remove(name);
        entryTypes.remove(name);
      } else {
        entries.put(name, obj);
        entryTypes.put(name, new Byte(type));
      }
    }

    public static ThemeFile open(String fileName) throws IOException {
      try {
        ThemeFile parent;
        // A cached theme is reused only for the same file name and only while the Platform cache
        // still holds it.
        if ( cachedName != null && cachedName.equals(fileName) &&
          (parent = (ThemeFile)Platform.getInstance().getCached(cachedTheme)) != null )
          return parent;
        InputStream in;
        if ( ( in=Platform.getResourceAsStream(thisClass, fileName) ) == null )
          throw new IOException(fileName+" not found");
        try {
          parent = new ThemeFile(in);
        } finally {
          // The stream is closed even when parsing fails, and the cache is only updated after a
          // successful parse.
          in.close();
        }
        cachedName=fileName;
        cachedTheme=Platform.getInstance().cache(parent);
        return parent;
      } catch (final RuntimeException e) { 
        e.printStackTrace();
        throw new IOException(e.getMessage()); 
      }
    }

    /**
     * Makes sure the entries are read: a theme without entries reads /theme.res again. A failed
     * read is printed and leaves the theme as it was.
     */
    public final void load() {
      if (!entries.isEmpty())
        return;
      try {
        InputStream in = Platform.getResourceAsStream(thisClass, "/theme.res");
        if (in != null) {
          try {
            load(in);
          } finally {
            in.close();
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    public final Image2 getImage(String fontName) {
      // A missing name gives null; a name holding a style throws ClassCastException.
      return (Image2)entries.get(fontName);
    }

    public final TextMetrics getStyle(String styleName) {
      return (TextMetrics)entries.get(styleName);
    }

    private Image2 readImage() throws IOException {
      int type;
      // With mode and flags both zero an image is just a length and its bytes; otherwise a type
      // byte comes first.
      if ( this.mode != 0 || this.flags != 0 )
        switch(type=input.readByte()&0xFF) {
          case 0xF3:
            int paletteEntries=input.readByte()&0xFF;
            // A count byte of 0 means 256 palette entries.
            if (paletteEntries==0) paletteEntries=256;
            int[] palette = new int[paletteEntries];
            for(int i=0; i<palette.length; i++)
              palette[i] = input.readInt();
            short w=input.readShort(), h=input.readShort();
            // One byte per pixel: a 16 by 8 image reads 128 bytes.
            byte[] imgData = new byte[w*h];
            input.readFully(imgData,0,imgData.length);
            return new PaletteImage(w, h, palette, imgData);
          case 0xF1:
          case 0xF2:
            byte [] image = new byte[input.readInt()];
            input.readFully(image,0,image.length); 
            return LazyImage.fromBytes(image);
          default:
            throw new IOException("Illegal type while creating image: "+Integer.toHexString(type));
        }
            
      byte[] image = new byte[input.readInt()];
      input.readFully(image,0,image.length);
      return LazyImage.fromBytes(image);
    }

    private TextMetrics readStyle(DataInputStream input, String id, boolean pre) throws IOException {
      TextMetrics style;
      // In this layout the offsets and vspace values are interleaved, one short and one byte per
      // glyph.
      if ( this.mode == 0 && this.flags == 0 ) {
        Image2 image = readImage();
        int nr=input.readShort();
        int[] offsets = new int[nr];
        int[] vspace = new int[nr];
        for(int i=0; i<nr; i++) {
          offsets[i] = input.readShort();
          vspace[i] = input.readByte();
        }
        String name = input.readUTF();
        // An already registered style for this id is returned. The data just read is still
        // consumed, so the stream stays aligned.
        if ( (style = TextMetrics.lookup(id)) == null )
          style = TextMetrics.register(id, image, offsets, vspace, name);
        return style;
      }
      int type = input.readByte()&0xFF;
      boolean isLogical, palette, isGlyphStyle;
      style = null;
      palette = input.readBoolean();
      if (palette) {
        // skip may consume fewer bytes than asked, so it loops until the whole block is passed
        // over. Where skip passes nothing a byte is read, which throws EOFException at the end
        // of the stream.
        int bufferSize=input.readInt(), skipped;
        while (bufferSize > 0) {
          if ( (skipped=(int)input.skip(bufferSize)) <= 0 ) {
            input.readByte();
            skipped = 1;
          }
          bufferSize -= skipped;
        }
      }
      isLogical = input.readBoolean();
      if (isLogical) {
        input.readUTF();
      }          
      isGlyphStyle = input.readBoolean();
      if ( isGlyphStyle ) {
        Image2 image = readImage();
        int nr=input.readShort();
        // Here all offsets come first, then all vspace values, then the font name and one further
        // byte that is read and dropped.
        int[] offsets = new int[nr];
        for(int i=0; i<nr; offsets[i++]=input.readShort());
        int[] vspace = new int[nr];
        for(int i=0; i<nr; vspace[i++]=input.readByte());
        String fontName = input.readUTF();
        input.readByte();
        // With TextMetrics disabled the glyph data is read only to pass over it, and the fallback
        // below is used.
        if ( TextMetrics.isEnabled() ) {
          if ( ( style = TextMetrics.lookup(id) ) != null ) ;
          else
            style = TextMetrics.register(id, image, offsets, vspace, fontName);
        }
      }
      if ( style == null )
        // fall back to a built-in font
        return TextMetrics.create(type&0x60, type&0x7, type&0x18);
      return style;
    }
}
