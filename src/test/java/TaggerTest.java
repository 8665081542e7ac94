/*
 * Tests the command-line tagger, the simple tagger, usage handling and escape decoding. image
 * writes a flat coloured picture, and changed counts the pixels in a rectangle that differ clearly
 * between the original and its tagged copy. lowerLeft, lowerRight and upperLeft show where a tag
 * was drawn. Tagger.main is called with a tagger and an output folder and returns how many images
 * it tagged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaggerTest {
  /**
   * All test images have this size, and the comparison regions and thumbnail height are derived
   * from it.
   */
  static final int W = 480, H = 320;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /* A flat W x H image written as the given format */
  static File image(File dir, String name, String format) throws Exception {
    BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    // A flat colour makes any drawn tag show up as changed pixels.
    g.setColor(new Color(100, 150, 200));
    g.fillRect(0, 0, W, H);
    File file = new File(dir, name);
    ImageIO.write(image, format, file);
    return file;
  }

  /* Pixels that clearly differ between two images in [x0,x1) x [y0,y1) */
  static int changed(File a, File b, int x0, int y0, int x1, int y1) throws Exception {
    // Both images must cover the rectangle, or getRGB throws.
    BufferedImage p = ImageIO.read(a), q = ImageIO.read(b);
    int n = 0;
    for (int y = y0; y < y1; y++)
      for (int x = x0; x < x1; x++) {
        int u = p.getRGB(x, y), v = q.getRGB(x, y), d = 0;
        // Shifts 0, 8 and 16 give blue, green and red, and alpha is ignored. (100,150,200) against
        // (120,150,230) sums to 50 and is not counted. Against white it sums to 315 and is
        // counted.
        for (int s = 0; s < 24; s += 8) d += Math.abs((u >> s & 255) - (v >> s & 255));
        if (d > 60) n++;
      }
    return n;
  }

  /**
   * For 480 × 320, lowerLeft covers x 0–160 and y 160–320, lowerRight covers x 320–480 and y
   * 240–320, and upperLeft covers x 0–160 and y 0–160.
   */
  static int lowerLeft(File a, File b) throws Exception { return changed(a, b, 0, H/2, W/3, H); }
  static int lowerRight(File a, File b) throws Exception { return changed(a, b, 2*W/3, 3*H/4, W, H); }
  static int upperLeft(File a, File b) throws Exception { return changed(a, b, 0, 0, W/3, H/2); }

  @Test public void taggerWritesThumbAndTagForEachImage() throws Exception {
    File in = tmp.newFolder("in.d"), out = tmp.newFolder("out");
    File png = image(in, "a.png", "png"), jpg = image(in, "b.jpg", "jpg");
    File txt = new File(in, "notes.txt"), bare = image(in, "c", "png"); // bare: no extension, fails alone
    Files.writeString(txt.toPath(), "not an image");

    // The bad files sit first and last, and the two real images are still tagged.
    String[] args = { "\\u00a9 Test", bare.getPath(), png.getPath(), jpg.getPath(), txt.getPath() };
    assertEquals(2, Tagger.main(args, new Tagger(), out.getPath()));

    for (String[] f : new String[][] { { "a", "png" }, { "b", "jpg" } }) {
      BufferedImage thumb = ImageIO.read(new File(out, f[0] + "_thumb." + f[1]));
      assertEquals(150, thumb.getWidth());
      // 320 × 150 / 480 gives a thumbnail height of 100.
      assertEquals(H * 150 / W, thumb.getHeight());
      File orig = new File(in, f[0] + "." + f[1]), tag = new File(out, f[0] + "_tag." + f[1]);
      BufferedImage tagged = ImageIO.read(tag);
      assertEquals(W, tagged.getWidth());
      assertEquals(H, tagged.getHeight());
      assertTrue(lowerLeft(orig, tag) > 50);
    }
    assertEquals(4, out.list().length);
  }

  @Test public void simpleTaggerTagsLowerRightOnly() throws Exception {
    File dir = tmp.getRoot(), png = image(dir, "a.png", "png");
    // The output folder is the input folder, so the tag lands beside the original.
    assertEquals(1, Tagger.main(new String[] { "Test", png.getPath() }, new SimpleTagger(), dir.getPath()));
    File tag = new File(dir, "a_tag.png");
    assertTrue(lowerRight(png, tag) > 20);
    assertEquals(0, upperLeft(png, tag));
  }

  /**
   * Runs a separate JVM because the failing run ends with exit status 1. Errors are merged into
   * the output, so the usage line is found on either stream. Reading all output before waitFor
   * keeps a full pipe from stalling the child.
   */
  @Test public void tooFewArgumentsPrintUsageAndExit1() throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    String classes = new File(Tagger.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    Process p = new ProcessBuilder(java, "-cp", classes, "Tagger", "Phrase").redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor());
    assertTrue(output, output.contains("usage: java Tagger <Phrase> [ImageFiles ...]"));
  }

  @Test public void unescapifyDecodesEscapes() {
    assertEquals("\u00a9 \u263a", Tagger.unescapify("\\u00a9 \\u263A"));
    assertEquals("\b\t\n\f\r\"'\\", Tagger.unescapify("\\b\\t\\n\\f\\r\\\"\\'\\\\"));
    // Octal 101 is 65, which is 'A'.
    assertEquals("aAb", Tagger.unescapify("a\\101b"));
    // The first digit is 4, so only 40 is read, giving 32, a space, and then a plain '0'.
    assertEquals(" 0", Tagger.unescapify("\\400"));    // over \37 only two digits are taken
    // Octal 12 is 10, a newline.
    assertEquals("x\n", Tagger.unescapify("x\\12"));   // short octal at the end
    assertEquals("\0", Tagger.unescapify("\\0"));
    // An unknown escape is left as written.
    assertEquals("a\\qb", Tagger.unescapify("a\\qb"));
    try {
      Tagger.unescapify("\\u00g9");
      fail("a bad hex digit must throw");
    } catch (RuntimeException e) {
      assertEquals(" ** Bad Escaped Character", e.getMessage());
    }
  }
}
