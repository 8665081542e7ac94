/*
 * Command-line image tagger: for each file named after the phrase, it writes a 150-pixel-wide
 * thumbnail and, only if that write succeeds, a full-size copy with the phrase drawn on it. main
 * decodes escapes in the phrase once, then passes each file to tag, which loads, scales, writes,
 * calls placeTag and writes again. Subclasses change only placeTag. Progress and warnings go to
 * standard error.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/* Standard Tagger
 Used by both Command Line and Graphical user interfaces
 */
public class Tagger {
  static String sep = System.getProperty("file.separator");
  static int    THUMB_WIDTH = 150;
  static String THUMB_POST = "_thumb";
  static String TAG_POST   = "_tag";

  public static void main(String[] args) {
    main(args, new Tagger(), "."+sep);
  }

  /**
   * Returns how many files were fully tagged, since tag yields 1 or 0 per file. With fewer than
   * two arguments, usage ends the JVM, so callers must give a phrase and at least one file.
   */
  public static int main(String[] args, Tagger tagger, String outDir) {
    if (args.length < 2) { usage(tagger); }

    String tag = unescapify(args[0]);
    int total = 0;
    for (int i=1; i<args.length; i++) {
      total += tagger.tag(args[i], tag, outDir);
    }
    return total;
  }

  static void usage(Tagger tagger) {
    System.err.println(" ** usage: java "+tagger.getClass().getSimpleName()+" <Phrase> [ImageFiles ...]\n"+
                       "     Unicode escaped characters '\\uXXXX' can be placed\n"+
                       "     in <Phrase> to include special characters.\n\n"+
                       "     Some notable ones:\n"+
                       "       - \\u00a9 '\u00a9' : Copyright\n"+
                       "       - \\u00ae '\u00ae' : Registered\n"+
                       "       - \\u2122 '\u2122' : Trademark\n"+
                       "       - \\u263a '\u263a' : Smilely Face\n"+
                       "       - \\u263b '\u263b' : Smilely Face Filled\n");
    System.exit(1);
  }
  
  /* Tag an Image and Write Result to File */
  int tag(String file, String tag, String outDir)
  { try {
      // ImageIO returns null when no installed reader recognizes the file, which is handled apart
      // from the read errors caught below.
      BufferedImage image = ImageIO.read(new File(file));
      if (image == null) {
        System.err.println(" ** Warning: Unable to load '"+file+"'");
        return 0;
      }

      // Scale Image
      int ori_width = image.getWidth();
      int ori_height = image.getHeight();
      int new_width = THUMB_WIDTH;
      // Keeps the aspect ratio with integer division, multiplying first to keep precision; e.g.
      // 600x400 becomes 150x100.
      int new_height = ori_height * new_width / ori_width;
      BufferedImage thumb = new BufferedImage(new_width, new_height, BufferedImage.TYPE_INT_RGB );
      Graphics2D g = (Graphics2D)thumb.getGraphics();

      g.drawImage(image, 0, 0, new_width, new_height, null);
      g.dispose();

      // Write Resized to File
      int dot = file.lastIndexOf('.');
      // Takes the later of a forward slash and the platform separator so either path style yields
      // the base name; a dot at or before it, including no dot at all (-1 vs -1), means no
      // extension.
      int slash = Math.max(file.lastIndexOf('/'), file.lastIndexOf(sep));
      if (dot <= slash) { result(file, false); return 0; } // No extension: no format to write
      String prefix = outDir + sep + file.substring(slash+1,dot);
      String ext = file.substring(dot+1);
      // The extension doubles as the ImageIO format name; write returns false when no writer
      // supports it, and then no tagged copy is made.
      boolean good = ImageIO.write(thumb, ext, new File(prefix+THUMB_POST+"."+ext));
      thumb = null;

      if (good) {
        // Tag the image            
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,      RenderingHints.VALUE_ANTIALIAS_ON);
        placeTag(tag, image, g);
        g.dispose();

        // Write Tagged Image to File
        ImageIO.write(image, ext, new File(prefix+TAG_POST+"."+ext));
        image = null;
        return 1;
      } else 
        result(file, good);
    } catch (IOException e){ System.err.println(" ** Warning: Unable to load '"+file+"'"); }
    return 0;
  }  


  /* Draw Tag on an Image Graphics 
     Default Placement: three rotated copies of the phrase.
     Short phrases only.
  */
  void placeTag(String tag, BufferedImage image, Graphics2D g)
  {
    int i_w = image.getWidth();
    int i_h = image.getHeight();

    // Positions and font scale with the image; for 600x400, cx is 40, cy 380 and the font 25
    // points. The anchors are (cx,cy), a quarter-width to its right, and a quarter-width above it.
    int cx = i_w/15;
    int cy = i_h-20;
    Font font = new Font("Times",Font.BOLD, i_w/24);
    TextLayout layout = new TextLayout(tag, font, g.getFontRenderContext() );

    AffineTransform transform = new AffineTransform();
    Shape[] shapes = new Shape[3];
    // Many dup calculations - but fine
    transform.setToRotation(-0.7, cx, cy);
    transform.translate(cx, cy);
    shapes[0] = layout.getOutline(transform);
    transform.setToRotation(-0.7, cx+i_w/4, cy);
    transform.translate(cx+i_w/4, cy);
    shapes[1] = layout.getOutline(transform);
    transform.setToRotation(-0.7, cx, cy-i_w/4);
    transform.translate(cx, cy-i_w/4);
    shapes[2] = layout.getOutline(transform);
    
    // This single 50% composite applies to both the white fill and the black outline.
    g.setComposite(AlphaComposite.SrcOver.derive(0.5f));
    g.setColor(Color.white);
    g.fill(shapes[0]);g.fill(shapes[1]);g.fill(shapes[2]);
    g.setColor(Color.black);
    g.draw(shapes[0]);g.draw(shapes[1]);g.draw(shapes[2]);
  }

  static void result(String file, boolean good) {
    System.err.print(" * Finished '"+file+"' == ");
    if (good) System.err.println("Success");
    else      System.err.println("FAILED");
  }

  /* Convert Escaped Characters */
  static String unescapify( String src ) {
    String res = "";
    int    i = 0; // src index
    int    j = 0; // res index

    // Walks src once, copying plain characters and replacing Java-style escapes; unknown escapes
    // keep their backslash.
    while ( i < src.length() ) {
      if ( src.charAt(i) != '\\' ) {
        res += src.charAt(i);
        i += 1; j += 1;
        continue;
        }

      i++;
      if ( i == src.length() ) { res += '\\'; j += 1; break; } // Lone backslash at the end: keep it
      char c = src.charAt(i);
      if (      c == 'b')  { res += '\b'; i += 1; j += 1; }
      else if ( c == 't')  { res += '\t'; i += 1; j += 1; }
      else if ( c == 'n')  { res += '\n'; i += 1; j += 1; }
      else if ( c == 'f')  { res += '\f'; i += 1; j += 1; }
      else if ( c == 'r')  { res += '\r'; i += 1; j += 1; }
      else if ( c == '\"') { res += '\"'; i += 1; j += 1; }
      else if ( c == '\'') { res += '\''; i += 1; j += 1; }
      else if ( c == '\\') { res += '\\'; i += 1; j += 1; }
      else if ( c >= '0' && c <= '7' ) {
        c -= '0'; // Straight valueof
        i++;
        char p = i < src.length() ? src.charAt(i) : ' ';
        if (p >= '0' && p <= '7') {
          c = (char) ( 8 * c + p - '0' ); i++;
          p = i < src.length() ? src.charAt(i) : ' ';
          // A third octal digit is taken only while the value is at most 31, which caps the result
          // at 255 (31*8+7); e.g. \101 gives 65, but \400 stops at 32 and leaves the last 0 as
          // plain text.
          if (c <= 31 && p >= '0' && p <= '7') {
            c = (char) ( 8 * c + p - '0' ); i++;
          }
        }
        res += c;
        j++;
      }
      else if ( c == 'u') {
        int x = 0; // Number
        // Reads exactly four digits after u; hexval throws a RuntimeException on any non-hex
        // character.
        for (int k=0; k<4; k++) {
          i++;
          x = x * 16 + hexval(src.charAt(i));
        }
        i++;
        res += (char) x;
      }
      else {
        // Unknown escape: keep it literally
        res += '\\'; res += c; i += 1; j += 2;
      }
    }
    return res;
    }

  static int hexval (char x) {
      // Upper-casing lets both a-f and A-F map to 10-15 through their position in the digit
      // string.
      int val = "0123456789ABCDEF".indexOf(Character.toUpperCase(x));
      if (val>=0) return val;
      throw new RuntimeException(" ** Bad Escaped Character");
  }

}
